/*
 * Expands an iterator node's child templates into the nodes shown for a list of vouchers. The
 * iterator type read from the parent picks one of the voucher lists that AppData holds, and a type
 * name that matches no constant falls back to NoVouchers. buildIteratedNodes makes one fresh,
 * renumbered copy of every template for each kept voucher, using applyIteratorChild.
 * getFirstIteration picks a single template for the empty or over-limit case. Both tag their
 * output with the parent's sort order and collapse settings.
 */
package net.synoto.android.render;

import java.util.ArrayList;

import net.synoto.android.locator.ModelHolder;
import net.synoto.android.comms.NodeJsonParser;
import net.synoto.android.model.ContentNode;
import net.synoto.android.bridge.VoucherScripts;
import net.synoto.android.storage.AppData;

import org.json.JSONObject;

public class IteratorHelper {

    /**
     * Only ActiveVouchers, AvailableVouchers and ExpiredVouchers load vouchers in
     * buildIteratedNodes. Only their No-prefixed counterparts load vouchers in getFirstIteration.
     * Every other value leaves the voucher list empty.
     */
    public enum IteratorType {
        SecureWalletItems,
        NoSecureWalletItems,
        Vouchers,
        NoVouchers,
        ActiveVouchers,
        NoActiveVouchers,
        AvailableVouchers,
        NoAvailableVouchers,
        ExpiredVouchers,
        NoExpiredVouchers,
        TicketTransferAvailable,
        NoTicketTransferAvailable,
        NoActiveOrAvailableVouchers
    }

    /**
     * Returns the same list object, not a copy.
     */
    public static ArrayList<ContentNode> passThrough(ArrayList<ContentNode> branchChildren) {
        return branchChildren;
    }

    public static ArrayList<ContentNode> getFirstIteration(ContentNode iteratorParent, ArrayList<ContentNode> branchChildren) {
        ArrayList<ContentNode> iteratedNodes = new ArrayList<>();

        ArrayList<ContentNode> vouchers = new ArrayList<>();

        IteratorType it;
        try {
            it = IteratorType.valueOf(iteratorParent.getIteratorType());
        } catch(IllegalArgumentException iae) {
            // A type name that matches no constant is treated as NoVouchers, which leaves the
            // voucher list empty.
            it = IteratorType.NoVouchers;
        }

        // Only the three No-prefixed types load a list; the rest keep the empty list, so the first
        // child is chosen.
        switch (it) {
            case NoActiveVouchers:
                vouchers = AppData.getActiveVouchers();
                break;
            case NoAvailableVouchers:
                vouchers = AppData.getAvailableVouchers();
                break;
            case NoExpiredVouchers:
                vouchers = AppData.getExpiredVouchers();
                break;
        }

        int max = 0;
        boolean hasMax = false;
        int childIndex = 0;

        //Without vouchers the first child is used; with vouchers the second child is used,
        //but only when there are more vouchers than the maximum count
        if (vouchers.size() > 0) {
            if (iteratorParent.hasTags() && iteratorParent.hasTag("Iteration.MaxCount")) {
                max = Integer.parseInt(iteratorParent.getTagValue("Iteration.MaxCount"));
                hasMax = true;
            }
            // For example, with MaxCount 3, five vouchers and two children, the second child is
            // returned. With three vouchers, no MaxCount, or a single child, the result is empty.
            if (!hasMax || vouchers.size() <= max || branchChildren.size() <= 1) {
                return iteratedNodes;
            }
            childIndex = 1;
        }

        // A branch with no children, or a null child at the chosen index, gives an empty list.
        if (childIndex < branchChildren.size()) {
            ContentNode child = branchChildren.get(childIndex);
            if (child != null) {
                child.setTag("IteratorParentSortOrder", String.valueOf(iteratorParent.getSortOrder()));
                // The child index tag is always 1 here, whichever child was picked. The collapse
                // tags below match the ones applyIteratorChild copies.
                child.setTag("IteratorChildIndex", String.valueOf(1));
                if (iteratorParent.hasTags()) {
                    if (iteratorParent.hasTag("Style.Cell.Collapse.SetID")) {
                        child.setTag("Style.Cell.Collapse.SetID", iteratorParent.getTagValue("Style.Cell.Collapse.SetID"));
                    }
                    if (iteratorParent.hasTag("Style.Cell.Collapse.DefaultState")) {
                        child.setTag("Style.Cell.Collapse.DefaultState", iteratorParent.getTagValue("Style.Cell.Collapse.DefaultState"));
                    }
                    if (iteratorParent.hasTag("Style.Cell.Collapse.Type")) {
                        child.setTag("Style.Cell.Collapse.Type", iteratorParent.getTagValue("Style.Cell.Collapse.Type"));
                    }
                }
                iteratedNodes.add(child);
            }
        }

        return iteratedNodes;
    }

    /**
     * Returns the given list itself while a sync is pending, and a new empty list otherwise.
     */
    public static ArrayList<ContentNode> filterIfEnabled(ArrayList<ContentNode> branchChildren) {
        ArrayList<ContentNode> subNodes = new ArrayList<>();
        if(AppData.isSyncPending()) {
            subNodes = branchChildren;
        }
        return subNodes;
    }

