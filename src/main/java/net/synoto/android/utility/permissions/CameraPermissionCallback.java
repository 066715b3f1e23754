package net.synoto.android.utility.permissions;

/**
 * Answer to a camera permission request: granted, or refused; showRequest is true when the
 * request may still be shown again (the user did not refuse for good).
 */
public interface CameraPermissionCallback {

    void onPermissionResult(boolean granted, boolean showRequest);

}
