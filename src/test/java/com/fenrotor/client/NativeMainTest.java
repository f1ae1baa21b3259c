/*
 * Exercises ActivityNativeMain end to end against the local site: login, sign-up, logout,
 * remembered passwords, session refresh, the guest view, the section buttons, search, about, the
 * site alert banner and the device block list. Screen state is read from two ViewFlippers.
 * view_flipper holds the main area and sidebar_flipper the side panel; in both, child 0 is the
 * logged-out form and child 1 the logged-in or playing view. Most answers come from background
 * requests, so assertions go through Site.waitFor or Site.waitForDialog, which idle the main
 * looper until the condition holds.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeMainTest
{
	@Before
	public void setUp() throws Exception
	{
		Site.setUp();
	}

	private static int shown(ActivityNativeMain a, int flipperId)
	{
		return ((ViewFlipper) a.findViewById(flipperId)).getDisplayedChild();
	}

	/**
	 * Starts a fresh launcher and submits the login form. It returns at once, without waiting for
	 * the site's reply.
	 */
	private ActivityNativeMain logIn(String name, String password) throws Exception
	{
		ActivityNativeMain a = Site.startMain(null);
		((EditText) a.findViewById(R.id.username)).setText(name);
		((EditText) a.findViewById(R.id.password)).setText(password);
		a.findViewById(R.id.login_button).performClick();
		return a;
	}

	@Test
	public void startShowsTheLoginFormOnPhones()
	{
		ActivityNativeMain a = Site.startMain(null);
		assertEquals(0, shown(a, R.id.view_flipper));
		assertEquals(0, shown(a, R.id.sidebar_flipper));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void startShowsTheTabletLayoutOnTablets()
	{
		ActivityNativeMain a = Site.startMain(null);
		assertNotNull(a.findViewById(R.id.sidebar_login));
		assertEquals(0, shown(a, R.id.view_flipper));
	}

	@Test
	public void loginShowsTheLoggedInView() throws Exception
	{
		ActivityNativeMain a = logIn("builderman", "bricks123");
		ImageView avatar = (ImageView) a.findViewById(R.id.thumbnail_url);
		Drawable placeholder = avatar.getDrawable();
		// The avatar's drawable moving off the layout's placeholder shows that the thumbnail load
		// finished too, not only the flipper switch.
		Site.waitFor(() -> shown(a, R.id.view_flipper) == 1 && avatar.getDrawable() != placeholder);
		assertEquals("builderman", Site.text(a, R.id.username_textview));
		// The balances are shown with a leading space, so the expected strings keep it.
		assertEquals(" 500", Site.text(a, R.id.robux_balance));
		assertEquals(" 1200", Site.text(a, R.id.tickets_balance));
		assertEquals(1, shown(a, R.id.sidebar_flipper));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		ActivityNativeMain a = logIn("builderman", "wrong");
		Site.waitForDialog(a.getString(R.string.InvalidUsernameOrPw));
		assertEquals(0, shown(a, R.id.view_flipper));
	}

	@Test
	public void emptyPasswordIsRefused() throws Exception
	{
		ActivityNativeMain a = logIn("builderman", "");
		Site.waitForDialog(a.getString(R.string.NoSignupPasswordError));
	}

	@Test
	public void siteStatusesOfALoginAreToldToTheUser() throws Exception
	{
		Site.waitForDialog(logIn("pending", "waiting1").getString(R.string.NeedsExternalLogin));
		// Each of the five wrong guesses for "flooded" is still refused plainly. Only the sixth
		// try is answered with TooManyAttempts.
		for (int i = 0; i < 5; i++)
			Site.waitForDialog(logIn("flooded", "guess" + i).getString(R.string.InvalidUsernameOrPw));
		Site.waitForDialog(logIn("flooded", "guess5").getString(R.string.TooManyAttempts));
	}

	@Test
	public void loginReplyWithAFieldMissingLogsOut() throws Exception
	{
		ActivityNativeMain a = Site.startMain(null);
		// This reply lacks fields that onLogin requires. It must return false, name "Missing User
		// Info" in the error and store logged_in as false.
		assertFalse(a.onLogin(new JSONObject("{\"UserInfo\":{\"UserName\":\"x\",\"RobuxBalance\":1}}"), true));
		Site.waitForDialog(a.getString(R.string.UnexpectedError, "Missing User Info"));
		// The default of true makes this pass only if false was actually stored.
		assertFalse(RobloxSettings.mKeyValues.getBoolean("logged_in", true));
	}

	@Test
	public void rememberedPasswordShowsAndLogsInAgainWhenTheSessionEnded() throws Exception
	{
		ActivityNativeMain a = Site.startMain(null);
		((CheckBox) a.findViewById(R.id.remember_password)).setChecked(true);
		((EditText) a.findViewById(R.id.username)).setText("builderman");
		((EditText) a.findViewById(R.id.password)).setText("bricks123");
		a.findViewById(R.id.login_button).performClick();
		Site.waitFor(() -> shown(a, R.id.view_flipper) == 1);
		// Removing the cookies ends the site session while the remembered name and password stay
		// in settings. The next start must therefore log in again by itself.
		CookieManager.getInstance().removeAllCookie();

		ActivityNativeMain b = Site.startMain(null);
		assertTrue(((CheckBox) b.findViewById(R.id.remember_password)).isChecked());
		assertEquals("builderman", Site.text(b, R.id.username));
		// hasSession turns true only after the saved password has been sent again.
		Site.waitFor(RobloxSettings::hasSession);
		assertEquals(1, shown(b, R.id.view_flipper));
	}

	@Test
	public void endedSessionWithoutAPasswordLogsOutButAnUnansweredRefreshDoesNot() throws Exception
	{
		// The app is marked logged in for builderman, but no password is stored.
		RobloxSettings.mKeyValues.edit().putString("username", "builderman").putBoolean("logged_in", true).commit();
		// With a session but no network, the refresh gets no answer: that is no sign the session ended.
		CookieManager.getInstance().setCookie(RobloxSettings.baseUrl(), RobloxSettings.SESSION_COOKIE + "=kept");
		Site.reachable(false);
		try
		{
			Site.startMain(null);
			// The analytics log line for the failed UserInfoAsyncTask shows that the refresh ran
			// and got no answer.
			Site.waitFor(() -> ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("UnexpectedError: UserInfoAsyncTask failed")));
		}
		finally
		{
			Site.reachable(true);
		}
		// With a default of false, this passes only if logged_in stayed true through the
		// unanswered refresh.
		assertTrue(RobloxSettings.mKeyValues.getBoolean("logged_in", false));

		// Now there is neither a cookie nor a saved password. The start must report LoggedOut and
		// put the sidebar back on the login form.
		CookieManager.getInstance().removeAllCookie();
		ActivityNativeMain a = Site.startMain(null);
		Site.waitForDialog(a.getString(R.string.LoggedOut));
		assertEquals(0, shown(a, R.id.sidebar_flipper));
	}

	@Test
	public void playNowWithAnEmptyFieldShowsTheGuestView()
	{
		ActivityNativeMain a = Site.startMain(null);
		a.findViewById(R.id.play_now_button).performClick();
		// With empty fields, Play now moves the main area to child 1 while the sidebar keeps the
		// login form. Together these make up the guest view.
		assertEquals(1, shown(a, R.id.view_flipper));
		assertEquals(0, shown(a, R.id.sidebar_flipper));
	}

	@Test
	public void signUpCreatesAnAccountAndLogsItIn() throws Exception
	{
		ActivityNativeMain a = Site.startMain(null);
		a.findViewById(R.id.sign_up_button).performClick();
		// Submitting with an empty username is refused with a dialog.
		a.findViewById(R.id.signup_ok).performClick();
		Site.waitForDialog(a.getString(R.string.NoSignupUsernameError));
		// nanoTime gives each run a new name, so that the site has not already taken it.
		String name = "maker" + System.nanoTime();
		((EditText) a.findViewById(R.id.signup_username)).setText(name);
		((EditText) a.findViewById(R.id.signup_password)).setText("pw1");
		a.findViewById(R.id.signup_ok).performClick();
		// The sign-up form leaving the hierarchy marks a finished sign-up.
		Site.waitFor(() -> a.findViewById(R.id.signup_ok) == null);
		assertEquals(name, Site.text(a, R.id.username_textview));
		assertEquals(1, shown(a, R.id.view_flipper));
	}

	@Test
	public void signUpOfATakenNameKeepsTheFormAndCancelClosesIt() throws Exception
	{
		ActivityNativeMain a = Site.startMain(null);
		a.findViewById(R.id.sign_up_button).performClick();
		((EditText) a.findViewById(R.id.signup_username)).setText("builderman");
		((EditText) a.findViewById(R.id.signup_password)).setText("pw1");
		a.findViewById(R.id.signup_ok).performClick();
		Site.waitForDialog(a.getString(R.string.SignUpFailed, "UsernameTaken"));
		a.findViewById(R.id.signup_cancel).performClick();
		// Cancel removes the form, so its OK button can no longer be found.
		assertNull(a.findViewById(R.id.signup_ok));
	}

	@Test
	public void aboutShowsTheVersionAndBackReturns() throws Exception
	{
		ActivityNativeMain a = Site.startMain(null);
		a.findViewById(R.id.about_button).performClick();
		Site.waitFor(() -> a.findViewById(R.id.about_text) != null);
		assertTrue(Site.text(a, R.id.about_text).contains(BuildConfig.VERSION_NAME));
		// Back: the platform's Activity.onBackPressed pops the back stack (Robolectric's finishes).
		assertTrue(a.getFragmentManager().popBackStackImmediate());
		Site.waitFor(() -> a.findViewById(R.id.about_text) == null);
	}

	@Test
	public void sectionButtonsOpenTheWebViewAndAllButGamesNeedALogin() throws Exception
	{
		ActivityNativeMain a = Site.startMain(null);
		a.findViewById(R.id.catalog).performClick();
		// Catalog needs a login, so it only shows a dialog. Games needs none and starts the web
		// view with the games URL.
		Site.waitForDialog(a.getString(R.string.YouMustLogin));
		a.findViewById(R.id.games).performClick();
		assertEquals(RobloxSettings.gamesUrl(), shadowOf(a).getNextStartedActivity().getStringExtra("roblox_url"));

		// Site.loggedIn opens a real site session and stores logged_in, so the new launcher b
		// starts as logged in.
		Site.loggedIn("builderman", "bricks123");
		ActivityNativeMain b = Site.startMain(null);
		b.findViewById(R.id.catalog).performClick();
		Intent web = shadowOf(b).getNextStartedActivity();
		assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
		assertEquals(RobloxSettings.catalogUrl(), web.getStringExtra("roblox_url"));
	}

	@Test
	public void searchOpensTheSearchResults()
	{
		ActivityNativeMain a = Site.startMain(null);
		EditText search = (EditText) a.findViewById(R.id.search);
		search.setText("tiny obby");
		search.onEditorAction(EditorInfo.IME_ACTION_GO);
		// The space in the query is form-encoded as + in the expected URL.
		assertEquals(RobloxSettings.searchGamesUrl("tiny+obby"), shadowOf(a).getNextStartedActivity().getStringExtra("roblox_url"));
	}

	@Test
	public void logoutEndsTheSiteSession() throws Exception
	{
		ActivityNativeMain a = logIn("builderman", "bricks123");
		Site.waitFor(() -> shown(a, R.id.view_flipper) == 1);
		// The session cookie is kept before logout so that it can be put back afterwards.
		String session = CookieManager.getInstance().getCookie(RobloxSettings.baseUrl());
		a.findViewById(R.id.logout).performClick();
		assertEquals(0, shown(a, R.id.view_flipper));
		Site.waitFor(() -> !RobloxSettings.hasSession());
		// Even with the old cookie restored, the user info request fails. This proves the logout
		// ended the session on the site, not only in the app.
		CookieManager.getInstance().setCookie(RobloxSettings.baseUrl(), session);
		assertNull(HttpAgent.readUrlToString(RobloxSettings.userInfoUrl(), null, null));
		// The username stays on purpose, and a new start shows it.
		assertEquals("builderman", Site.text(Site.startMain(null), R.id.username));
	}

	@Test
	public void siteAlertShowsItsTextWhenVisible() throws Exception
	{
		ActivityNativeMain a = Site.startMain(null);
		WebView alert = (WebView) a.findViewById(R.id.siteAlertWebView);
		Site.waitFor(() -> alert.getVisibility() == View.VISIBLE);
		// The banner's HTML, loaded through loadDataWithBaseURL, must carry the site's colour and
		// text.
		String html = shadowOf(alert).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("bgColor=\"#3060C0\"") && html.contains("Scheduled maintenance tonight"));

		// Site.set appends alert.visible=false to the site's settings. After the Play now click,
		// the banner must become GONE.
		Site.set("alert.visible", "false");
		a.findViewById(R.id.play_now_button).performClick();
		Site.waitFor(() -> alert.getVisibility() == View.GONE);
	}

	@Test
	public void listedDeviceIsWarnedAndItsGameStartsBlocked() throws Exception
	{
		// Robolectric reports its device model as "robolectric", so this list covers the test
		// device.
		Site.set("blacklist", "Other,robolectric");
		ActivityNativeMain a = Site.startMain(null);
		Site.waitForDialog(a.getString(R.string.UnsupportedDeviceSkippable, "robolectric"));
		ActivityWebView web = WebViewTest.open(RobloxSettings.gamesUrl()).get();
		WebViewTest.tap(web, "http://play.example/games/start?placeid=2020");
		Site.waitForDialog(web.getString(R.string.UnsupportedDevice, "robolectric"));
		// The blocked start opens a dialog and starts no activity.
		assertNull(shadowOf(web).getNextStartedActivity());

		// Once the site no longer lists the model, its games start again.
		Site.set("blacklist", "Other");
		Site.startMain(null);
		// Starting the launcher again reads the list anew. The wait lasts until no
		// unsupported-device text remains.
		Site.waitFor(() -> RobloxSettings.deviceNotSupportedString() == null);
		WebViewTest.tap(web, "http://play.example/games/start?placeid=2020");
		assertEquals("2020", WebViewTest.waitForStart(web, ActivityGlView.class).getStringExtra("roblox_placeid"));
	}
}
