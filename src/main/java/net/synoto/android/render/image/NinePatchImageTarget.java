package net.synoto.android.render.image;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import net.synoto.android.image.DrawableFactory;
import net.synoto.android.locator.ImageCacheHolder;
import net.synoto.android.util.TicketUtils;

/**
 * Glide target that shows a bitmap on a view, reusing a cached ninepatch chunk when one exists for
 * the URL.
 */
public class NinePatchImageTarget extends com.bumptech.glide.request.target.CustomTarget<Bitmap> {
    private String cacheKey;
    private View view;

    public NinePatchImageTarget(View view, String url) {
        // Non-negative layout sizes are passed as the target size; MATCH_PARENT and WRAP_CONTENT
        // are negative, so they map to Integer.MIN_VALUE instead.
        super((view.getLayoutParams().width >= 0) ? view.getLayoutParams().width : Integer.MIN_VALUE,
                (view.getLayoutParams().height >= 0) ? view.getLayoutParams().height : Integer.MIN_VALUE);
        this.view = view;
        // Same key scheme as NinePatchCacheTarget, so prefetched chunks are found here; changing
        // either breaks the match.
        cacheKey = TicketUtils.md5Hex(url) + ".png";
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // do nothing until we have an actual image ready to display
    }

    @Override
    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
        // Remember: You can only set an image bitmap on the original view
        // from the UI thread! Will not work on another thread.

        // If it looks like we have this item in the local cache fetch it from there
        // rather than get it from Glide
        if (ImageCacheHolder.getInstance().hasNinePatch(cacheKey)) {
            timber.log.Timber.d("It's in the NinepatchCache so fetch it from there");

            // Reads the file on a background scheduler and delivers on the second scheduler,
            // because the view may only be touched on the UI thread.
            ImageCacheHolder.getInstance().loadNinePatch(cacheKey)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.observers.DisposableSingleObserver<byte[]>() {
                        @Override
                        public void onSuccess(byte[] chunk) {
                            timber.log.Timber.d("Load chunk from ninepatch cache successful");
                            // set the image on the view using the original bitmap and the ninepatch chunk
                            // from cache
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageDrawable(DrawableFactory.getInstance().createNinePatchDrawable(bitmap, chunk));
                            } else {
                                view.setBackground(DrawableFactory.getInstance().createNinePatchDrawable(bitmap, chunk));
                            }
                            // Each callback disposes itself after one result, since the load emits
                            // a single value.
                            dispose();
                        }

                        @Override
                        public void onError(Throwable t) {
                            // A failed cache read still shows the plain bitmap, so the view is
                            // never left empty.
                            timber.log.Timber.e("Error fetching ninepatch chunk from cache: %s", t.getLocalizedMessage());

                            // set the image on the view using the original bitmap
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageDrawable(DrawableFactory.getInstance().createDrawable(bitmap));
                            } else {
                                view.setBackground(DrawableFactory.getInstance().createDrawable(bitmap));
                            }
                            dispose();
                        }
                    });
        } else {
            // grab the ninepatch chunk from the original loaded image and cache it
            byte[] chunk = bitmap.getNinePatchChunk();
            // Bitmaps decoded without ninepatch data yield a null or invalid chunk, which is not
            // cached.
            if (NinePatch.isNinePatchChunk(chunk)) {
                timber.log.Timber.d("New NinePatch image from Glide so put into NinePatchCache");
                ImageCacheHolder.getInstance().saveNinePatchAsync(cacheKey, chunk);
            }

            // set the image on the view using the original bitmap
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(DrawableFactory.getInstance().createDrawable(bitmap));
            } else {
                view.setBackground(DrawableFactory.getInstance().createDrawable(bitmap));
            }
        }
    }
}
