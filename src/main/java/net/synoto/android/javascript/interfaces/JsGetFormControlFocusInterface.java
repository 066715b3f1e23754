package net.synoto.android.javascript.interfaces;

/**
 * Reads the value of the form control that has the focus; bound as getFormControlWithFocus,
 * the name scripts call.
 */
public interface JsGetFormControlFocusInterface {

    /**
     * The method name matches the name scripts call; rename both together or scripts break.
     */
    String getFormControlWithFocus();

}
