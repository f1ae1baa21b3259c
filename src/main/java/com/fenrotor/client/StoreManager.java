/*
 * Starts a Play billing purchase for the product named in a buy link's query, receives the outcome
 * in handleActivityResult and reports a paid purchase to the site's purchase URL. The product and
 * username are written to the preferences before the report, and handleActivityResume retries the
 * report on later calls until the site answers, then clears them. handleActivityResult must reach
 * the same instance that started the purchase, because the product and username live in its fields
 * until then.
 */
package com.fenrotor.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.vending.billing.PlayBilling;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Purchases through Google Play billing for buy links (mobile-app-upgrades/buy?product=...). A
 * paid purchase is kept in the preferences until the site has recorded it.
 */
public class StoreManager
{
	private static final String TAG = "StoreManager";
	private static final int PURCHASE_REQUEST_CODE = 10001;
	private static final String UNREPORTED_PRODUCT_KEY = "store_unreported_product";
	private static final String UNREPORTED_USERNAME_KEY = "store_unreported_username";

	/**
	 * Static, so one report runs at a time across every StoreManager instance; set when a report
	 * starts and cleared in its onPostExecute.
	 */
	private static boolean sReporting = false;

	private String mProductId = null;
	private String mUsername = null;

	/** The Google Play store manager; this build purchases through no other store. */
	public static StoreManager getStoreManager(Activity activity)
	{
		// A new instance on each call; the fields of one are not seen by another.
		return new StoreManager();
	}

	/** Starts the purchase of the buy link's product; false when billing is not set up. */
	public boolean doInAppPurchaseForUrl(Activity activity, String url, String username)
	{
		if (!PlayBilling.isBillingSetUp(activity))
			return false;
		// The product id comes from the link's product query parameter, e.g. "?product=abc" gives
		// "abc"; without it the id is null.
		mProductId = Uri.parse(url).getQueryParameter("product");
		mUsername = username;
		activity.startActivityForResult(PlayBilling.getBuyIntent(activity, mProductId, username), PURCHASE_REQUEST_CODE);
		return true;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != PURCHASE_REQUEST_CODE)
			return false;
		// Any result for this request code is consumed and returns true, paid or not.
		if (PlayBilling.isPaid(resultCode, data))
		{
			RobloxSettings.mKeyValues.edit()
				.putString(UNREPORTED_PRODUCT_KEY, mProductId)
				.putString(UNREPORTED_USERNAME_KEY, mUsername)
				.apply();
			// Reporting at once goes through the same path as a resume, so a failure here is
			// simply retried later.
			handleActivityResume();
		}
		else
			Log.i(TAG, "Purchase not paid: " + mProductId);
		return true;
	}

	/** Reports a paid purchase that the site has not recorded yet. */
	public void handleActivityResume()
	{
		final String product = RobloxSettings.mKeyValues.getString(UNREPORTED_PRODUCT_KEY, null);
		final String username = RobloxSettings.mKeyValues.getString(UNREPORTED_USERNAME_KEY, "");
		// Returns when nothing is pending or a report is already running; a resume during a report
		// does not start a second one.
		if (product == null || sReporting)
			return;
		sReporting = true;
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... nothing)
			{
				try
				{
					return HttpAgent.readUrlToString(RobloxSettings.purchaseUrl(),
						Utils.format("productId=%s&username=%s", URLEncoder.encode(product, "UTF-8"), URLEncoder.encode(username, "UTF-8")), null);
				}
				catch (UnsupportedEncodingException e)
				{
					return null;
				}
			}

			@Override
			protected void onPostExecute(String response)
			{
				sReporting = false;
				Log.i(TAG, "Purchase report: " + response);
				// Only a non-null reply clears the pending purchase; a failure leaves it for the
				// next handleActivityResume.
				if (response != null)
					RobloxSettings.mKeyValues.edit().remove(UNREPORTED_PRODUCT_KEY).remove(UNREPORTED_USERNAME_KEY).apply();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
