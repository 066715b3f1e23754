package net.synoto.android;

import android.provider.Settings;

import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * The app's CoreApplication on the phone Robolectric emulates: before the app starts, the device gets
 * what every phone has and Robolectric lacks, an ANDROID_ID and the "AndroidKeyStore" provider.
 */
public class DeviceApplication extends CoreApplication {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7c3b9d2e64");
        AndroidKeyStoreStandIn.install();
        super.onCreate();
    }
}
