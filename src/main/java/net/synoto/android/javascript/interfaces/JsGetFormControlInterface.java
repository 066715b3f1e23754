package net.synoto.android.javascript.interfaces;

/**
 * Reads a form control's value; bound as getFormControlValue.
 */
public interface JsGetFormControlInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    String getFormControlValue(String formControlName);

}
