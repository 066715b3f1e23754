package net.synoto.android.utility.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.DataCacheHolder;

/**
 * Runtime permission checks against the application context, and the location permission
 * rationale that a screen shows when it is opened with "show_permission_rationale".
 */
public class PermissionChecker {

    private static final int LOCATION_PERMISSION_REQUEST = 4724;

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(AppContextHolder.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    /**
     * Explains why the app asks for the location; OK then asks for it.
     */
    public void showPermissionRationale(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(DataCacheHolder.getInstance().getString("Information"))
                .setMessage(DataCacheHolder.getInstance().getString("LocationPermissionRationale"))
                .setPositiveButton(DataCacheHolder.getInstance().getString("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
                    }
                })
                .show();
    }
}
