package net.synoto.android.javascript.interfaces;

/**
 * Reads a tag value of a given node; bound as getTagValueForNode.
 */
public interface JsGetTagForNodeInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    String getTagValueForNode(String nodeId, String key);

}
