/*
 * Loads images from URLs off the calling thread and hands each result back through a Handler,
 * caching Drawables under soft references keyed by URL. A cache hit is answered at once. On a
 * miss, loadDrawable returns null and starts a worker thread that fetches with loadImageFromUrl
 * and stores the result. The worker then posts the image to the callback on the caller's thread.
 */
package com.elvara.android.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.elvara.common.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * 从网络上异步下载图片的通用类：另起一个线程下载图片，并把结果返回主线程中。
 * 
 */
public class AsyncImageLoader {
    private static final String TAG = "AsyncImageLoader";

    /**
     * Soft references let the garbage collector reclaim images under memory pressure. A cleared
     * reference counts as a miss, and the image is fetched again.
     */
    private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

    /**
     * 从网络下载指定url的图片，并返回图片Drawable对象
     * 
     * @param imageUrl 要下载的图片的路径
     * @param imageCallback 回调函数 ImageCallback,返回指定url的图片
     * @return Drawable对象。可能返回空值null。如果之前已经下载过，就直接返回，否则返回空，开始线程下载
     */
    public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
        synchronized (imageCache) {
            if (imageCache.containsKey(imageUrl)) {
                SoftReference<Drawable> softReference = imageCache.get(imageUrl);
                Drawable drawable = softReference.get();
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        // Built on the calling thread, so it binds to that thread's Looper. The caller must
        // therefore have a Looper, and imageLoaded runs on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
            }
        };
        // Each miss starts its own thread, so two quick requests for the same link download it
        // twice. The map is written from these threads while holding its lock.
        new Thread() {
            @Override
            public void run() {
                Drawable drawable = loadImageFromUrl(imageUrl);
                synchronized (imageCache) {
                    // A failed load stores a reference to null, which the next lookup treats as a
                    // miss and downloads again.
                    imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                }
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        }.start();
        return null;
    }

    // 从URL指定的网络地址下载图片
    private static Drawable loadImageFromUrl(String url) {
        InputStream inputStream = null;
        try {
            URL m = new URL(url);
            inputStream = (InputStream) m.getContent();
        } catch (MalformedURLException e) {
            Log.w(TAG, "LoadImageFromUrl MalformedURLException!", e);
        } catch (IOException e) {
            Log.w(TAG, "LoadImageFromUrl IOException!", e);
        }
        Drawable drawable;
        try {
            drawable = Drawable.createFromStream(inputStream, "src");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "LoadImageFromUrl close IOException!", e);
                }
            }
        }
        return drawable;
    }
}
