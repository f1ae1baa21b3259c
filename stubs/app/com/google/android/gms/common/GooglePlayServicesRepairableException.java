// Stand-in for Google Play services' exception thrown when they need a repair by the user.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
	public GooglePlayServicesRepairableException(String message)
	{
		super(message);
	}
}
