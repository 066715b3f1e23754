package net.synoto.android.render.image;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;

import net.synoto.android.locator.ImageCacheHolder;
import net.synoto.android.util.AppUtils;

/**
 * Target used only by prefetch: it caches the ninepatch chunk and displays nothing.
 */
class NinePatchCacheTarget extends c.c.a.p.j.c_2<Bitmap> {
    private String cacheKey;

    NinePatchCacheTarget(String url) {
        // Integer.MIN_VALUE for both sides asks for no target-size constraint.
        super(Integer.MIN_VALUE, Integer.MIN_VALUE);
        cacheKey = AppUtils.md5Hex(url) + ".png";
    }

    @Override
    public void f(Drawable placeholder) {

    }

    @Override
    public void b(Bitmap bitmap, c.c.a.p.k.b_2<? super Bitmap> transition) {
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
