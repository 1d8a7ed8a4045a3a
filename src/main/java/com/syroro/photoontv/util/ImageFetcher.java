/*
 * Decodes photo files at a reduced size on the shared AsyncTask thread pool and draws them into
 * ImageViews, with a placeholder showing until each is ready. Each view is tagged with the path it
 * should show, and a finished task draws only if the tag still matches. Two flags steer the tasks
 * from the main thread: pause holds them before decoding, and exit early makes them finish without
 * drawing. An optional LruCache, sized in kilobytes, serves repeat loads at once.
 */
package com.syroro.photoontv.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads photo files into ImageViews off the main thread, decoded down to the size given to the
 * constructor, with an optional memory cache.
 */
public class ImageFetcher {

    private final int mImageSize;
    private int mLoadingImage;
    private boolean mFadeInBitmap = true;
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    private LruCache<String, Bitmap> mMemoryCache;

    public ImageFetcher(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    /**
     * Adds a memory cache of the photos decoded. maxKilobytes null gives an eighth of the memory
     * that the app may use.
     */
    public void addImageCache(FragmentManager fragmentManager, Integer maxKilobytes) {
        // Example: with 64 MB of max memory, 65536 KB / 8 gives a cache of 8192 KB.
        final int size = maxKilobytes != null ? maxKilobytes
                : (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts each entry in kilobytes to match the size above; a 100 by 100 ARGB_8888
                // bitmap takes 40000 bytes, counted as 39.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /** While set, loads that are under way end without showing their photo. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Also clears pause, so tasks waiting in doInBackground wake and, when exiting, return
        // null at once.
        setPauseWork(false);
    }

    /** While set, loads wait before decoding, as while a list is flung. */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void loadImage(String path, ImageView imageView) {
        final Bitmap cached = mMemoryCache != null ? mMemoryCache.get(path) : null;
        // Tagging before either branch makes an older task still running for this view see a
        // different path and not draw.
        imageView.setTag(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(mLoadingImage);
        // The pool lets several decodes run in parallel instead of one after another on the
        // default serial executor.
        new LoadTask(path, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Empties the memory cache. */
    public void flushCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /** Empties the memory cache and stops caching. */
    public void closeCache() {
        flushCache();
        mMemoryCache = null;
    }

    /** Decodes the file with the largest power-of-two reduction that keeps both sides at least size. */
    static Bitmap decodeSampledBitmap(String path, int size) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height, allocating no pixels, to choose the
        // sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Example: 4000 by 3000 at size 500 doubles to 2 and then 4, and stops because 3000 / 8 =
        // 375 is below 500, so it decodes at about 1000 by 750.
        while (options.outWidth / (options.inSampleSize * 2) >= size
                && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // For a file that cannot be decoded this returns null, and LoadTask leaves the loading
        // image showing.
        return BitmapFactory.decodeFile(path, options);
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mPath;
        private final ImageView mImageView;

        LoadTask(String path, ImageView imageView) {
            mPath = path;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // Waits while paused unless exiting; an interrupt ends the task with no photo.
                while (mPauseWork && !mExitTasksEarly) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            // Checks exit again after waking, so a pause ended by setExitTasksEarly(true) decodes
            // nothing.
            return mExitTasksEarly ? null : decodeSampledBitmap(mPath, mImageSize);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null || mExitTasksEarly) {
                return;
            }
            if (mMemoryCache != null) {
                // The bitmap is cached even if the view now wants another path, so a later request
                // for this path hits the cache.
                mMemoryCache.put(mPath, bitmap);
            }
            // A recycled view may have been given another photo meanwhile.
            if (mPath.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap);
                if (mFadeInBitmap) {
                    mImageView.setAlpha(0f);
                    mImageView.animate().alpha(1f).setDuration(200);
                }
            }
        }
    }
}
