package net.synoto.android;

import android.app.Application;

import com.datatheorem.android.trustkit.TrustKit;

import net.synoto.android.bridge.ScriptBridge;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.LocationHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.DeviceIdReporter;
import net.synoto.android.util.DeviceIdentifier;
import net.synoto.lothianbuses.R;

/**
 * The application. Sets up, in order, what every screen and request relies on: the context holder,
 * the server base URL, the node cache, the device id and its registered key, node styles and the
 * script engine's bindings.
 */
public class CoreApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: later steps, such as DefaultAppConfig's settings, read the context from
        // this holder.
        AppContextHolder.init(this);
        // Follows the activities from the start, so it knows when the app is in the foreground.
        LocationHolder.getLifecycleListener();

        // A setting, not a fixed address: system property synoto.api.base, else the api_base_url resource.
        AppData.setApiBaseUrl(System.getProperty("synoto.api.base", getString(R.string.api_base_url)));
        // https hosts keep pinned TLS (ApiClientFactory), configured by the app's network security config.
        if (AppData.getApiBaseUrl().startsWith("https:")) {
            TrustKit.initializeWithNetworkSecurityConfiguration(this);
        }

        // Written only on the first launch; later launches keep the original time.
        if (!StorageHolder.getInstance().contains("app_first_launch_timestamp")) {
            StorageHolder.getInstance().putLong("app_first_launch_timestamp", System.currentTimeMillis());
        }

        // Opens the encrypted node cache (creating the device key pair when missing).
        ModelHolder.getInstance();
        // Device id, a fresh key pair and its registration with the server (SetPublicKey).
        DeviceIdentifier.initDeviceId();
        // The advertising and AppsFlyer ids go to the server (StoreDeviceIDFA).
        DeviceIdReporter.sendDeviceIds();

        if (ConfigFactory.createConfig().useNodeStyles()) {
            // blockingAwait holds the main thread until the styles are loaded. A loading error is
            // rethrown here and stops application start.
            StyleCacheHolder.getInstance().loadStyles().blockingAwait();
        }

        ScriptBridge scriptBridge = new ScriptBridge();
        scriptBridge.registerBindings();
        scriptBridge.loadUtilities();
    }
}
