/*
 * Turns server JSON into ContentNode objects: parseNodeList reads a top-level array and calls
 * parseNode for each element, and parseNode copies each known key to a setter, recursing into
 * Children and handing Tags to parseTags. Parsing is lenient: errors are logged and whatever was
 * filled in so far is returned. The size of the last non-empty response is kept in a static field
 * that ServerClient reports in its diagnostics header. A user node in first position also stores
 * the auth header, updates client settings and starts a voucher fetch.
 */
package net.synoto.android.comms;

import org.joda.time.Instant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.TicketUtils;
import net.synoto.android.storage.AppData;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodeJsonParser {
    /**
     * Byte length of the most recent response that parseNodeList actually parsed; it starts at 0
     * and, being static, is shared by every caller in the process.
     */
    private static long lastResponseSize = 0;
    /**
     * Builds one Triplet per key of the tag object: the id is the node ID followed by the cleaned
     * key, the key has every "I:" and "C:" removed, and every "##" in the value becomes "#". For
     * node "N1" and entry "I:Colour": "red##blue" the triplet is ("N1Colour", "Colour",
     * "red#blue"). A failure stops the loop, and the tags read before it are still returned.
     */
    private static List<Triplet> parseTags(JSONObject object, String nodeId){
        List<Triplet> retVal = new ArrayList<>();
        try {
            Iterator<String> iter = object.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = object.getString(key);

                String tidyKey = key.replace("I:", "").replace("C:", "");
                String tidyVal = value.replace("##", "#");
                retVal.add(new Triplet(nodeId + tidyKey, tidyKey, tidyVal));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Package-level accessor read by ServerClient when it builds the c3-diagnostics header.
     */
    static long getLastResponseSize() { return lastResponseSize; }

    /**
     * Copies each recognised key onto a fresh ContentNode; absent keys leave the node's defaults.
     * The raw JSON text is stored first, so even a node whose fields fail to parse keeps it. Keys
     * are read in a fixed order inside one try block, so the first value that cannot be converted
     * (for example a non-numeric SortOrder) stops parsing: every later key is skipped while
     * earlier setters stay applied.
     */
    public static ContentNode parseNode (JSONObject object){
        String json = object.toString();
        ContentNode result = new ContentNode();
        result.setNodeJson(json);
        try {
            if (object.has("Type")) {
                result.setType(object.getString("Type"));
            }
            if (object.has("ID")) {
                result.setNodeId(object.getString("ID"));
            }
            if (object.has("Name")) {
                result.setName(object.getString("Name"));
            }
            if (object.has("Subtitle")) {
                result.setSubtitle(object.getString("Subtitle"));
            }
            if (object.has("SortOrder")) {
                result.setSortOrder(object.getInt("SortOrder"));
            }
            if (object.has("TTL")) {
                result.setTtl(object.getInt("TTL"));
            }
            // TimeStamp is an ISO-8601 instant parsed by Joda-Time, converted to local time by
            // DateUtils and stored as the end date.
            if (object.has("TimeStamp"))
            {
                result.setEndDate(DateUtils.toLocalTime(Instant.parse(
                        object.getString("TimeStamp")).toDate()
                ));
            }
            if (object.has("ParentID")) {
                result.setParentId(object.getString("ParentID"));
            }
            if (object.has("TreeMode")) {
                result.setTreeMode(object.getString("TreeMode"));
            }
            if (object.has("Uri")) {
                result.setUri(object.getString("Uri"));
            }
            if (object.has("LinkUri")) {
                result.setLinkUri(object.getString("LinkUri"));
            }
            if (object.has("TargetUri")) {
                result.setTargetUri(object.getString("TargetUri"));
            }
            if (object.has("Desc")) {
                result.setDescription(object.getString("Desc"));
            }
            if (object.has("Price")) {
                result.setPrice(object.getString("Price"));
            }
            if (object.has("C:Bucket.ID")) {
                result.setBucketId(object.getString("C:Bucket.ID"));
            }
            if (object.has("C:Bucket.Name")) {
                result.setBucketName(object.getString("C:Bucket.Name"));
            }
            if (object.has("OriginalID")) {
                result.setOriginalId(object.getString("OriginalID"));
            }
            if (object.has("CommonChildType")) {
                result.setCommonChildType(object.getString("CommonChildType"));
            }
            // CacheExpires is read as epoch milliseconds and stored as the start date; optLong
            // yields 0 when the value cannot be read as a number, which gives the epoch itself.
            if (object.has("CacheExpires")) {
                result.setStartDate(new Date(object.optLong("CacheExpires")));
            }
            if (object.has("AliasUri")) {
                result.setAliasUri(object.getString("AliasUri"));
            }
            if (object.has("AliasMode")) {
                result.setAliasMode(object.getString("AliasMode"));
            }
            if (object.has("AliasContext")) {
                result.setAliasContext(object.getString("AliasContext"));
            }
            if (object.has("UrlRef")) {
                result.setUrlRef(object.getString("UrlRef"));
            }
            if (object.has("Value")) {
                result.setValue(object.getString("Value"));
            }
            if (object.has("MinValue")) {
                result.setMinValue(object.getString("MinValue"));
            }
            if (object.has("MaxValue")) {
                result.setMaxValue(object.getString("MaxValue"));
            }
            if (object.has("ItemType")) {
                result.setItemType(object.getString("ItemType"));
            }
            if (object.has("PassType")) {
                result.setPassType(object.getString("PassType"));
            }
            if (object.has("Seed")) {
                result.setSeed(object.getString("Seed"));
            }
            if (object.has("UpdateResolution")) {
                result.setUpdateResolution(object.getInt("UpdateResolution"));
            }
            // Expiry is read with a pattern that has no zone, so it is interpreted in the device's
            // default time zone; text that does not match the pattern throws and ends parsing of
            // this node.
            if (object.has("Expiry")) {
                result.setExpiry(
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                .parse(object.getString("Expiry"))
                );
            }
            if (object.has("Lifetime")) {
                result.setLifetime(object.getInt("Lifetime"));
            }
            if (object.has("LifetimeUnits")) {
                result.setLifetimeUnits(object.getString("LifetimeUnits"));
            }
            if (object.has("ComparisonHash")) {
                result.setComparisonHash(object.getString("ComparisonHash"));
            }
            if (object.has("ForceExpired")) {
                result.setForceExpired(object.getBoolean("ForceExpired"));
            }
            // The ancestor ID strings are passed to setAliases in the same order as the array.
            if (object.has("AncestorIDArray")) {
                JSONArray propArray = object.getJSONArray("AncestorIDArray");
                List<String> tempList = new ArrayList<>();

                for (int i = 0, count = propArray.length(); i < count; i++)
                {
                    tempList.add(propArray.getString(i));
                }
                result.setAliases(tempList);
            }
            // Each child goes through a recursive parseNode call with its own try block, so a bad
            // field inside a child leaves that child partly filled without stopping the parent.
            if (object.has("Children")) {
                JSONArray children = object.getJSONArray("Children");
                List<ContentNode> childNodes = new ArrayList<>();
                for (int i = 0; i < children.length(); i++)
                {
                    JSONObject childObject = children.getJSONObject(i);
                    ContentNode child = parseNode(childObject);
                    childNodes.add(child);

                    result.setChildren(childNodes);
                }
            }

            // Tags rely on the node ID already read from "ID" above, because parseTags prefixes
            // each triplet id with it; reading Tags before ID would change those ids.
            if (object.has("Tags")) {
                result.setTags(parseTags(object.getJSONObject("Tags"), result.getNodeId()));
            }

            // Password arrives as a string and goes through Boolean.parseBoolean, so only "true"
            // in any case gives true; any other text, such as "1", gives false.
            if (object.has("Password")) {
                result.setPassword(Boolean.parseBoolean(object.getString("Password")));
            }
            if (object.has("OffImageUri")) {
                result.setOffImageUri(object.getString("OffImageUri"));
            }
            if (object.has("OnImageUri")) {
                result.setOnImageUri(object.getString("OnImageUri"));
            }
            if (object.has("State")) {
                result.setState(object.getInt("State"));
            }
            if (object.has("SizeX")) {
                result.setSizeX(object.getInt("SizeX"));
            }
            if (object.has("SizeY")) {
                result.setSizeY(object.getInt("SizeY"));
            }

            if (object.has("IteratorType")) {
                result.setIteratorType(object.getString("IteratorType"));
            }
            if (object.has("CodeType")) {
                result.setCodeType(object.getString("CodeType"));
            }
            if (object.has("Logic")) {
                result.setLogic(object.getString("Logic"));
            }
            if (object.has("Interval")) {
                result.setInterval(object.getInt("Interval"));
            }
            if (object.has("ClientToken")) {
                result.setClientToken(object.getString("ClientToken"));
            }
            if (object.has("Provider")) {
                result.setProvider(object.getString("Provider"));
            }
            if (object.has("Merchant")) {
                result.setMerchant(object.getString("Merchant"));
            }
            if (object.has("CurrencyCode")) {
                result.setCurrencyCode(object.getString("CurrencyCode"));
            }
            if (object.has("Total")) {
                result.setTotal(object.getDouble("Total"));
            }
            if (object.has("ParametersJSON")) {
                result.setParametersJson(object.getString("ParametersJSON"));
            }
            if (object.has("Sandbox")) {
                result.setSandbox(object.getBoolean("Sandbox"));
            }

            if (object.has("OffValue")) {
                result.setOffValue(object.getString("OffValue"));
            }
            if (object.has("OnValue")) {
                result.setOnValue(object.getString("OnValue"));
            }
            if (object.has("StringType")) {
                result.setStringType(object.getString("StringType"));
            }
            if (object.has("Lines")) {
                result.setLines(object.getInt("Lines"));
            }
            if (object.has("ReadOnly")) {
                result.setReadOnly(object.getBoolean("ReadOnly"));
            }

            if (object.has("Lat")) {
                result.setLatitude(object.getDouble("Lat"));
            }
            if (object.has("Long")) {
                result.setLongitude(object.getDouble("Long"));
            }
        }
        catch (Exception ex)
        {
            // The failure is only logged at debug level; the caller still receives the partly
            // filled node.
            timber.log.Timber.d("Error handling JSON in Nodestore");
        }
        return result;
    }

    /**
     * Parses a JSON array of nodes in order and returns them; an empty string or the literal text
     * "null" yields an empty list and leaves lastResponseSize unchanged. If parsing fails midway,
     * the nodes added before the failure are returned. The first element gets extra handling when
     * it is a user node.
     */
    public static ArrayList<ContentNode> parseNodeList(String jsonData) {
        timber.log.Timber.d("Response len = %s", jsonData.length());
        ArrayList<ContentNode> retVal = new ArrayList<>();
        try {
            if (!jsonData.isEmpty() && !jsonData.equals("null")) {
                // Counts bytes in the platform default charset, not characters, so a response
                // containing multi-byte characters reports more than its length().
                lastResponseSize = jsonData.getBytes().length;
                JSONArray jsonArray = new JSONArray(jsonData);
                int count = jsonArray.length();

                for(int i=0; i < count; i++) {
                    JSONObject nodeObject = jsonArray.getJSONObject(i);
                    ContentNode node = parseNode(nodeObject);
                    retVal.add(node);
                    //the first node may be the user node

                    if(i == 0) {
                        // Only the first element is checked, and the type comparison ignores case.
                        if (node.getType().equalsIgnoreCase("Node.Internal.User")) {
                            //store the auth data
                            String authString = TicketUtils.getHashKey(node.getNodeId(), jsonArray.getJSONObject(i).getString("AuthToken"));
                            // AuthToken is read from the raw JSON because parseNode does not map
                            // it; the hash of node ID and token is saved under "AuthHeader", which
                            // ServerClient sends as the c3-userauth header. A user node without
                            // AuthToken throws and ends the list at that node.
                            StorageHolder.getInstance().putString("AuthHeader", authString);
                            // The screengrab setting changes only when the tag is present: "1" in
                            // any case allows them and any other value forbids them.
                            if(node.hasTag("ClientConfig.AllowScreengrabs"))
                            {
                                if(node.getTagValue("ClientConfig.AllowScreengrabs").equalsIgnoreCase("1")) {
                                    AppData.setScreengrabsAllowed(true);
                                } else {
                                    AppData.setScreengrabsAllowed(false);
                                }
                            }
                            if(node.hasTag("ClientConfig.DisableBucketActions")) {
                                // The DisableBucketActions tag value is handed to AppData as
                                // given, with no interpretation here.
                                AppData.setBucketActionsDisabled(node.getTagValue("ClientConfig.DisableBucketActions"));
                            }
                            // After a user node is seen, a voucher fetch is started from the last
                            // stored update time, with null and true passed through to
                            // NavigationEngine.
                            net.synoto.android.intents.NavigationEngine engine = new net.synoto.android.intents.NavigationEngine(AppContextHolder.getContext());
                            engine.fetchVouchers(AppData.getLastUpdate(), null, true);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // The exception itself is not logged; the list built up to the failure is returned.
            timber.log.Timber.e("Error decoding node list from Json Data.");
        }
        return retVal;
    }
}
