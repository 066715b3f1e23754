/*
 * Wraps bitmaps in Drawables backed by the application's resources, reached through one lazily
 * created shared instance. createDrawable picks a nine-patch drawable when the bitmap carries a
 * valid nine-patch chunk and a plain bitmap drawable otherwise. createNinePatchDrawable takes the
 * chunk from the caller.
 */
package net.synoto.android.image;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import net.synoto.android.locator.AppContextHolder;

public class DrawableFactory {
	
	private static DrawableFactory instance;
	
	/**
	 * Checks once without the lock and again inside it, so only one instance is created even on
	 * concurrent first calls.
	 */
	public static DrawableFactory getInstance() {
		if (instance == null) {
			synchronized (DrawableFactory.class) {
				if (instance == null) {
					instance = new DrawableFactory();
				}
			}
		}
		return instance;
	}
	
	public Drawable createDrawable(Bitmap bitmap) {
		// A null bitmap is logged and gives a null Drawable, so callers must handle null.
		if (bitmap == null) {
			timber.log.Timber.e("Null bitmap");
			return null;
		}
		byte[] chunk = bitmap.getNinePatchChunk();
		// Only a chunk with a valid nine-patch layout selects NinePatchDrawable.
		if (NinePatch.isNinePatchChunk(chunk)) {
			timber.log.Timber.d("Detected Ninepatch in image");
			// Padding is an empty Rect and no source name is given.
			return new NinePatchDrawable(AppContextHolder.getContext().getResources(), bitmap, chunk, new Rect(), null);
		} else {
			return new BitmapDrawable(AppContextHolder.getContext().getResources(), bitmap);
		}
	}
	
	public Drawable createNinePatchDrawable(Bitmap bitmap, byte[] chunk) {
		// The chunk is used as given, with no validity check.
		return new NinePatchDrawable(AppContextHolder.getContext().getResources(), bitmap, chunk, new Rect(), null);
	}

}
