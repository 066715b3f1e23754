/*
 * Keeps ninepatch chunk bytes as one file per cache key in an app-private "ninepatch" directory,
 * so they can be reused after the app has been restarted. hasNinePatch checks whether a key's file
 * exists; loadNinePatch and storeNinePatch return Rx sources that do no I/O until they are
 * subscribed to and then read or write the whole file on the subscribing thread.
 * saveNinePatchAsync starts a store on a new thread without waiting for it, through the cache
 * instance that ImageCacheHolder returns.
 */
package net.synoto.android.render.image;

import android.content.Context;

import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ImageCacheHolder;

// Cache for storing ninepatch chunks of images rendered in the UI
public class NinePatchCache {
    /**
     * Used to locate the cache directory; the no-argument constructor takes the application
     * context from AppContextHolder.
     */
    private Context context = null;

    public NinePatchCache() {
        this(AppContextHolder.getContext());
    }

    public NinePatchCache(Context ctx) {
        context = ctx;
    }

    /**
     * The key is used as the file name as given, so keys must be valid file names; the directory
     * is looked up on each call, and a failed mkdirs is only logged, so later reads or writes fail
     * with an I/O error.
     */
    private File ninePatchFile(String cacheKey) {
        File cacheDir = context.getDir("ninepatch", Context.MODE_PRIVATE);
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                timber.log.Timber.e("Error creating directory %s", cacheDir);
            }
        }
        return new File(cacheDir, cacheKey);
    }

    public boolean hasNinePatch(String cacheKey) {
        return ninePatchFile(cacheKey).exists();
    }

    public Single<byte[]> loadNinePatch(String cacheKey) {
        return Single.create(
                new SingleOnSubscribe<byte[]>() {
                    // Kept as a field of the subscriber so that the finally block can reach the
                    // stream opened inside the try.
                    FileInputStream fs = null;

                    @Override
                    public void subscribe(SingleEmitter<byte[]> emitter) {
                        try {
                            File file = ninePatchFile(cacheKey);
                            // The buffer is sized from the file's current length; a missing file
                            // has length 0, and opening it then fails and is reported through
                            // onError.
                            byte[] bytes = new byte[(int) file.length()];

                            fs = new FileInputStream(file);
                            fs.read(bytes);
                            fs.close();

                            emitter.onSuccess(bytes);
                        } catch (Exception ex) {
                            emitter.onError(ex);
                        } finally {
                            try {
                                if (fs != null) {
                                    fs.close();
                                }
                            } catch (IOException ex2) {
                                // A close failure is also reported as an error, after the success
                                // or error already emitted.
                                emitter.onError(ex2);
                            }
                        }
                    }
                }
        );
    }

    public io.reactivex.Completable storeNinePatch(String cacheKey, byte[] bytes) {
        return io.reactivex.Completable.create(
                new CompletableOnSubscribe() {
                    // Held as a field for the same reason as in loadNinePatch: the finally block
                    // closes it when the write fails part way.
                    FileOutputStream fos = null;

                    @Override
                    public void subscribe(io.reactivex.CompletableEmitter emitter) {
                        try {
                            File file = ninePatchFile(cacheKey);
                            fos = new FileOutputStream(file);
                            fos.write(bytes);
                            fos.flush();
                            fos.close();
                            // Completion is signalled on success; a write failure removes the
                            // partial file and reaches the subscriber as an error.
                            emitter.onComplete();
                        } catch (Exception ex) {
                            timber.log.Timber.e("Failed to store ninepatch image");
                            // Deleting the file keeps hasNinePatch from reporting a key whose file
                            // holds a partial chunk.
                            ninePatchFile(cacheKey).delete();
                            emitter.onError(ex);
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException ex2) {
                                timber.log.Timber.e("Exception saving image: %s", ex2.getLocalizedMessage());
                            }
                        }
                    }
                }
        );
    }

    public void saveNinePatchAsync(String cacheKey, byte[] bytes) {
        // Success and failure are only logged; the caller is not told the outcome, and each
        // callback disposes the observer once it has finished.
        ImageCacheHolder.getInstance().storeNinePatch(cacheKey, bytes)
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .subscribe(new io.reactivex.observers.DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        timber.log.Timber.d("Ninepatch chunk saved");
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        timber.log.Timber.e("Ninepatch chunk save failure: %s", e.getLocalizedMessage());
                        dispose();
                    }
                });
    }
}
