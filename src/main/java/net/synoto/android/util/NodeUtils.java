package net.synoto.android.util;

import android.widget.Toast;

import java.util.ArrayList;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.model.ContentNode;

public class NodeUtils {
    /**
     * Filter a collection so that we can only include nodes with a particular parent id
     */
    public static ArrayList<ContentNode> filterByParentId(String parentId, ArrayList<ContentNode> source) {
        // Parent id match ignores case. A new list is returned, the source is left unchanged, and no
        // match gives an empty list.
        ArrayList<ContentNode> nodes = new ArrayList<>();

        for (ContentNode node : source) {
            if (node.getParentId().equalsIgnoreCase(parentId)) {
                nodes.add(node);
            }
        }

        return nodes;
    }

    /**
     * Find the default node in a collection
     */
    public static ContentNode findDefaultNode(ArrayList<ContentNode> source) {
        // Preference order: the first node with an empty parent id, then the first node. If there are
        // none, a new ContentNode is returned, never null.
        for (ContentNode node : source) {
            if (node.getParentId().isEmpty()) {
                return node;
            }
        }

        // if there was no default node, then take the first one
        if (!source.isEmpty()) {
            return source.get(0);
        }

        String unexpectedError = "Something terrible has gone wrong. There are no nodes.";
        timber.log.Timber.e(unexpectedError);
        Toast.makeText(AppContextHolder.getContext(), DataCacheHolder.getInstance().getString("ErrorOccurred"), Toast.LENGTH_LONG).show();
        return new ContentNode();
    }

    /**
     * Check if a ContentNode has a particular tag
     */
    public static boolean hasTag(ContentNode node, String tagToFind) {
        for (String alias : node.getAliases()) {

            // Alias match ignores case. A node with no aliases gives false.
            if (alias.equalsIgnoreCase(tagToFind)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the source collection has a ContentNode with the same identifier.
     */
    public static boolean containsSameKey(ContentNode newTile, ArrayList<ContentNode> source) {
        for (ContentNode node : source) {
            // Ids are compared ignoring case, so "abc" and "ABC" count as the same key.
            if (node.getNodeId().equalsIgnoreCase(newTile.getNodeId()))
                return true;
        }

        return false;
    }

    /** The root node: the first with an empty parent id, otherwise the first node, as findDefaultNode. */
    public static ContentNode getRootNode(ArrayList<ContentNode> source) {
        return findDefaultNode(source);
    }

    public static boolean isNodeListed(ContentNode node, ArrayList<ContentNode> source) {
        return containsSameKey(node, source);
    }
}
