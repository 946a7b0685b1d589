/*
 * Lazily builds one Volley RequestQueue on the application context and one ImageLoader on that
 * same queue, both held statically. getImageLoader calls getQueue, which can take the class lock
 * again because Java monitors are reentrant.
 */
package com.albelix.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.albelix.myfitapplib.App;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, and the image loader on it.
 */
public class MFRequestQueue {

    private static RequestQueue queue;
    private static ImageLoader imageLoader;

    public static synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(App.instance());
        }
        return queue;
    }

    public static synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // LruCache with the default sizeOf counts entries, so at most 20 bitmaps stay in
            // memory, and the least recently used is dropped first.
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            imageLoader = new ImageLoader(getQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
