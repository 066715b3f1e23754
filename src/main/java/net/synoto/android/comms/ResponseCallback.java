/*
 * Callback receiving either a request's raw response text or its error message.
 */
package net.synoto.android.comms;

public interface ResponseCallback {
    void onSuccess(String responseData);
    void onError(String errorMessage);
}
