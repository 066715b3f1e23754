/*
 * Sends the device's advertising ID and the AppsFlyer device ID to the server in one POST.
 * fetchAdvertisingId runs on the RxJava io scheduler, and the result is handled on the Android
 * main thread. There, initAppsFlyer starts tracking and returns the AppsFlyer UID, and
 * ServerClient posts both IDs. Both response callbacks are empty, so the outcome is never acted
 * on.
 */
package net.synoto.android.util;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.comms.ResponseCallback;
import net.synoto.android.comms.ServerClient;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.storage.AppData;

public class DeviceIdReporter {

    /**
     * Any exception while reading the advertising ID is logged and replaced by "". So e.onSuccess receives
     * a value in every case.
     */
    private static Single<String> fetchAdvertisingId() {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> e) {
                String advertisingId;

                try {
                    advertisingId = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(AppContextHolder.getContext()).getId();
                } catch (Exception e1) {
                    advertisingId = "";
                    timber.log.Timber.e("Failed to get Android Advertising ID with exception: %s", e1.getLocalizedMessage());
                }

                e.onSuccess(advertisingId);
            }
        });
    }

    private static String initAppsFlyer() {
        // AppsFlyer is started here, inside the success path, so tracking begins only after the
        // advertising ID lookup has finished. The dev key comes from the config that ConfigFactory
        // creates.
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
        // The UID is read only after tracking has been started and the listener registered.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(AppContextHolder.getContext());
    }

    public static void sendDeviceIds() {
        // Both methods are empty, so a server success or error leaves no trace.
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(String payload) {
            }

            @Override
            public void onError(String errorMessage) {
            }
        };

        // The advertising ID lookup blocks, so it runs on the io scheduler. The observer runs on
        // the main thread.
        fetchAdvertisingId()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableSingleObserver<String>() {
                    @Override
                    public void onSuccess(String advertisingId) {
                        String appsFlyerUID = initAppsFlyer();
                        ServerClient sclient = new ServerClient();
                        HashMap<String, String> postParams = new HashMap<>();
                        // An ID that could not be read is still sent, as "".
                        postParams.put("IDFA", advertisingId);
                        postParams.put("AppsFlyerDeviceID", appsFlyerUID);
                        sclient.sendRequest(AppData.getApiBaseUrl() + "Synoto/ClientSupport/StoreDeviceIDFA",
                                responseCallback, postParams);
                        // The observer disposes itself after either result, ending the
                        // subscription.
                        this.dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        this.dispose();
                    }
                });
    }
}
