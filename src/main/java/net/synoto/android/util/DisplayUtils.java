/*
 * Device and display helpers. The main one is getSupportedFeatures, which builds the list of
 * capability tokens the app reports. That list mixes fixed tokens with checks for camera, NFC,
 * Bluetooth, Play services and root, and ends with a JSON fragment naming the installer. The other
 * methods parse colour strings, read the screen width and read or set window brightness.
 * isEmulator is shared, so an emulator never reports root and skips the Bluetooth check.
 */
package net.synoto.android.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.PermissionsHolder;

public class DisplayUtils {
    /**
     * Four separate checks, combined in isRooted: build tags, known su paths, an installed
     * su-manager package, and su in common binary directories.
     */
    static class RootDetector {
        private boolean hasTestKeys() {
            String buildTags = android.os.Build.TAGS;
            return buildTags != null && buildTags.contains("test-keys");
        }

        private boolean hasSuBinary() {
            // The scan stops at the first path that exists.
            String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
            boolean found = false;

            for (String path : paths) {
                if (new File(path).exists()) {
                    found = true;
                    break;
                }
            }

            return found;
        }

        private boolean hasSuperSuPackage(Context c) {
            return this.isPackageInstalled("eu.chainfire.supersu", c);
        }

        private boolean hasSuCommand() {
            return hasBinaryInPaths("su");
        }

        private boolean hasBinaryInPaths(String binaryName) {
            // binaryName is appended to each directory, which is why every entry ends in "/".
            String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
            boolean found = false;

            for (String place : places) {
                if (new File(place + binaryName).exists()) {
                    found = true;
                    break;
                }
            }

            return found;
        }

        private boolean isPackageInstalled(String packageName, Context context) {
            PackageManager pm = context.getPackageManager();

            try {
                // The package exists exactly when this lookup does not throw.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        boolean isRooted(Context context) {
            if (isEmulator()) {
                return false;
            } else {
                // On a device that is not an emulator, any one of the four checks is enough to
                // return true.
                return (!this.hasTestKeys() && !this.hasSuBinary() && !this.hasSuperSuPackage(context) && !this.hasSuCommand()) ? false : true;
            }
        }
    }

    private static boolean isEmulator() {
        // Only Build.MODEL is checked: a "sdk" prefix, exactly "google_sdk", or the text
        // "Emulator" or "Android SDK".
        return Build.MODEL.startsWith("sdk") || "google_sdk".equals(Build.MODEL) || (Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK"));
    }

    /**
     * Color.parseColor, with a short hex colour such as "#FFF" or "#8FFF" read with each digit
     * doubled, as "#FFFFFF" or "#88FFFFFF".
     */
    public static int parseColor(String colour) {
        // A "#" is not a hex digit, so it is kept as is. Six- and eight-digit colours do not match
        // the pattern and are passed through unchanged. A bad string throws from Color.parseColor.
        return Color.parseColor(colour.matches("#\\p{XDigit}{3,4}") ? colour.replaceAll("(\\p{XDigit})", "$1$1") : colour);
    }

    public static int getScreenWidth(Activity context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The Activity version fills the metrics from the window's default display. The Context
        // version reads the resources' display metrics instead.
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
        // By the platform's rules, a value from 0 to 1 sets this window's brightness and a
        // negative value follows the system setting. setBrightness calls this method.
        layout.screenBrightness = brightness;
        activity.getWindow().setAttributes(layout);
    }

    public static float getScreenBrightness(Activity activity) {
        // This is only the window override. It returns a negative value when the window follows
        // the system setting.
        return activity.getWindow().getAttributes().screenBrightness;
    }

    private static String getInstallerPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String store = packageManager.getInstallerPackageName(packageName);
        // A null or empty installer name is reported as "sideLoaded".
        return (store == null || store.isEmpty()) ? "sideLoaded" : store;
    }

    public static boolean isNfcEnabled() {
        NfcManager manager = (NfcManager) AppContextHolder.getContext().getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        // A device without an NFC adapter counts as disabled.
        if (adapter != null) {
            return adapter.isEnabled();
        } else {
            return false;
        }
    }

    public static ArrayList<String> getSupportedFeatures() {
        ArrayList<String> supportedFeatures = new ArrayList<>();

        // The first seven tokens are always added, in this order. The conditional tokens follow.
        supportedFeatures.add("braintree-3ds");
        supportedFeatures.add("firebase");
        supportedFeatures.add("vzero");
        supportedFeatures.add("paywithgoogle");
        supportedFeatures.add("inlinevouchers");
        supportedFeatures.add("bucketpopulation");
        supportedFeatures.add("native-android");

        if (AppContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            supportedFeatures.add("camera-rear");
            // "card.io" is tied to the rear camera, so both tokens appear together or not at all.
            supportedFeatures.add("card.io");
        }

        if (AppContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            supportedFeatures.add("camera-front");
        }

        if (AppContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            supportedFeatures.add("nfc");
        }

        // The adapter is read only on a device that is not an emulator and holds the Bluetooth
        // permission. A null adapter adds neither Bluetooth token.
        if (!DisplayUtils.isEmulator() && PermissionsHolder.getInstance().hasPermission(Manifest.permission.BLUETOOTH)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter != null) {
                if (adapter.isEnabled()) {
                    supportedFeatures.add("bluetooth-enabled");
                } else {
                    supportedFeatures.add("bluetooth-disabled");
                }
            }
        }

        com.google.android.gms.common.GoogleApiAvailability availability = com.google.android.gms.common.GoogleApiAvailability.getInstance();

        // Only a SUCCESS result counts. Any other availability code leaves the token out.
        if (availability.isGooglePlayServicesAvailable(AppContextHolder.getContext()) == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            supportedFeatures.add("location-services");
        }

        RootDetector rootDetector = new RootDetector();
        if (rootDetector.isRooted(AppContextHolder.getContext())) {
            supportedFeatures.add("rooted");
        }

        // Report which package installed the app
        String installerEntry = "{\"installerpackagename\": \"" + getInstallerPackage(AppContextHolder.getContext()) + "\"}";
        // Unlike the plain tokens, this last entry is a JSON object as text. Example:
        // {"installerpackagename": "sideLoaded"}.
        supportedFeatures.add(installerEntry);

        return supportedFeatures;
    }

    /** Screen width in pixels, for callers that hold a Context rather than an Activity. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void setBrightness(Activity activity, float brightness) {
        setScreenBrightness(activity, brightness);
    }
}
