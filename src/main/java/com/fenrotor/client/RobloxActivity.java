/*
 * Keeps the signed-in user's state (name, password, balances, thumbnail, membership flag) in
 * fields backed by shared preferences, and refreshes it from the server. onCreate and onResume
 * reload the fields from preferences, and onResume shows the cached info before starting
 * UserInfoAsyncTask when the user is logged in. That task either applies the fetched info through
 * onLogin, retries with saved credentials through LoginAsyncTask, or logs out. onLogin and
 * onLogout both persist through writeLoginKeyValues and notify subclasses through
 * onUserInfoChanged. Background work runs on the thread pool, and each task's result handler runs
 * back on the UI thread.
 */
package com.fenrotor.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RobloxActivity extends RobloxServiceActivity
{
	protected static final String TAG = "RobloxActivity";

	protected static final String LOGGED_IN_KEY = "logged_in";
	protected static final String USERNAME_KEY = "username";
	protected static final String PASSWORD_KEY = "password";
	protected static final String PASSWORD_CHECKBOX_KEY = "password_checkbox";
	protected static final String THUMBNAIL_KEY = "thumbnail";
	protected static final String ROBUX_KEY = "robux";
	protected static final String TICKETS_KEY = "tickets";
	protected static final String BUILDERS_CLUB_KEY = "builders_club";
	protected static final String WEBVIEW_URL_KEY = "webview_url";
	protected static final String LAST_APP_VERSION_KEY = "last_version_code";

	/**
	 * Assigned in onCreate from the preferences instance held by RobloxSettings, so no lifecycle
	 * method that reads it may run before onCreate.
	 */
	SharedPreferences mKeyValues = null;
	String mUsername = null;
	String mPassword = null;
	boolean mRememberPassword = false;
	boolean mLoggedIn = false;
	String mThumbnailUrl = null;
	/**
	 * Holds -1 when no balance was ever saved (the read default) and 0 after a logout.
	 */
	int mRobuxBalance = 0;
	int mTicketsBalance = 0;
	boolean mIsAnyBuildersClubMember = false;

	/*
	 * Lifecycle events
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (RobloxSettings.isPhone())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		HttpAgent.onCreate(this);
		// Every activity built on this class reads and writes this one RobloxSettings store, so a
		// login saved by one activity is seen by the others.
		mKeyValues = RobloxSettings.mKeyValues;
		// Fields are filled here, so subclass code after super.onCreate already sees the saved
		// login state.
		readLoginKeyValues();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Rewritten on every start, so the stored code always matches the running install once an
		// activity has started.
		writeLastVersionCode();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		// The saved web view URL is handed to HttpAgent together with the cache directory.
		String url = mKeyValues.getString(WEBVIEW_URL_KEY, "");
		HttpAgent.onPause(getCacheDir(), url);
		// After a pause getIntent() returns null until onNewIntent stores a newer intent.
		setIntent(null);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		HttpAgent.onResume();

		// Read user info from internal storage before checking the
		// network, so we can display a welcome message even if
		// we are not on the network.
		readLoginKeyValues();
		onUserInfoChanged(true);

		// If we are connected to the network, we check to make sure
		// we are still logged in.
		startUserInfoUpdate();

		DoodooUpdater.check(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Stored before the superclass call so later getIntent() calls see the new intent.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		RobloxApplication.logTrimMemory(RobloxActivity.TAG, level);
	}

	/*
	 * KeyValues
	 */

	protected void readLoginKeyValues()
	{
		mUsername = mKeyValues.getString(USERNAME_KEY, "");
		mPassword = mKeyValues.getString(PASSWORD_KEY, "");
		// The stored value is the encrypted form written by writeLoginKeyValues.
		mPassword = ConfigEncryption.decrypt(mPassword);
		mRememberPassword = mKeyValues.getBoolean(PASSWORD_CHECKBOX_KEY, false);
		mLoggedIn = mKeyValues.getBoolean(LOGGED_IN_KEY, false);
		mThumbnailUrl = mKeyValues.getString(THUMBNAIL_KEY, "");
		// -1 is the marker for a balance that was never saved.
		mRobuxBalance = mKeyValues.getInt(ROBUX_KEY, -1);
		mTicketsBalance = mKeyValues.getInt(TICKETS_KEY, -1);
		mIsAnyBuildersClubMember = mKeyValues.getBoolean(BUILDERS_CLUB_KEY, false);
	}

	protected void writeLoginKeyValues()
	{
		SharedPreferences.Editor editor = mKeyValues.edit();

		editor.putString(USERNAME_KEY, mUsername);

		// The password is stored only when remembering is on; otherwise the key is removed, so
		// clearing the checkbox also erases a saved password.
		if (mRememberPassword)
		{
			String pw = ConfigEncryption.encrypt(mPassword);
			editor.putString(PASSWORD_KEY, pw);
		}
		else
		{
			editor.remove(PASSWORD_KEY);
		}

		editor.putBoolean(PASSWORD_CHECKBOX_KEY, mRememberPassword);
		editor.putBoolean(LOGGED_IN_KEY, mLoggedIn);
		editor.putString(THUMBNAIL_KEY, mThumbnailUrl);
		editor.putInt(ROBUX_KEY, mRobuxBalance);
		editor.putInt(TICKETS_KEY, mTicketsBalance);
		editor.putBoolean(BUILDERS_CLUB_KEY, mIsAnyBuildersClubMember);

		// apply() updates the in-memory preferences at once and writes to disk later, so a
		// following readLoginKeyValues already sees these values.
		editor.apply();
	}

	protected void writeLastVersionCode()
	{
		SharedPreferences.Editor editor = mKeyValues.edit();

		// If the package lookup fails, -1 is stored as the version code.
		int versionCode = -1;
		try
		{
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {}
		editor.putInt(LAST_APP_VERSION_KEY, versionCode);

		editor.apply();
	}

	/*
	 * User login / logout
	 */

	protected void onUserInfoChanged(boolean willBeDisplayedImmediately)
	{
		/*
		 * Classes that wish to respond to changes in the login process
		 * override this.
		 */
	}

	protected boolean onLogin(JSONObject outerJson, boolean willBeDisplayedImmediately)
	{
		boolean ret = false;
		try
		{
			// Accepts either a wrapper with a UserInfo object (the login and user-info replies) or
			// the user fields at the top level.
			JSONObject json = outerJson.optJSONObject("UserInfo");
			if (json == null)
			{
				json = outerJson;
			}
			// Any missing field throws part way through, leaving some fields overwritten; the
			// catch block's onLogout resets them. The server's username replaces the one the user
			// typed.
			mUsername = json.getString("UserName");
			mRobuxBalance = json.getInt("RobuxBalance");
			mTicketsBalance = json.getInt("TicketsBalance");
			mIsAnyBuildersClubMember = json.getBoolean("IsAnyBuildersClubMember");
			mThumbnailUrl = json.getString("ThumbnailUrl");
			mLoggedIn = true;
			writeLoginKeyValues();
			onUserInfoChanged(willBeDisplayedImmediately);
			ret = true;
		}
		catch (JSONException e)
		{
			Utils.alertUnexpectedError(this, "Missing User Info");
			// Also starts the server logout, so a malformed reply ends the session entirely.
			onLogout();  // Clean up partial login info
		}
		return ret;
	}

	protected void onLogout()
	{
		// Activities that wish to respond to changes in the login process
		// override onLogout().

		mRobuxBalance = 0;
		mTicketsBalance = 0;
		// A null thumbnail makes putString remove the key, so the next read falls back to the
		// empty default.
		mThumbnailUrl = null;
		mIsAnyBuildersClubMember = false;

		// The username and remember flag survive a logout, so the login form can be prefilled.
		// With remembering on, the saved password becomes the encrypted empty string.
		mPassword = "";
		mLoggedIn = false;
		writeLoginKeyValues();
		onUserInfoChanged(true);

		// The thread pool lets the logout request run alongside other tasks instead of waiting
		// behind them.
		new LogoutAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LogoutAsyncTask extends AsyncTask<Void,Void,Void>
	{
		String mResponse = null;

		@Override
		public Void doInBackground(Void... nothing)
		{
			// A null result means no reply. Cookies are cleared whether or not the request
			// succeeded.
			mResponse = HttpAgent.readUrlToString(RobloxSettings.logoutUrl(), "", null);

			// Remove any cookies associated with the old session.
			CookieManager c = CookieManager.getInstance();
			c.removeAllCookie();

			return null;
		}

		@Override
		public void onPostExecute(Void nothing)
		{
			super.onPostExecute(nothing);
			Log.i(RobloxActivity.TAG, "Logout: " + mResponse);
			// The unexpected-error alert appears only when there was no reply and
			// alertIfNetworkNotConnected returned false.
			if (mResponse == null && !Utils.alertIfNetworkNotConnected(RobloxActivity.this))
			{
				Utils.alertUnexpectedError(RobloxActivity.this, "LogoutAsyncTask failed");
			}
		}
	}

	/**
	 * Changes the given object in place and returns it. For example {"UserID":42} gains
	 * ThumbnailUrl = baseUrl() + "thumbnails/avatar/42"; an object without UserID comes back
	 * unchanged.
	 */
	static JSONObject withThumbnail(JSONObject json) throws JSONException
	{
		if (json.has("UserID"))
		{
			json.put("ThumbnailUrl", RobloxSettings.baseUrl() + "thumbnails/avatar/" + json.getLong("UserID"));
		}
		return json;
	}

	protected void startUserInfoUpdate()
	{
		// Nothing is fetched for a logged-out user, so the cached welcome info from onResume stays
		// as is.
		if (mLoggedIn)
		{
			UpgradeCheckHelper.checkForUpdate();
			new UserInfoAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class UserInfoAsyncTask extends AsyncTask<Void,Void,Void>
	{
		String mResponse = null;
		JSONObject mJson = null;

		@Override
		public Void doInBackground(Void... nothing)
		{
			String res = "";
			if (RobloxSettings.hasSession())
			{
				res = HttpAgent.readUrlToString(RobloxSettings.userInfoUrl(), null, null);
			}
			// Having no session ends here as "" with mJson left null, which the result handler
			// treats as a missing session. Getting no reply leaves mResponse null.
			mResponse = res;
			if (res != null)
			{
				try
				{
					// The reply is wrapped under UserInfo to match the login reply shape that
					// onLogin accepts. A parse failure leaves mJson null, which counts as a
					// missing session.
					mJson = (new JSONObject()).put("UserInfo", withThumbnail(new JSONObject(res)));
				}
				catch (JSONException e) {}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void nothing)
		{
			super.onPostExecute(nothing);

			if (mResponse == null)
			{
				if (!Utils.alertIfNetworkNotConnected(RobloxActivity.this))
				{
					Utils.sendUnexpectedError(RobloxActivity.this, "UserInfoAsyncTask failed");
				}
			}
			else if (mJson == null)
			{
				// A silent re-login is tried only when a password was remembered and both saved
				// credentials are non-empty.
				if (mRememberPassword && !mUsername.isEmpty() && !mPassword.isEmpty())
				{
					// Try logging in...
					(new LoginAsyncTask(RobloxActivity.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
				}
				else
				{
					// The user info shows we have no session, yet we do not have
					// saved credentials, so we log the user out.
					onLogout();
					Utils.alertExclusively(RobloxActivity.this, R.string.LoggedOut);
				}
			}
			else
			{
				// false is passed because onResume already displayed the cached info.
				if (onLogin(mJson, false))
				{
					Utils.sendAnalytics(RobloxActivity.this, "UserInfoAsyncTask", "OK");
				}
				else
				{
					Utils.alertUnexpectedError(RobloxActivity.this, mResponse);
				}
			}
		}
	}

	class LoginAsyncTask extends AsyncTask<Void,Void,Void>
	{
		String mResponse = null;
		JSONObject mJson = null;
		AlertDialog mAlertDialog = null;

		/**
		 * Runs on the thread that creates the task, so the "logging in" dialog is shown before the
		 * background request starts. The dialog cannot be dismissed by the user.
		 */
		LoginAsyncTask(Context context)
		{
			mAlertDialog = Utils.alert(context, R.string.LoggingIn);
			if (mAlertDialog != null)
			{
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.setCancelable(false);
				mAlertDialog.show();
			}
		}

		@Override
		public Void doInBackground(Void... nothing)
		{
			String encodedUsername = "";
			String encodedPassword = "";
			try
			{
				// Encoding keeps characters such as & and = from breaking the form body; for
				// example "a&b" becomes "a%26b". UTF-8 is always supported, so the empty catch is
				// not reached in practice.
				encodedUsername = URLEncoder.encode(mUsername, "UTF-8");
				encodedPassword = URLEncoder.encode(mPassword, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {}

			String res = HttpAgent.readUrlToString(RobloxSettings.loginUrl(),
				Utils.format("username=%s&password=%s", encodedUsername, encodedPassword),
				null);
			mResponse = res;
			if (res != null)
			{
				try
				{
					mJson = new JSONObject(res);
					// Replace the URL with the thumbnail picture if present
					JSONObject userInfo = mJson.optJSONObject("UserInfo");
					if (userInfo != null)
					{
						withThumbnail(userInfo);
					}
				}
				catch (JSONException e) {}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void nothing)
		{
			super.onPostExecute(nothing);

			boolean success = false;
			if (mResponse == null)
			{
				if (!Utils.alertIfNetworkNotConnected(RobloxActivity.this))
				{
					// Something is wrong with our servers.
					Utils.alertUnexpectedError(RobloxActivity.this, "Login cannot get response");
				}
			}
			else if (mJson == null)
			{
				// We got something, but it is not JSON.
				Utils.alertUnexpectedError(RobloxActivity.this, "Login cannot parse JSON");
			}
			else
			{
				try
				{
					// A reply without a Status string throws and is reported as incomplete JSON.
					String status = mJson.getString("Status");
					if (status.equals("OK"))
					{
						/*
						 * Note that at this stage, mUsername is the unnormalized
						 * username entered by the user.
						 */
						if (onLogin(mJson, true))
						{
							Utils.sendAnalytics(RobloxActivity.this, "LoginAsyncTask", "OK");
							success = true;
						}
					}
					else if (status.equals("InvalidUsername") ||
							 status.equals("InvalidPassword") ||
							 status.equals("MissingRequiredField"))
					{
						Utils.alertExclusively(RobloxActivity.this, R.string.InvalidUsernameOrPw);
					}
					else if (status.equals("SuccessfulLoginFloodcheck") ||
							 status.equals("FailedLoginFloodcheck") ||
							 status.equals("FailedLoginPerUserFloodcheck"))
					{
						Utils.alertExclusively(RobloxActivity.this, R.string.TooManyAttempts);
					}
					else if (status.equals("AccountNotApproved"))
					{
						Utils.alertExclusively(RobloxActivity.this, R.string.NeedsExternalLogin);
					}
					else
					{
						Utils.alertUnexpectedError(RobloxActivity.this, status);
					}
				}
				catch (JSONException e)
				{
					// The site returned an incomplete reply.
					Utils.alertUnexpectedError(RobloxActivity.this, "Login incomplete JSON");
				}
			}

			// The dialog is closed on every outcome, including parse and network failures.
			if (mAlertDialog != null)
			{
				mAlertDialog.cancel();
				mAlertDialog = null;
			}
			// Every failure, including a wrong password or a flood check, ends in onLogout, so no
			// partial session or stale balance remains.
			if (!success)
			{
				// Make sure we're not partially logged in...
				onLogout();
			}
		}
	}
}
