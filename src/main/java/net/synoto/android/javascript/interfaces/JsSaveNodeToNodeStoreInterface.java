package net.synoto.android.javascript.interfaces;

/**
 * Stores a node given as JSON; bound as saveNodeToNodeStore.
 */
public interface JsSaveNodeToNodeStoreInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    boolean saveNodeToNodeStore(String json);

}
