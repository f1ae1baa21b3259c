/*
 * Initializes RobloxSettings when the process starts and holds one critical-error reason that can
 * be shown as a toast.
 */
package com.fenrotor.client;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

public class RobloxApplication extends Application
{
	private static final String TAG = "RobloxApplication";

	private String mCriticalError = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every RobloxActivity reads RobloxSettings.mKeyValues in onCreate, so it is set up first.
		RobloxSettings.initialize(this);
	}

	/**
	 * Static so any component can log a trim level under its own tag.
	 */
	static void logTrimMemory(String tag, int level)
	{
		Log.i(tag, "onTrimMemory level " + level);
	}

	void setCriticalErrorOccured(String reason)
	{
		Log.e(TAG, "Critical error: " + reason);
		// A later call replaces the earlier reason; nothing here clears it.
		mCriticalError = reason;
	}

	/** Shows a recorded critical error to the user and returns whether there was one. */
	boolean checkShowCriticalError()
	{
		// Because mCriticalError is never reset, every call after an error shows the toast again
		// and returns true.
		if (mCriticalError == null)
			return false;
		Toast.makeText(this, mCriticalError, Toast.LENGTH_LONG).show();
		return true;
	}
}
