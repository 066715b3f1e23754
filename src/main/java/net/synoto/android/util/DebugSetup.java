package net.synoto.android.util;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import e.b.m;
import e.b.n;
import e.b.p;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.comms.ResponseCallback;
import net.synoto.android.comms.ServerClient;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.storage.AppData;

public class DebugSetup {

    /**
     * Any exception while reading the advertising ID is logged and replaced by "". So e.a receives
     * a value in every case.
     */
    private static m<String> fetchAdvertisingId() {
        return m.b(new p<String>() {
            @Override
            public void a(n<String> e) {
                String advertisingId;

                try {
                    advertisingId = com.google.android.gms.ads.b0.a_2.a(AppContextHolder.getContext()).a();
                } catch (Exception e1) {
                    advertisingId = "";
                    timber.log.Timber.e("Failed to get Android Advertising ID with exception: %s", e1.getLocalizedMessage());
                }

                e.a(advertisingId);
            }
        });
    }

    /**
     * Starts AppsFlyer tracking with the configured dev key and registers a listener that ignores
     * every callback. Returns this device's AppsFlyer UID.
     */
    private static String initAppsFlyer() {
        AppsFlyerLib.getInstance().startTracking(AppContextHolder.getApplication(), ConfigFactory.createConfig().getAppsFlyerDevKey());
        AppsFlyerLib.getInstance().registerConversionListener(AppContextHolder.getContext(),
                new AppsFlyerConversionListener() {
                    @Override
                    public void onAppOpenAttribution(Map<String, String> map) {
                    }

                    @Override
                    public void onAttributionFailure(String s) {
                    }

                    @Override
                    public void onConversionDataFail(String s) {
                    }

                    @Override
                    public void onConversionDataSuccess(Map<String, Object> map) {
                    }
                });
        return AppsFlyerLib.getInstance().getAppsFlyerUID(AppContextHolder.getContext());
    }

    /**
     * Posts the advertising ID and the AppsFlyer UID to StoreDeviceIDFA. The callback ignores both
     * success and error.
     */
    public static void sendDeviceIds() {
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(String payload) {
            }

            @Override
            public void onError(String errorMessage) {
            }
        };

        fetchAdvertisingId()
                .e(e.b.y.a_2.b())
                .c(e.b.r.c.a_2.a())
                .a(new e.b.w.c_2<String>() {
                    @Override
                    public void a(String advertisingId) {
                        // AppsFlyer starts only once the advertising ID result arrives. If the
                        // fetch fails, onError runs, and neither tracking nor the request happens.
                        String appsFlyerUID = initAppsFlyer();
                        ServerClient sclient = new ServerClient();
                        HashMap<String, String> postParams = new HashMap<>();
                        // These key names are what the endpoint receives. An empty advertising ID
                        // is still sent.
                        postParams.put("IDFA", advertisingId);
                        postParams.put("AppsFlyerDeviceID", appsFlyerUID);
                        sclient.sendRequest(AppData.getApiBaseUrl() + "Synoto/ClientSupport/StoreDeviceIDFA",
                                responseCallback, postParams);
                        // Released after the single value. No further values are expected.
                        this.dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Released on error too. Nothing is retried.
                        this.dispose();
                    }
                });
    }
}
