/*
 * Sends form-encoded POST requests through the shared Volley request queue and hands the raw
 * response text or the error message to a ResponseCallback. Each request builds its form fields
 * lazily in getParams, from the device, stored preferences, the basket and one-shot AppData
 * values, and its headers in getHeaders, from the user agent, location, auth and diagnostics. A
 * pending postback start date and web payment result are taken out of AppData under a lock on
 * AppData.class when the body is built and put back by the error listener, so each value goes out
 * with one request and is not lost when that request fails.
 */
package net.synoto.android.comms;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.synoto.android.json.NodeStyleJsonStore;
import net.synoto.android.locator.ApiClientFactory;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.LocationTrackerHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.NodeTree;
import net.synoto.android.models.DynamicBasketEntryList;
import net.synoto.android.models.WebPaymentResult;
import net.synoto.android.util.DeviceIdentifier;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.storage.AppData;

public class ServerClient {

    /**
     * Context used for package information and toasts.
     */
    private Context context;

    /**
     * User agent string sent to the server
     */

    private String userAgent = "";

    /**
     * Uses the held application context, so a client can be created anywhere without passing a
     * context.
     */
    public ServerClient() {
        this(AppContextHolder.getContext());
    }

    /**
     * Creates a new instance with the given context.
     *
     * @param context context used for package information and toasts
     */
    private ServerClient(Context context) {
        // Builds the user agent: version code 57 on model X running release 13 gives "Core/57
        // (Android; X; Android 13; <package>)". If the package lookup fails, the error is logged
        // and userAgent stays empty, and the empty string is what gets sent.
        try {
            this.context = context;
            final String packageName = context.getPackageName();
            PackageInfo pkg = this.context.getPackageManager().getPackageInfo(packageName, 0);
            final String osVersion = "Android " + Build.VERSION.RELEASE;
            final String deviceName = Build.MODEL;
            userAgent = "Core/" + pkg.versionCode + " (Android; " +deviceName  +"; "+ osVersion+"; "+packageName +")";
        } catch (Exception e) {
            timber.log.Timber.e("Failed to get package information data: %s", e.getLocalizedMessage());
        }
    }


    /**
     * Encodes key-value pairs as URL-encoded form data.
     *
     * @param params Parameters expressed as key-value pairs
     * @return encoded pairs joined with '&'
     */
    private String encodeParams(final Map<String, String> params) {
        String encodedParams = "";

        // Keys and values go through the one-argument URLEncoder.encode, which uses the platform
        // default charset and turns spaces into '+': {"a": "x y", "b": "1&2"} gives
        // "a=x+y&b=1%262", in the map's iteration order.
        for (final Map.Entry<String, String> param : params.entrySet()) {
            final String encodedParam =
                    String.format("%s=%s",
                            URLEncoder.encode(param.getKey()),
                            URLEncoder.encode(param.getValue()));
            encodedParams += encodedParam + "&";
        }

        // Drops the trailing '&' left by the loop; this needs at least one entry, because with
        // none the end index would be -1 and substring throws.
        return encodedParams.substring(0, encodedParams.length() - 1);
    }

    /**
     * Sends a POST carrying only the standard fields, with no extra control values.
     */
    public void request(final String requestUrl, final ResponseCallback requestCallback) {

        sendRequest(requestUrl, requestCallback, null);

    }

