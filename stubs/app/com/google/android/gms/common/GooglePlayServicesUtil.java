// Stand-in for Google Play services' GooglePlayServicesUtil: Play services are an app on the
// device, which this host lacks, so it answers that they are missing.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SERVICE_MISSING;
	}
}
