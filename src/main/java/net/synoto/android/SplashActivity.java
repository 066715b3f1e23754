package net.synoto.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.comms.ConnectivityChecker;
import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

/**
 * The launcher. Asks the server for the home page; the reply, a root page, opens the root
 * BrowserActivity in a cleared task (NavigationEngine.processRootNode). Offline, the root page saved
 * by an earlier start (BrandContent) is opened from the node cache.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare progress bar, with no layout, is shown while the root request runs.
        setContentView(new ProgressBar(this));
        // An app link the app was opened with: the root BrowserActivity replays it once it is up.
        if (getIntent().getData() != null) {
            AppData.setAppLink(getIntent().getDataString());
        }

        // The offline path needs a saved root id and that node still in the cache. Otherwise the
        // server request below runs, even without a network.
        String rootId = StorageHolder.getInstance().getString("BrandContent");
        if (!ConnectivityChecker.isNetworkConnected() && !rootId.isEmpty() && ModelHolder.getInstance().getNode(rootId) != null) {
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("NodeID", rootId);
            intent.putExtra("RootActivity", true);
            startActivity(intent);
            // Finishing here keeps the splash out of the back stack behind the root page.
            finish();
            return;
        }

        // A part:// query is never a cached node id, so the request always goes to the server.
        Map<String, String> params = new HashMap<>();
        params.put("InitType", "Root");
        // A system property overrides the home_query resource.
        params.put("Query", System.getProperty("synoto.home", getString(R.string.home_query)));
        new NavigationEngine(this).dispatchRequest(null, params);
    }
}
