package net.synoto.android.render.image;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;

import com.bumptech.glide.RequestBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;

import net.synoto.android.comms.ConnectivityChecker;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.lothianbuses.R;

// A very short-lived service for prefetching images
public class PrefetchImageService extends Service {
    private int prefetchWidth = 0;
    private ArrayList<String> prefetchUrls = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timber.log.Timber.d("Service stopped.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Get our Intent Extras bundle
        if (intent != null) {
            Bundle extras = intent.getExtras();

            // extract width and urls from bundle
            if (extras != null) {
                // Falls back to 1080 px when the sender put no width in the extras.
                prefetchWidth = extras.getInt("prefetch_width", 1080);
                // Replaces the list wholesale, so a bundle without this key leaves it null and the
                // loop below throws, which the catch only logs.
                prefetchUrls = extras.getStringArrayList("prefetch_url_list");
            }

            // Only iterate over the prefetch list when the network is available
            if (ConnectivityChecker.isNetworkConnected()) {
                try {
                    // Each request is started and not awaited; the service does not track
                    // completion, so results arrive after stopSelf.
                    for (String url : prefetchUrls) {
                        // build the url for the prefetch op
                        String prefetchUri = System.getProperty("synoto.crop.base", getString(R.string.crop_base_url))
                                + "cropthumb?u=" + URLEncoder.encode(url, "utf-8")
                                + "&w=" + this.prefetchWidth
                                + "&enp=true";

                        // prefetch the image through Glide
                        RequestBuilder<java.io.File> requestBuilder = com.bumptech.glide.Glide.with(AppContextHolder.getContext()).downloadOnly();
                        requestBuilder.load(prefetchUri);
                        requestBuilder.into(new NinePatchCacheTarget(url));
                    }
                } catch (Exception ex) {
                    // One bad URL aborts the rest of the list, since the try wraps the whole loop
                    // rather than each item.
                    timber.log.Timber.e("Exception in Url encoding: %s", ex.getLocalizedMessage());
                }
            }
        } else {
            timber.log.Timber.wtf("Intent is null for some reason.");
        }

        // the prefetch requests run in the background, so the service can stop now
        stopSelf();
        // Sticky restart may redeliver a null intent, which the null branch above only logs.
        return Service.START_STICKY;
    }
}