    /**
     * Queues one POST to requestUrl; success passes the raw body to onSuccess, and failure shows a
     * toast and passes the Volley error message to onError. extraControlVals may be null or empty.
     */
    public void sendRequest(final String requestUrl, final ResponseCallback requestCallback, final Map<String, String> extraControlVals) {
        // The start date and payment result this request took to send; a failed request gives them back
        final String[] sentStartDate = {""};
        // One-element arrays let the anonymous listeners and the request, which can only capture
        // effectively final locals, share and update these values across the attempts of this one
        // request.
        final WebPaymentResult[] sentResult = new WebPaymentResult[1];

        final Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String rawResponse) {
                requestCallback.onSuccess(rawResponse);
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // The toast text comes from the cached "CannotReachServer" string and is shown for
                // every error, including HTTP error responses.
                String cannotReachServer = DataCacheHolder.getInstance().getString("CannotReachServer");
                Toast.makeText(ServerClient.this.context,  cannotReachServer, Toast.LENGTH_LONG).show();
                // Under the same lock that getParams uses, the taken start date and payment result
                // are put back only if AppData holds none, so a value saved in the meantime is not
                // overwritten.
                synchronized (AppData.class) {
                    if (!sentStartDate[0].isEmpty() && AppData.getPostbackStartDate().isEmpty()) AppData.setPostbackStartDate(sentStartDate[0]);
                    if (sentResult[0] != null && AppData.getPaymentResult() == null) AppData.setPaymentResult(sentResult[0]);
                }
                requestCallback.onError(error.getMessage());
            }

        };

        timber.log.Timber.d("Creating HTTP request using %s", requestUrl);

        final Request<String> request = new StringRequest(
                Request.Method.POST,
                requestUrl,
                successListener,
                errorListener
        ) {
            @Override
            protected Map<String, String> getParams() {

                final Map<String, String> params = new HashMap<>();
                // Client time in whole seconds: 1700000000999 ms becomes 1700000000.
                params.put("c3-clienttime", String.valueOf(System.currentTimeMillis() / 1000L));
                params.put("c3-deviceid", DeviceIdentifier.getDeviceId());

                String timestamp = StorageHolder.getInstance().getString("SecurityTimeStamp");
                // The key timestamp field is sent only when a timestamp has been stored.
                if(!timestamp.isEmpty())
                    params.put("c3-keytimestamp", Uri.encode(StorageHolder.getInstance().getString("SecurityTimeStamp")));

                // Extras are added after the device fields, so an extra with the same key replaces
                // one of them, while fields put later (control values, basket, postback data)
                // replace the extras.
                if (extraControlVals != null && !extraControlVals.isEmpty()) {
                    params.putAll(extraControlVals);
                }

                // The loop walks a copy, so the putPreference calls inside it do not change the
                // map being iterated.
                final HashMap<String, String> controlVals = new HashMap<String, String>(AppData.getPreferences());

                if (!controlVals.isEmpty()) {

                    for (Map.Entry<String, String> entry : controlVals.entrySet()) {

                        if (entry.getValue().contains("&")) {
                            //strip the & so it does not break the encoded control values

                            String replacedValue = entry.getValue().replace("&", "and");
                            // The cleaned value is written back to stored preferences, so "Fish &
                            // Chips" stays "Fish and Chips" for later requests too.
                            AppData.putPreference(entry.getKey(), replacedValue);
                        }
                    }


                    // Stored preferences are read again here, so the cleaned values are the ones
                    // encoded into the single c3-controlvals field.
                    params.put("c3-controlvals", encodeParams(AppData.getPreferences()));
                }

                // The configuration chooses one basket format: a JSON-serialized dynamic basket,
                // or one XML field per bucket tree.
                if (ConfigFactory.createConfig().useDynamicBasket()) {

                    DynamicBasketEntryList basket = AppData.getBasketList();

                    if (!basket.getAll().isEmpty()) {

                        //we have a dynamic basket

                        final NodeStyleJsonStore serializer = new NodeStyleJsonStore();
                        String basketJson = serializer.serializeBasket(basket);

                        params.put("dynamic-basket", basketJson);
                    }

                } else {
                    //old style basket
                    final ArrayList<NodeTree> basket = AppData.getBuckets();

                    if (!basket.isEmpty()) {
                        //we have a basket serialize trees
                        String bucketIds = "";
                        // For trees with IDs 3 and 7 this sends c3-bucket-3 and c3-bucket-7
                        // holding each tree's XML, and c3-bucketids "3,7" once the trailing comma
                        // is cut.
                        for (NodeTree tree : basket) {
                            bucketIds += tree.getId() + ",";

                            final String basketData = tree.toXml();

                            params.put("c3-bucket-" + tree.getId(), basketData);
                        }
                        bucketIds = bucketIds.substring(0, bucketIds.length() - 1);
                        params.put("c3-bucketids", bucketIds);
                    }
                }

                synchronized (AppData.class) { // requests run on several threads: one takes each
                    // On a retry, sentStartDate already holds the value the first attempt took,
                    // because that attempt cleared AppData.
                    String savedDate = sentStartDate[0].isEmpty() ? AppData.getPostbackStartDate() : sentStartDate[0];

                    // The saved start date is taken by this request (each attempt sends it) and
                    // cleared, marking this request as a postback.
                    if (!savedDate.isEmpty()) {
                        params.put("startdt", savedDate);
                        params.put("isPostback", "1");
                        sentStartDate[0] = savedDate;
                        AppData.setPostbackStartDate("");
                    }

                    // The web payment result is taken by this request and cleared so the next request
                    // does not repeat it; a failed request gives it back.
                    WebPaymentResult webResult = sentResult[0] != null ? sentResult[0] : AppData.getPaymentResult();
                    // As with the start date, a retry reuses sentResult instead of reading the
                    // AppData slot that the first attempt cleared.
                    if (webResult != null) {
                        //we have a result to send

                        final NodeStyleJsonStore serializer = new NodeStyleJsonStore();
                        String resultJson = serializer.serializeWebPaymentResult(webResult);
                        params.put("webpay-result",resultJson);
                        sentResult[0] = webResult;
                        AppData.setPaymentResult(null);
                    }
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> headers = new HashMap<>();

                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("User-agent", userAgent);

                Location location = null;

                // Location headers are added only when a tracking session is active and location
                // sharing is enabled. The session location is preferred, the last known location
                // is the fallback, and with neither no coordinates are sent.
                if (LocationTrackerHolder.getInstance().hasActiveSession() && ConfigFactory.createConfig().isLocationSharingEnabled()) {
                    location = LocationTrackerHolder.getInstance().getSessionLocation();
                    if (null == location) {
                        location = LocationTrackerHolder.getInstance().getLastKnownLocation();
                    }
                }

                if (null != location) {
                    final double userLat = location.getLatitude();
                    final double userLong = location.getLongitude();
                    headers.put("c3-userlat", Double.toString(userLat));
                    headers.put("c3-userlong", Double.toString(userLong));
                }
                // The format header is "raw" when the URL contains "format=raw" and "flatjson"
                // otherwise.
                headers.put("format", requestUrl.contains("format=raw") ? "raw" : "flatjson");
                // Sends the hashed auth value that NodeJsonParser stored from the last user node
                // it parsed.
                headers.put("c3-userauth", StorageHolder.getInstance().getString("AuthHeader"));
                // Supported features are joined with ", ", so ["a", "b"] gives "a, b".
                headers.put("c3-capabilities", TextUtils.join(", ", DisplayUtils.getSupportedFeatures()));
                // Reports the node store count and the byte size of the last node list that was
                // parsed.
                headers.put("c3-diagnostics", "{\"nodestore\":\"count\":\"" + ModelHolder.getInstance().count() + "\",\"bytelength\":\"" + NodeJsonParser.getLastResponseSize() + "\"}");
                //now tell the server what language we want it in.
                headers.put("c3-language", Locale.getDefault().getDisplayLanguage());

                return headers;
            }
        };

        ApiClientFactory.getRequestQueue().add(request);
        // Allows a 30 s first timeout and one retry; with multiplier 1.0, DefaultRetryPolicy adds
        // the current timeout to itself, so the retry waits up to 60 s.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 1, 1.0F));

    }
}
