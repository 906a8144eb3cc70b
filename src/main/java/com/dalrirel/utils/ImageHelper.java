/*
 * Puts remote images into ImageViews through one Volley ImageLoader, which initImageCache must
 * build before displayImage runs. A weak map keyed by the view keeps at most one request per view,
 * so a recycled row cancels its old load before starting the next. Views that are gone drop out of
 * the map.
 */
package com.dalrirel.utils;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dalrirel.network.UtilVolley;

import java.util.WeakHashMap;

/**
 * Loads remote images into plain ImageViews through the shared Volley image loader.
 */
public class ImageHelper {

    private static final String TAG = ImageHelper.class.getSimpleName();
    private static ImageLoader sImageLoader;
    // the load in flight per view, cancelled when a recycled view gets another url
    private static final WeakHashMap<ImageView, ImageLoader.ImageContainer> sRequests =
            new WeakHashMap<ImageView, ImageLoader.ImageContainer>();

    public static void initImageCache(Context context) {
        // Only the first call builds the loader. Later calls, with any context, change nothing.
        if (sImageLoader == null) {
            sImageLoader = new UtilVolley(context).getImageLoader();
        }
    }

    public static void displayImage(final String url, final ImageView view) {
        // Cancelling stops a late bitmap for the previous url from landing in this reused view.
        ImageLoader.ImageContainer old = sRequests.remove(view);
        if (old != null) old.cancelRequest();
        // The view is cleared so it shows nothing, rather than its old image, while the new one
        // loads.
        view.setImageDrawable(null);
        ImageLoader.ImageContainer container = sImageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley calls this at once with a null bitmap when the image is not cached, then
                // again when it arrives. Only a real bitmap is set.
                if (response.getBitmap() != null) view.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "image not loaded: " + url);
            }
        });
        sRequests.put(view, container);
    }
}
