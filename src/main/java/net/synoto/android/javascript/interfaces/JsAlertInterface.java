package net.synoto.android.javascript.interfaces;

/**
 * Shows an alert to the user; bound as sendAlert.
 */
public interface JsAlertInterface {

    /**
     * Returns nothing to the script; the message is shown as given.
     */
    void sendAlert(String message);

}
