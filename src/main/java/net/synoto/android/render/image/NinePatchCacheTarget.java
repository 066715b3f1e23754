package net.synoto.android.render.image;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;

import net.synoto.android.locator.ImageCacheHolder;
import net.synoto.android.util.TicketUtils;

/**
 * Target used only by prefetch: it caches the ninepatch chunk and displays nothing.
 */
class NinePatchCacheTarget extends com.bumptech.glide.request.target.CustomTarget<Bitmap> {
    private String cacheKey;

    NinePatchCacheTarget(String url) {
        // Integer.MIN_VALUE for both sides asks for no target-size constraint.
        super(Integer.MIN_VALUE, Integer.MIN_VALUE);
        cacheKey = TicketUtils.md5Hex(url) + ".png";
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
        // fetch the ninepatch chunk and cache it (if not already existing)
        if (!ImageCacheHolder.getInstance().hasNinePatch(cacheKey)) {
            byte[] chunk = bitmap.getNinePatchChunk();

            // If the chunk is valid cache it for future use
            if (NinePatch.isNinePatchChunk(chunk)) {
                timber.log.Timber.d("New NinePatch image from Glide so put into NinePatchCache");
                ImageCacheHolder.getInstance().saveNinePatchAsync(cacheKey, chunk);
            }
        }
    }
}
