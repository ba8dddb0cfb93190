/*
 * doInBackground looks up or downloads the bitmap off the main thread, and onPostExecute sets it
 * on the view. The cache map is shared between tasks and guarded by locking on the map itself.
 */
package app.device.info;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Loads a logo into an ImageView: from the cache when the URL was loaded before, else over the
 * network, then caches it.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    public final ImageView view;
    public final Map<String, Bitmap> cache;

    public ImageLoadTask(ImageView view, Map<String, Bitmap> cache) {
        this.view = view;
        this.cache = cache;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used, and that exact string is the cache key.
        String url = urls[0];
        synchronized (cache) {
            Bitmap cached = cache.get(url);
            if (cached != null) {
                return cached;
            }
        }
        // The lock is released during the download, so two tasks for the same URL may both fetch
        // it; the later put wins.
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                synchronized (cache) {
                    cache.put(url, bitmap);
                }
            }
            return bitmap;
        } catch (Exception e) {
            // Any failure, a malformed URL included, yields null and leaves the view unchanged.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && view != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
