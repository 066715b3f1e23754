package net.synoto.android.javascript.interfaces;

/**
 * The script object {getData: function(){...}} read back as "result" from the engine.
 */
public interface JsEngineStringInterface {

    /**
     * Returns the string produced by the script's getData function.
     */
    String getData();

}
