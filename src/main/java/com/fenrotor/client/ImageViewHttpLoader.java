/*
 * Loads a bitmap from a URL in doInBackground and applies it in onPostExecute on the UI thread,
 * also storing it in a static map under its cache key so callers can look it up with
 * checkBitmapCache before starting another load. When a TaskTracking and an index are given, the
 * tracking decides whether this result is still wanted, and is told through setDone when it is.
 */
package com.fenrotor.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads an image off the UI thread and sets it on its ImageView. Bitmaps with a cache key
 * are kept for checkBitmapCache. With a TaskTracking, the image is set only while the tracking
 * still wants this loader's index.
 */
public class ImageViewHttpLoader extends AsyncTask<String, Void, Bitmap>
{
	private static final String TAG = "ImageViewHttpLoader";

	public interface TaskTracking
	{
		int getCurrentIndex();

		void setDone(AsyncTask task);
	}

	// Read and written on the UI thread only.
	private static final Map<String, Bitmap> sBitmapCache = new HashMap<String, Bitmap>();

	private final ImageView mImageView;
	private final String mCacheKey;
	private final TaskTracking mTracking;
	private final int mIndex;

	public ImageViewHttpLoader(ImageView imageView, String cacheKey)
	{
		// Index -1 goes with a null tracking and is never compared.
		this(imageView, cacheKey, null, -1);
	}

	public ImageViewHttpLoader(ImageView imageView, String cacheKey, TaskTracking tracking, int index)
	{
		mImageView = imageView;
		mCacheKey = cacheKey;
		mTracking = tracking;
		mIndex = index;
	}

	public static Bitmap checkBitmapCache(String key)
	{
		return sBitmapCache.get(key);
	}

	@Override
	protected Bitmap doInBackground(String... urls)
	{
		try
		{
			InputStream in = new URL(urls[0]).openStream();
			try
			{
				// decodeStream returns null for data it cannot decode; that reaches onPostExecute
				// like a failed download.
				return BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, urls[0] + " failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		// A bitmap is cached even when its view no longer wants it, so a later checkBitmapCache
		// for the key still hits.
		if (bitmap != null && mCacheKey != null)
			sBitmapCache.put(mCacheKey, bitmap);
		if (mTracking == null)
		{
			if (bitmap != null)
				mImageView.setImageBitmap(bitmap);
		}
		else if (mTracking.getCurrentIndex() == mIndex)
		{
			if (bitmap != null)
				mImageView.setImageBitmap(bitmap);
			mTracking.setDone(this);
		}
	}
}
