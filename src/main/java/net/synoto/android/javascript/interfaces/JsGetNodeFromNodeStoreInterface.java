package net.synoto.android.javascript.interfaces;

/**
 * Reads a stored node as JSON; bound as getNodeFromNodeStore.
 */
public interface JsGetNodeFromNodeStoreInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    String getNodeFromNodeStore(String nodeId);

}
