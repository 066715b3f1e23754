package net.synoto.android.javascript.interfaces;

/**
 * The script object {getNumber: function(){...}} read back as "result" from the engine.
 */
public interface JsEngineNumberInterface {

    /**
     * Script numbers arrive as double, so a whole value comes back as, for example, 3.0.
     */
    double getNumber();

}
