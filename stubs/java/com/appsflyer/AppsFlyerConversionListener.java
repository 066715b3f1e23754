// Stand-in for AppsFlyer's AppsFlyerConversionListener (af-android-sdk 5.x, not served here).
// The stand-in AppsFlyerLib never calls it.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
