/*
 * Loads asset photos on one background thread and keeps them in a memory-bounded LRU cache, shared
 * through a per-application singleton. loadDrawable returns a cached photo at once. On a miss it
 * queues a decode and returns null; the decoded photo is then cached and handed to the
 * ImageLoadCallback in one runnable on the main thread, so a cached path means its callback has
 * already run.
 */
package hd.wallpaper.littlenighmare.nzrl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Decodes the app's photos off the main thread and keeps them in memory, one cache per app. */
public class ImageCache {
    /**
     * One thread for all instances, so decodes run one at a time in the order they were requested.
     */
    private static final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private static ImageCache instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Capacity is an eighth of the VM's maximum heap in bytes; for example, a 256 MB heap allows
     * 32 MB of photos.
     */
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String assetPath, BitmapDrawable drawable) {
                    // Weighs each entry by its bitmap's bytes, so the capacity limits memory
                    // rather than the number of entries.
                    return drawable.getBitmap().getByteCount();
                }
            };

    private ImageCache(Context context) {
        this.context = context;
    }

    public static synchronized ImageCache getInstance(Context context) {
        // Compares against the application context, so every Activity of one app shares one cache;
        // a different application context replaces the instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached photo, or null when it is not cached yet: it is then decoded, cached and
     * handed to the callback on the main thread.
     */
    public BitmapDrawable loadDrawable(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            // A miss queues a new decode even when one for the same path is already pending, so
            // repeated calls decode again.
            decoder.execute(new Runnable() {
                @Override
                public void run() {
                    final Resources resources = context.getResources();
                    try (InputStream stream = resources.getAssets().open(assetPath)) {
                        final BitmapDrawable decoded = new BitmapDrawable(resources, BitmapFactory.decodeStream(stream));
                        // Posting back puts the cache write and the callback on the main thread,
                        // where views may be touched.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cache.put(assetPath, decoded);
                                callback.imageLoaded(decoded);
                            }
                        });
                    } catch (IOException e) {
                        // A missing or unreadable asset is only logged; the callback is never
                        // called and the view keeps what it shows.
                        e.printStackTrace();
                    }
                }
            });
        }
        return drawable;
    }
}
