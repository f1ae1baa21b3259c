// Stand-in for the MobileAppTracker install tracking library, a service outside this project:
// it keeps what the app tells it and sends nothing.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker
{
	private static final String TAG = "MobileAppTracker stand-in";

	private static MobileAppTracker sInstance = null;

	private boolean mExistingUser = false;
	private String mAdvertisingId = null;
	private String mAndroidId = null;

	public static void init(Context context, String advertiserId, String conversionKey)
	{
		sInstance = new MobileAppTracker();
	}

	public static MobileAppTracker getInstance()
	{
		return sInstance;
	}

	public void setExistingUser(boolean existingUser)
	{
		mExistingUser = existingUser;
	}

	public void setGoogleAdvertisingId(String id, boolean limitAdTracking)
	{
		mAdvertisingId = id;
	}

	public void setAndroidId(String androidId)
	{
		mAndroidId = androidId;
	}

	public void setReferralSources(Activity activity)
	{
	}

	public void measureSession()
	{
		Log.i(TAG, "session: existing " + mExistingUser + ", ids " + mAdvertisingId + " " + mAndroidId);
	}
}
