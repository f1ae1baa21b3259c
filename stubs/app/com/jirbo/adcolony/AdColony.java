// Stand-in for the AdColony ad library, an ad service outside this project: it keeps the
// configuration and the activity it follows, and shows no ads.
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

public class AdColony
{
	private static final String TAG = "AdColony stand-in";

	private static Activity sActivity = null;

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds)
	{
		sActivity = activity;
		Log.i(TAG, "configure " + clientOptions + " app " + appId + " zones " + zoneIds.length);
	}

	public static void resume(Activity activity)
	{
		sActivity = activity;
	}

	public static void pause()
	{
		sActivity = null;
	}
}