    /**
     * Mutates the node in place: its id gets the suffix "|index", its parent id and aliases are
     * cleared, and its sort order becomes parent order plus index minus 1. For example, parent
     * order 10 with index 3 gives id "abc|3" and order 12.
     */
    private static ContentNode applyIteratorChild(ContentNode iteratorParent, ContentNode matchingNode, int index) {
        String baseNodeId = matchingNode.getNodeId();
        String newNodeId = baseNodeId + "|" + String.valueOf(index);
        matchingNode.setNodeId(newNodeId);

        matchingNode.setParentId("");
        matchingNode.setAliases(new ArrayList<>());

        float parentOrder = iteratorParent.getSortOrder();
        int inc = index - 1;
        matchingNode.setSortOrder(parentOrder + inc);

        matchingNode.setTag("IteratorParentSortOrder", String.valueOf(iteratorParent.getSortOrder()));
        matchingNode.setTag("IteratorChildIndex", String.valueOf(index));

        if (iteratorParent.hasTags()) {
            if (iteratorParent.hasTag("Style.Cell.Collapse.SetID")) {
                matchingNode.setTag("Style.Cell.Collapse.SetID", iteratorParent.getTagValue("Style.Cell.Collapse.SetID"));
            }
            if (iteratorParent.hasTag("Style.Cell.Collapse.DefaultState")) {
                matchingNode.setTag("Style.Cell.Collapse.DefaultState", iteratorParent.getTagValue("Style.Cell.Collapse.DefaultState"));
            }
            if (iteratorParent.hasTag("Style.Cell.Collapse.Type")) {
                matchingNode.setTag("Style.Cell.Collapse.Type", iteratorParent.getTagValue("Style.Cell.Collapse.Type"));
            }
        }

        return matchingNode;
    }

    /**
     * Returns one renumbered copy of every template in children for each kept voucher, with
     * indexes counting up from startIndex across all copies. For example, startIndex 1, two
     * templates and two vouchers give indexes 1 to 4; with parent order 10, the sort orders are 10
     * to 13. Types other than the three voucher types give an empty list, and any failure gives
     * null.
     */
    public static ArrayList<ContentNode> buildIteratedNodes(ContentNode iteratorParent, ArrayList<ContentNode> children, int startIndex) {
        ArrayList<ContentNode> iteratedNodes = new ArrayList<>();

        IteratorType it;
        try {
            it = IteratorType.valueOf(iteratorParent.getIteratorType());
        } catch(IllegalArgumentException iae) {
            it = IteratorType.NoVouchers;
        }

        //Sorts the stored nodes into the active, available and expired lists
        VoucherFilter.filterValidNodes(ModelHolder.getInstance().getVouchers());

        String filterTypeId = "";
        int max = 0;
        boolean hasMax = false;

        // A non-numeric MaxCount throws NumberFormatException out of the method.
        if(iteratorParent.hasTags()) {
            if(iteratorParent.hasTag("Iteration.MaxCount")) {
                hasMax = true;
                max = Integer.parseInt(iteratorParent.getTagValue("Iteration.MaxCount"));
            }
            if(iteratorParent.hasTag("Iterator.FilterToTypeID")) {
                filterTypeId = iteratorParent.getTagValue("Iterator.FilterToTypeID");
            }
        }

        // voucherState is passed to injectVoucherState with each voucher. It is empty only for
        // types that load no vouchers, so it is never used while empty.
        final String voucherState;
        ArrayList<ContentNode> vouchers = new ArrayList<>();
        switch (it) {
            case ActiveVouchers:
                vouchers = AppData.getActiveVouchers();
                voucherState = "active";
                break;
            case AvailableVouchers:
                vouchers = AppData.getAvailableVouchers();
                voucherState = "available";
                break;
            case ExpiredVouchers:
                vouchers = AppData.getExpiredVouchers();
                voucherState = "expired";
                break;
            default:
                voucherState = "";
                break;
        }

        int iCount = 0;
        for(ContentNode n : vouchers) {
            // iCount grows only for vouchers that pass the type filter, so MaxCount limits kept
            // vouchers, and MaxCount 0 keeps none.
            if(hasMax && iCount == max) {
                break;
            }

            boolean matchingTypeId = false;
            if(!filterTypeId.isEmpty()) {
                // The TypeID match ignores case, and a voucher without the tag never matches a set
                // filter.
                if(n.hasTags() && n.hasTag("Voucher.TypeID")) {
                    if (n.getTagValue("Voucher.TypeID").equalsIgnoreCase(filterTypeId)) {
                        matchingTypeId = true;
                    }
                }
            }

            // With a filter set, only vouchers whose TypeID matches it are kept. With no filter
            // set, every voucher is kept.
            if(filterTypeId.isEmpty() || matchingTypeId) {

                //Load each node from cached JSON string back into ContentNode structure
                final VoucherScripts vs = new VoucherScripts();
                // injectVoucherState runs once per voucher, before resolveVoucherScripts runs on
                // each of that voucher's copies, and both use the same VoucherScripts instance.
                try {
                    vs.injectVoucherState(n, voucherState);

                    for(ContentNode template : children) {
                        // Each copy is parsed from the template's JSON, so applyIteratorChild
                        // changes the copy rather than the template.
                        final String json = template.getNodeJson();
                        final JSONObject jo = new JSONObject(json);
                        final ContentNode childCopy = NodeJsonParser.parseNode(jo);
                        vs.resolveVoucherScripts(childCopy);
                        final ContentNode appliedChild = applyIteratorChild(iteratorParent, childCopy, startIndex);

                        // The copy's stored JSON is reset to the template's.
                        appliedChild.setNodeJson(template.getNodeJson());
                        iteratedNodes.add(appliedChild);

                        // startIndex keeps counting across vouchers, so every copy in the result
                        // gets a distinct index and sort order.
                        startIndex++;
                    }

                } catch (final Exception ex) {
                    timber.log.Timber.e("GetNodeFromJson has thrown an exception");
                    ex.printStackTrace();
                    // Any failure discards the copies already built and returns null rather than a
                    // partial list.
                    return null;
                }

                iCount++;
            }
        }

        return iteratedNodes;
    }
}
