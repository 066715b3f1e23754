/*
 * Moves voucher data between ContentNode objects and the shared JavaScript engine.
 * injectVoucherContext and injectVoucherState build script text that defines the engine globals
 * buckets, wallet, orderable, voucher and Tags, with strings escaped by escapeJs.
 * resolveVoucherScripts and evaluateVoucherScripts then replace each node field whose text starts
 * with "javascript:" by the value of the rest evaluated in that engine, mutating and returning the
 * same node. Expressions that read those globals therefore need the matching inject call to have
 * run first. Each evaluation helper also overwrites the engine global result.
 */
package net.synoto.android.bridge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;
import net.synoto.android.javascript.interfaces.JsEngineNumberInterface;
import net.synoto.android.javascript.interfaces.JsEngineStringInterface;
import net.synoto.android.locator.JsEngineHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.model.Triplet;
import net.synoto.android.util.DateUtils;
import net.synoto.android.storage.AppData;

public class VoucherScripts {

    private static String escapeJs(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '"': out.append("\\\""); break;
                case '\'': out.append("\\'"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '<': out.append("\\u003c"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * Null and text without the javascript: prefix come back unchanged. Prefixed text is prepared
     * and then passed to evaluateString, so a failed evaluation returns the prepared text without
     * its prefix rather than the original value.
     */
    private String resolveScriptValue(String value) {

        ScriptBridge scriptBridge = new ScriptBridge();
        String scriptValue = "";

        if (value != null) {
            if (value.startsWith("javascript:")) {

                scriptValue = value.split("javascript:")[1];

                if (scriptValue.contains("function")) {

                    // Function definitions are split off and run first so that the remaining
                    // expression can call them; the "};" removed by the split is added back before
                    // each runs. Example: function f(){return 1};f() runs function f(){return 1};
                    // and leaves f() as the expression. If several blocks lack "function", the
                    // last one wins.
                    String scriptBlocks[] = scriptValue.split("\\};");

                    for (String scriptBlock : scriptBlocks) {
                        if (scriptBlock.contains("function")) {
                            scriptBridge.executeScript(scriptBlock + "};");
                        } else {
                            scriptValue = scriptBlock; //set the single-line script value
                        }
                    }
                }
                else if (scriptValue.contains("voucher") && scriptValue.contains(".node.")) {

                    // Example: voucher.node.Tags.Ticket_Category becomes
                    // voucher.Tags.Ticket_Category and then Tags.Ticket_Category, which matches
                    // the Tags global defined by injectVoucherState. voucher.node.name becomes
                    // voucher.name.
                    scriptValue = scriptValue.replace(".node.", ".");

                    if (scriptValue.contains("Tags.")) {
                        scriptValue = scriptValue.replace("voucher.", "");
                    }
                }
            }
        }

        // An empty scriptValue means there was no prefix, so the original value is kept. If every
        // split block contained "function", scriptValue still holds the whole script and is
        // evaluated as one expression.
        if (!scriptValue.isEmpty()) {
            scriptValue = scriptBridge.evaluateString(scriptValue);
        } else {
            scriptValue = value;
        }

        return scriptValue;
    }

    /**
     * Unlike resolveScriptValue, nothing is split or rewritten: the text after javascript: becomes
     * the return expression of result.getData(). Null and unprefixed text come back unchanged.
     */
    private String resolveScriptString(String value) {

        String scriptToExecute = "";

        if (value != null) {
            if (value.startsWith("javascript:")) {

                String javaScriptValue = value.split("javascript:")[1];
                scriptToExecute = "var result = {\n getData: function() { return " + javaScriptValue + "; }\n};";

            }
        }

        try {
            if (!scriptToExecute.isEmpty()) {
                JsEngineHolder.getEngine().evaluate(scriptToExecute);
                value = JsEngineHolder.getEngine().get("result", JsEngineStringInterface.class).getData();
            }

        } catch (Exception error) {
            Timber.d("Something went wrong getting string from javascript: %s", error.getLocalizedMessage());
            // value still holds the prefixed text here, so the same expression is retried as a
            // number and rounded. 2.5 gives "3" and -2.5 gives "-2" under Math.round; if the retry
            // also fails, resolveScriptNumber gives 0.0 and the field becomes "0".
            value = Integer.toString((int) Math.round(resolveScriptNumber(value)));
        }

        return value;
    }

    /**
     * Null, unprefixed text and any exception all give 0.0, so a result of zero cannot be told
     * apart from a failure.
     */
    private double resolveScriptNumber(String value) {

        double javaScriptValue = 0.00;

        String scriptToExecute;

        try {
            if (value != null) {
                if (value.startsWith("javascript:")) {
                    String javaScriptBlock = value.split("javascript:")[1];
                    scriptToExecute = "var result = {\n getNumber: function() { return " + javaScriptBlock + "; }\n};";
                    JsEngineHolder.getEngine().evaluate(scriptToExecute);

                    javaScriptValue = JsEngineHolder.getEngine().get("result", JsEngineNumberInterface.class).getNumber();

                    Timber.d("Java script number result: %s", javaScriptValue);

                }
            }
        } catch (Exception error) {
            Timber.e("Something went wrong reading javascript for number: %s", error.getLocalizedMessage());
        }

        Timber.d("Javascript number result: %s", javaScriptValue);
        return javaScriptValue;
    }

    /**
     * aliasMode, aliasContext, type, value, minValue, maxValue, itemType, passType and seed are
     * not resolved here, unlike in evaluateVoucherScripts.
     */
    public ContentNode resolveVoucherScripts(ContentNode voucher) {

        voucher.setName(resolveScriptValue(voucher.getName()));
        voucher.setSubtitle(resolveScriptValue(voucher.getSubtitle()));
        voucher.setNodeId(resolveScriptValue(voucher.getNodeId()));
        voucher.setOriginalId(resolveScriptValue(voucher.getOriginalId()));
        voucher.setParentId(resolveScriptValue(voucher.getParentId()));
        voucher.setCommonChildType(resolveScriptValue(voucher.getCommonChildType()));
        voucher.setAliasUri(resolveScriptValue(voucher.getAliasUri()));
        voucher.setDescription(resolveScriptValue(voucher.getDescription()));
        voucher.setUrlRef(resolveScriptValue(voucher.getUrlRef()));
        voucher.setTreeMode(resolveScriptValue(voucher.getTreeMode()));
        voucher.setUri(resolveScriptValue(voucher.getUri()));
        voucher.setLinkUri(resolveScriptValue(voucher.getLinkUri()));
        voucher.setTargetUri(resolveScriptValue(voucher.getTargetUri()));
        voucher.setPrice(resolveScriptValue(voucher.getPrice()));
        voucher.setBucketId(resolveScriptValue(voucher.getBucketId()));
        voucher.setBucketName(resolveScriptValue(voucher.getBucketName()));

        //Iterate through all the tags and pick out tagValue
        List<Triplet> tagList = new ArrayList<>();

        // Each Triplet is changed in place, so the new list holds the same tag objects in the same
        // order.
        for (Triplet tag : voucher.getTags()) {
            tag.setThird(resolveScriptValue(tag.getThird()));
            tagList.add(tag);
        }

        voucher.setTags(tagList);

        return voucher;

    }

    /**
     * Does the same work as resolveVoucherScripts but through resolveScriptString. Function blocks
     * and .node. paths get no special handling, and a failed expression falls back to a rounded
     * number.
     */
    public ContentNode evaluateVoucherScripts(ContentNode voucher) {

        voucher.setName(resolveScriptString(voucher.getName()));
        voucher.setSubtitle(resolveScriptString(voucher.getSubtitle()));
        voucher.setNodeId(resolveScriptString(voucher.getNodeId()));
        voucher.setOriginalId(resolveScriptString(voucher.getOriginalId()));
        voucher.setParentId(resolveScriptString(voucher.getParentId()));
        voucher.setCommonChildType(resolveScriptString(voucher.getCommonChildType()));
        voucher.setAliasUri(resolveScriptString(voucher.getAliasUri()));
        voucher.setAliasMode(resolveScriptString(voucher.getAliasMode()));
        voucher.setAliasContext(resolveScriptString(voucher.getAliasContext()));
        voucher.setType(resolveScriptString(voucher.getType()));
        voucher.setDescription(resolveScriptString(voucher.getDescription()));
        voucher.setUrlRef(resolveScriptString(voucher.getUrlRef()));
        voucher.setTreeMode(resolveScriptString(voucher.getTreeMode()));
        voucher.setUri(resolveScriptString(voucher.getUri()));
        voucher.setLinkUri(resolveScriptString(voucher.getLinkUri()));
        voucher.setTargetUri(resolveScriptString(voucher.getTargetUri()));
        voucher.setPrice(resolveScriptString(voucher.getPrice()));
        voucher.setBucketId(resolveScriptString(voucher.getBucketId()));
        voucher.setBucketName(resolveScriptString(voucher.getBucketName()));
        voucher.setValue(resolveScriptString(voucher.getValue()));
        voucher.setMinValue(resolveScriptString(voucher.getMinValue()));
        voucher.setMaxValue(resolveScriptString(voucher.getMaxValue()));
        voucher.setItemType(resolveScriptString(voucher.getItemType()));
        voucher.setPassType(resolveScriptString(voucher.getPassType()));
        voucher.setSeed(resolveScriptString(voucher.getSeed()));

        List<Triplet> tagList = new ArrayList<>();

        for (Triplet tag : voucher.getTags()) {
            tag.setThird(resolveScriptString(tag.getThird()));
            tagList.add(tag);
        }

        voucher.setTags(tagList);

        return voucher;

    }

    /**
     * Everything is sent to the engine in a single evaluate call. The voucher global set here and
     * the one set by injectVoucherState replace each other, so the later call wins.
     */
    public void injectVoucherContext(ContentNode node, Integer itemCount) {

        StringBuilder voucherScriptBlock = new StringBuilder();

        // Add Bucket details
        voucherScriptBlock.append("var buckets = { ");
        ArrayList<NodeTree> buckets = AppData.getBuckets();
        // With no buckets, both the loop and the comma trim are skipped, giving var buckets = {
        // };. Trimming here would cut the space after the opening brace instead of a comma.
        if (!buckets.isEmpty()) {

            for (NodeTree bucket : buckets) {

                // The total is formatted with a decimal point, as parseFloat reads it
                String bucketJson = bucket.getId() + " : { total : " + "parseFloat(\"" + String.format(Locale.US, "%.2f", bucket.getTotalValue()) + "\"), itemcount : " + bucket.getChildCount() + ", name : \"" + escapeJs(bucket.getName()) + "\"},";

                // Example: id 7, total 12.5, 3 children and name Gold give 7 : { total :
                // parseFloat("12.50"), itemcount : 3, name : "Gold"},. The id is written unquoted
                // as the key.
                voucherScriptBlock.append(bucketJson);
            }

            // Drop the trailing comma
            voucherScriptBlock.setLength(voucherScriptBlock.length() - 1);

        }
        voucherScriptBlock.append(" };");

        //Add Wallet details

        String wallet = "var wallet = { countActive : " + AppData.getActiveVouchers().size() + ", countAvailable : " + AppData.getAvailableVouchers().size() + ", countExpired : " + AppData.getExpiredVouchers().size() + "}; ";
        voucherScriptBlock.append(wallet);

        //Add Order details
        if (node.getType().equalsIgnoreCase("Node.Orderable") || node.getType().equalsIgnoreCase("Node.Orderable.Purchaseable")) {
            // Plain Node.Orderable keeps the price 0.00; only Node.Orderable.Purchaseable uses the
            // node's own price.
            String itemPrice = "0.00";
            if (node.getType().equalsIgnoreCase("Node.Orderable.Purchaseable"))
                itemPrice = node.getPrice();

            // A missing count is logged and treated as one item, so the orderable global is still
            // written.
            if (itemCount == null) {
                Timber.e("Count String should not be null");
                itemCount = 1;
            }
            String orderable = "var orderable = { Price : parseFloat(\"" + escapeJs(itemPrice) + "\"), itemcount : " + itemCount.toString() + " };";
            voucherScriptBlock.append(orderable);
        }

        //Add Voucher details
        if (node.getType().equalsIgnoreCase("Node.Voucher")) {

            String voucherName = node.getName();
            String voucherId = node.getNodeId();
            // The state is fixed to Custom here; injectVoucherState writes the status its caller
            // passes.
            String voucherState = "Custom";

            // Each date becomes epoch milliseconds, which new Date(ms) reads back in the engine.
            // lifetime is written unquoted here but quoted in injectVoucherState.
            long voucherExpiry = DateUtils.toMillis(DateUtils.normalizeDate(node.getExpiry()));
            long voucherActivated = DateUtils.toMillis(DateUtils.normalizeDate(node.getUpdated()));
            long voucherPurchased = DateUtils.toMillis(DateUtils.normalizeDate(node.getEndDate()));

            String voucher = "var voucher = { name : \"" + escapeJs(voucherName) + "\", id : \"" + escapeJs(voucherId) + "\", state : \"" + voucherState + "\", expiry : new Date(" + voucherExpiry + "), activated : new Date(" + voucherActivated + "), purchased : new Date(" + voucherPurchased + "), lifetime : " + node.getLifetime() + " }";
            voucherScriptBlock.append(voucher);

        }

        // Add Voucher Context
        JsEngineHolder.getEngine().evaluate(voucherScriptBlock.toString());

    }

    /**
     * Status matching ignores case. active writes expiry, activated and purchased; available
     * writes timeout and purchased; expired writes expiry and purchased. Any other status writes
     * only Name, id, state and lifetime. The key is Name here but name in injectVoucherContext.
     */
    public void injectVoucherState(ContentNode node, String status) {

        StringBuilder scriptBlock = new StringBuilder();

        Date ticketTimeoutDate = new Date(0);

        if (node.hasTags() && node.hasTag("Ticket.Timeout")) {

            String rawDate = node.getTagValue("Ticket.Timeout");

            // A value containing "Z" is a UTC "yyyy-MM-dd HH:mm:ss'Z'" (or ISO 8601, with a T); if
            // parsing fails, the timeout stays at epoch 0. Other values go to the deprecated
            // Date(String) constructor; text it cannot parse leaves epoch 0 too.
            if (rawDate.contains("Z")) {
                try {
                    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
                    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The literal 'Z' in the pattern is only matched, not interpreted, so UTC
                    // comes from setTimeZone.
                    ticketTimeoutDate = DateUtils.normalizeDate(utc.parse(rawDate.replace('T', ' ')));
                } catch (Exception ex) {
                    Timber.e("Exception handling Ticket.Timeout" + ex.getMessage());
                }
            } else {
                try {
                    ticketTimeoutDate = new Date(node.getTagValue("Ticket.Timeout"));
                } catch (IllegalArgumentException ex) {
                    Timber.e("Exception handling Ticket.Timeout" + ex.getMessage());
                }
            }

        }

        long voucherActivated = DateUtils.toMillis(DateUtils.normalizeDate(node.getUpdated()));
        long voucherPurchased = DateUtils.toMillis(DateUtils.normalizeDate(node.getEndDate()));

        // Voucher States
        scriptBlock.append("var voucher = { ");
        scriptBlock.append("Name : \"" + escapeJs(node.getName()) + "\", ");

        scriptBlock.append("id : \"" + escapeJs(node.getNodeId()) + "\", ");
        scriptBlock.append("state : \"" + escapeJs(status) + "\", ");

        if (status.equalsIgnoreCase("active")) {

            Date expiry = DateUtils.normalizeDate(node.getExpiry());

            // An expiry at epoch 0 counts as unset and is left out. Subtracting new
            // Date(0).getTime(), which is 0, leaves the value unchanged: 1000 ms is written as new
            // Date(1000).
            if (!expiry.equals(new Date(0)))
                scriptBlock.append("expiry : new Date(" + (expiry.getTime() - new Date(0).getTime()) + "),");

            scriptBlock.append("activated : new Date(" + (voucherActivated - new Date(0).getTime()) + "),");
            scriptBlock.append("purchased : new Date(" + (voucherPurchased - new Date(0).getTime()) + "),");
        }
        else if (status.equalsIgnoreCase("available")) {
            if (!ticketTimeoutDate.equals(new Date(0)))
                scriptBlock.append("timeout : new Date(" + (ticketTimeoutDate.getTime() - new Date(0).getTime()) + "),");

            scriptBlock.append("purchased : new Date(" + (voucherPurchased - new Date(0).getTime()) + "),");
        }
        else if (status.equalsIgnoreCase("expired")) {

            // Unlike the active branch, this expiry is not passed through normalizeDate.
            Date expiry = node.getExpiry();

            if (!expiry.equals(new Date(0)))
                scriptBlock.append("expiry : new Date(" + (expiry.getTime() - new Date(0).getTime()) + "),");

            scriptBlock.append("purchased : new Date(" + (voucherPurchased - new Date(0).getTime()) + "),");
        }

        // lifetime comes last without a comma, so every earlier key can end in one and the object
        // stays valid whichever keys were added.
        scriptBlock.append("lifetime : \"" + escapeJs(node.getLifetime()) + "\" ");
        scriptBlock.append(" };");
        // Voucher Tags
        scriptBlock.append("var Tags = { ");

        // Dots become underscores because a dot cannot appear in an unquoted key; Ticket.Category
        // is read as Tags.Ticket_Category. The trailing comma left before } is accepted from ES5
        // on.
        scriptBlock.append("Ticket_Category : \"" + escapeJs(node.getTagValue("Ticket.Category")) + "\", ");
        scriptBlock.append("Ticket_ProductID : \"" + escapeJs(node.getTagValue("Ticket.ProductID")) + "\", ");
        scriptBlock.append("Ticket_VendorID : \"" + escapeJs(node.getTagValue("Ticket.VendorID")) + "\", ");
        scriptBlock.append("Style_Cell_BackgroundColor : \"" + escapeJs(node.getTagValue("Style.Cell.BackgroundColor")) + "\", ");
        scriptBlock.append("Ticket_DelticEventDt : \"" + escapeJs(node.getTagValue("Ticket.DelticEventDt")) + "\", ");
        scriptBlock.append("Ticket_DelticEventTime : \"" + escapeJs(node.getTagValue("Ticket.DelticEventTime")) + "\", ");
        scriptBlock.append("Ticket_DelticEventImage : \"" + escapeJs(node.getTagValue("Ticket.DelticEventImage")) + "\", ");

        // This tag is looked up under its underscore name and added only when its value is
        // non-empty.
        if (!node.getTagValue("Ticket_SharedByName").equalsIgnoreCase("")) {

            scriptBlock.append("Ticket_SharedByName : \"" + escapeJs(node.getTagValue("Ticket_SharedByName")) + "\", ");
        }

        String modeIcon = "Lothian_ModeIcon";

        // The underscore tag is tried first and the dotted one second; either is written under the
        // key Lothian_ModeIcon, and with neither set the key is left out.
        if (!node.getTagValue(modeIcon).isEmpty()) {
            scriptBlock.append("Lothian_ModeIcon : \"" + escapeJs(node.getTagValue(modeIcon)) + "\", ");
        } else {
            modeIcon = "Lothian.ModeIcon";

            if (!node.getTagValue(modeIcon).isEmpty()) {
                scriptBlock.append("Lothian_ModeIcon : \"" + escapeJs(node.getTagValue(modeIcon)) + "\", ");
            }
        }

        scriptBlock.append(" };");

        // Replaces any existing voucher and Tags globals, including a voucher written by
        // injectVoucherContext.
        JsEngineHolder.getEngine().evaluate(scriptBlock.toString());

    }
}
