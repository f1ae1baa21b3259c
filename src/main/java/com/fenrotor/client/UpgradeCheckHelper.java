/*
 * Fetches the site's upgrade verdict on a pool thread into a volatile static, and on request shows
 * a dialog for a Recommended or Required verdict before returning it. checkForUpdate must have
 * finished for showUpdateDialogIfRequired to see anything but Unknown; until then, or when the
 * check fails, no dialog appears.
 */
package com.fenrotor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

/**
 * Asks the site whether this version needs an upgrade and offers it before a game starts.
 */
public class UpgradeCheckHelper
{
	private static final String TAG = "UpgradeCheckHelper";

	public enum UpgradeStatus { Unknown, NotRequired, Recommended, Required }

	/**
	 * Volatile because the pool thread writes it and the UI thread reads it.
	 */
	private static volatile UpgradeStatus sStatus = UpgradeStatus.Unknown;
	private static boolean sRecommendedDeclined = false;

	/** Asks the site in the background and keeps its answer. */
	public static void checkForUpdate()
	{
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				String response = HttpAgent.readUrlToString(RobloxSettings.versionCheckUrl(), null, null);
				try
				{
					// The UpgradeAction value must match an enum name exactly, e.g. "Required"; a
					// null response, bad JSON or any other name throws here and leaves the
					// previous status.
					sStatus = UpgradeStatus.valueOf(new JSONObject(response).getString("UpgradeAction"));
				}
				catch (Exception e)
				{
					Log.w(TAG, "version check failed: " + response);
				}
			}
		});
	}

	/**
	 * Returns the kept status, showing a dialog first when an upgrade is Recommended (upgrade or
	 * go on) or Required (upgrade only). A declined recommendation is not offered again.
	 */
	public static UpgradeStatus showUpdateDialogIfRequired(final Activity activity)
	{
		UpgradeStatus status = sStatus;
		// After Not now, a Recommended verdict reads as NotRequired for the rest of the process.
		if (status == UpgradeStatus.Recommended && sRecommendedDeclined)
			return UpgradeStatus.NotRequired;
		if (status != UpgradeStatus.Recommended && status != UpgradeStatus.Required)
			return status;

		DialogInterface.OnClickListener upgrade = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Utils.openStorePage(activity);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setPositiveButton(R.string.Upgrade, upgrade);
		// A Required dialog cannot be cancelled and offers only the Upgrade button.
		if (status == UpgradeStatus.Required)
		{
			builder.setMessage(R.string.UpgradeRequired).setCancelable(false);
		}
		else
		{
			builder.setMessage(R.string.UpgradeRecommended).setNegativeButton(R.string.NotNow, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					sRecommendedDeclined = true;
				}
			});
		}
		builder.show();
		// The dialog is shown without waiting, so the caller gets the verdict before the user
		// answers.
		return status;
	}
}
