/*
 * Collects static helpers: locale-fixed formatting, alert dialogs with one exclusive dialog
 * tracked in static fields, analytics that only write log lines, process and file helpers, and a
 * counted rate-me prompt stored in RobloxSettings.mKeyValues. The exclusive dialog and its context
 * are set together in alertExclusively and cleared together in contextSwitchExclusiveDialog, so a
 * caller leaving an activity can take down only the dialog that activity owns.
 */
package com.fenrotor.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
	private static final String TAG = "Utils";
	private static final String ANALYTICS_TAG = "Analytics";
	private static final String RATE_ME_VISITS_KEY = "rate_me_visits";
	private static final String RATE_ME_ASKED_KEY = "rate_me_asked";
	private static final int RATE_ME_AFTER_VISITS = 10;

	// One exclusive dialog stands at a time; a new one replaces it.
	private static AlertDialog sExclusiveDialog = null;
	private static Context sExclusiveDialogContext = null;

	public static String format(String format, Object... args)
	{
		// Locale.US keeps digits and separators the same on every device, e.g. %d of 1234 gives
		// "1234" whatever the device language.
		return String.format(Locale.US, format, args);
	}

	/*
	 * Dialogs
	 */

	public static AlertDialog alert(Context context, int stringId)
	{
		return alert(context, context.getString(stringId));
	}

	private static AlertDialog alert(Context context, String message)
	{
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(R.string.OK, null)
			.create();
		// The dialog is already on screen when returned, with a single OK button that only
		// dismisses it.
		dialog.show();
		return dialog;
	}

	public static void alertExclusively(Context context, int stringId)
	{
		alertExclusively(context, context.getString(stringId));
	}

	public static void alertExclusively(Context context, String message)
	{
		// The previous exclusive dialog is dismissed even if another context showed it, so at most
		// one shows at a time.
		if (sExclusiveDialog != null)
			sExclusiveDialog.dismiss();
		sExclusiveDialog = alert(context, message);
		sExclusiveDialogContext = context;
	}

	public static void alertExclusivelyFormatted(Context context, int stringId, String value)
	{
		alertExclusively(context, context.getString(stringId, value));
	}

	/** Takes the exclusive dialog that activity shows off the screen. */
	public static void contextSwitchExclusiveDialog(Activity activity)
	{
		// Only the dialog shown with this very activity is dismissed; a dialog from another
		// activity stays, as does its record.
		if (sExclusiveDialog != null && sExclusiveDialogContext == activity)
		{
			sExclusiveDialog.dismiss();
			sExclusiveDialog = null;
			sExclusiveDialogContext = null;
		}
	}

	public static boolean alertIfNetworkNotConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as offline; the return tells callers
		// whether an alert was already shown.
		if (info == null || !info.isConnected())
		{
			alertExclusively(context, R.string.NoNetwork);
			return true;
		}
		return false;
	}

	public static void alertUnexpectedError(Context context, String detail)
	{
		// The detail is logged and also shown inside the alert text.
		sendUnexpectedError(context, detail);
		alertExclusivelyFormatted(context, R.string.UnexpectedError, detail);
	}

	/*
	 * Analytics: the service is outside the app, so a log line is the record.
	 */

	public static void sendUnexpectedError(Context context, String detail)
	{
		Log.e(ANALYTICS_TAG, "UnexpectedError: " + detail);
	}

	public static void sendAnalytics(Context context, String category, String action)
	{
		Log.i(ANALYTICS_TAG, category + ": " + action);
	}

	public static void sendAnalyticsScreen(Context context, String screen)
	{
		Log.i(ANALYTICS_TAG, "Screen: " + screen);
	}

	/*
	 * Processes and files
	 */

	/** Ends the app's processes left in the background, such as the game's. */
	public static void killBackgroundProcesses(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(context.getPackageName());
	}

	public static List<String> readTextFile(String path)
	{
		try
		{
			// On any read error the result is an empty list, so a missing file and an empty one
			// look the same to callers.
			return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			Log.e(TAG, "readTextFile " + path + ": " + e);
			return new ArrayList<String>();
		}
	}

	public static JSONObject loadJson(Context context, int rawId) throws IOException, JSONException
	{
		return new JSONObject(readToString(context.getResources().openRawResource(rawId)));
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String readToString(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int read;
			// read returns -1 at the end of the stream, ending the loop; the bytes are decoded as
			// UTF-8 only once all are read, so a multi-byte character split across reads stays
			// intact.
			while ((read = in.read(buf)) > 0)
				text.write(buf, 0, read);
			return text.toString("UTF-8");
		}
		finally
		{
			// The stream is closed on every path, including a failed read.
			in.close();
		}
	}

	/*
	 * Rate me
	 */

	/** Counts the web view's visits and, after enough of them, asks once to rate the app. */
	public static void onRateMeMaybe(final Activity activity)
	{
		SharedPreferences prefs = RobloxSettings.mKeyValues;
		// Once asked, the counter is no longer touched.
		if (prefs.getBoolean(RATE_ME_ASKED_KEY, false))
			return;
		int visits = prefs.getInt(RATE_ME_VISITS_KEY, 0) + 1;
		// The asked flag is written in the same edit as the count, so the prompt shows exactly
		// once: calls 1 to 9 only count, call 10 stores 10 with asked true and shows the dialog,
		// and later calls return at the check above.
		prefs.edit().putInt(RATE_ME_VISITS_KEY, visits).putBoolean(RATE_ME_ASKED_KEY, visits >= RATE_ME_AFTER_VISITS).apply();
		if (visits >= RATE_ME_AFTER_VISITS)
		{
			new AlertDialog.Builder(activity)
				.setMessage(R.string.RateMe)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						openStorePage(activity);
					}
				})
				.setNegativeButton(R.string.No, null)
				.show();
		}
	}

	/** Opens the app's page in the store. */
	public static void openStorePage(Activity activity)
	{
		// Builds a market: URI from this app's package name.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
	}
}
