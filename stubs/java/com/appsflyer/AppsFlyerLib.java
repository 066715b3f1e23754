// Stand-in for AppsFlyer's attribution SDK (com.appsflyer:af-android-sdk, not served here), 5.x API
// as DeviceIdReporter calls it. Tracks nothing and reports no attribution; the UID is made once per run.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Random;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String uid;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application, String devKey) {
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
    }

    public synchronized String getAppsFlyerUID(Context context) {
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (new Random().nextLong() & Long.MAX_VALUE);
        }
        return uid;
    }
}
