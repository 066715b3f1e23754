/*
 * Sorts content-node lists in place with Collections.sort and returns the same list, so callers
 * may use either the argument or the result. sortByOrder and sortByDate put nodes in ascending
 * order of order value or end date, and sortByZIndex simply delegates to sortByOrder.
 */
package net.synoto.android.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.synoto.android.model.ContentNode;

public class NodeSorter {

    public static ArrayList<ContentNode> sortByOrder(ArrayList<ContentNode> nds) {
        // Ascending by order value, e.g. orders 3, 1, 2 become 1, 2, 3. Collections.sort is
        // stable, so nodes with equal order keep their existing relative positions, which
        // expandGroupNodes in RenderActivity relies on.
        Collections.sort(nds, new Comparator<ContentNode>() {
            @Override
            public int compare(ContentNode nd, ContentNode nd1) {
                if (nd1.getOrder() < nd.getOrder())
                    return 1;
                if (nd1.getOrder() > nd.getOrder())
                    return -1;
                else
                    return 0;
            }
        });
        return nds;
    }

    /**
     * Sorts by ascending end date; ord is unused. Null dates throw NullPointerException.
     */
    public static ArrayList<ContentNode> sortByDate(ArrayList<ContentNode> nds, int ord) {
        // Same ascending comparison as sortByOrder but on end dates; equal dates compare as 0 and
        // keep their input order.
        Collections.sort(nds, new Comparator<ContentNode>() {
            @Override
            public int compare(ContentNode nd, ContentNode nd1) {
                if (nd1.getEndDate().before(nd.getEndDate()))
                    return 1;
                if (nd1.getEndDate().after(nd.getEndDate()))
                    return -1;
                else
                    return 0;
            }
        });
        return nds;
    }

    public static ArrayList<ContentNode> sortByZIndex(ArrayList<ContentNode> nds) {
        return sortByOrder(nds);
    }
}
