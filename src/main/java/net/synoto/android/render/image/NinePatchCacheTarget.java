package net.synoto.android.render.image;

import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;

import java.io.File;

import net.synoto.android.locator.ImageCacheHolder;
import net.synoto.android.util.TicketUtils;

/**
 * Target used only by prefetch: it caches the ninepatch chunk and displays nothing. It takes the
 * downloaded file, as a bitmap that Glide decodes into a pooled one loses its chunk.
 */
class NinePatchCacheTarget extends com.bumptech.glide.request.target.CustomTarget<File> {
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
    public void onResourceReady(File file, com.bumptech.glide.request.transition.Transition<? super File> transition) {
        // fetch the ninepatch chunk and cache it (if not already existing)
        if (!ImageCacheHolder.getInstance().hasNinePatch(cacheKey)) {
            byte[] chunk;
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                chunk = BitmapFactory.decodeStream(in).getNinePatchChunk();
            } catch (java.io.IOException e) {
                return;
            }

            // If the chunk is valid cache it for future use
            if (NinePatch.isNinePatchChunk(chunk)) {
                timber.log.Timber.d("New NinePatch image from Glide so put into NinePatchCache");
                ImageCacheHolder.getInstance().saveNinePatchAsync(cacheKey, chunk);
            }
        }
    }
}
