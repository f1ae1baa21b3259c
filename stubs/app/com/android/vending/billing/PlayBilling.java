// Stand-in for Google Play in-app billing, a store service outside this project. It answers
// that billing is not set up, and that a purchase is unpaid; only a test's own call to
// setUpForTest may set billing up and make purchases paid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PlayBilling
{
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static boolean sSetUp = false;
	private static boolean sPaid = false;

	public static void setUpForTest(boolean setUp, boolean paid)
	{
		sSetUp = setUp;
		sPaid = paid;
	}

	public static boolean isBillingSetUp(Context context)
	{
		return sSetUp;
	}

	/** The intent of the store's purchase screen for the product. */
	public static Intent getBuyIntent(Context context, String productId, String developerPayload)
	{
		return new Intent(ACTION_PURCHASE).putExtra("productId", productId).putExtra("developerPayload", developerPayload);
	}

	public static boolean isPaid(int resultCode, Intent data)
	{
		return sPaid && resultCode == Activity.RESULT_OK && data != null;
	}
}
