package net.synoto.android.util;

import android.os.Build;
import android.provider.Settings;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.crypto.KeyManager;

public class DeviceIdentifier {
    private static String deviceId = "";

    /**
     * Loaded lazily from storage under "DeviceID". If that key is absent, this stays "" and the
     * lookup is retried on the next call.
     */
    public static String getDeviceId() {
        if (DeviceIdentifier.deviceId.isEmpty()) {
            if (StorageHolder.getInstance().contains("DeviceID")) {
                DeviceIdentifier.deviceId = StorageHolder.getInstance().getString("DeviceID");
            }
        }

        return DeviceIdentifier.deviceId;
    }

    /**
     * Works only while no device id is kept (first start of an install). That run stores the id under
     * "DeviceID", renews the key and registers the new public key.
     */
    public static void initDeviceId() {
        Integer apiLevel = Build.VERSION.SDK_INT;
        String androidId = android.provider.Settings.Secure.getString(AppContextHolder.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        if (getDeviceId().isEmpty()) {
            // below API 27 the stored Android ID is reused when present
            if (apiLevel < Build.VERSION_CODES.O_MR1) {
                String myAndroidId = StorageHolder.getInstance().getString(Settings.Secure.ANDROID_ID);

                if (myAndroidId != null && !myAndroidId.isEmpty()) {
                    deviceId = myAndroidId;
                } else {
                    StorageHolder.getInstance().putString(Settings.Secure.ANDROID_ID, androidId);
                    deviceId = androidId;
                    }
            } else {
                deviceId = androidId;
            }

            StorageHolder.getInstance().putString("DeviceID", deviceId);
            // Runs after deviceId is set, and only on calls that found it empty.
            KeyManager keyManager = new KeyManager(AppContextHolder.getContext());
            keyManager.renewKey();
            KeyManager.registerPublicKey(keyManager, AppContextHolder.getContext());
        }
    }
}
