package net.synoto.android.javascript.interfaces;

/**
 * Asks the user to confirm and returns the answer; bound as confirm.
 */
public interface JsConfirmInterface {

    /**
     * True means the user confirmed; the script receives the answer as the return value.
     */
    boolean confirm(String message);

}
