package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.PlayBilling;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest
{
	@Before
	public void setUp() throws Exception
	{
		Site.setUp();
	}

	@After
	public void tearDown() throws Exception
	{
		PlayBilling.setUpForTest(false, false);
		upgradeStatus().set(null, UpgradeCheckHelper.UpgradeStatus.Unknown);
	}

	private static Field upgradeStatus() throws Exception
	{
		Field f = UpgradeCheckHelper.class.getDeclaredField("sStatus");
		f.setAccessible(true);
		return f;
	}

	static ActivityController<ActivityWebView> open(String url)
	{
		return Robolectric.buildActivity(ActivityWebView.class, new Intent().putExtra("roblox_url", url)).setup();
	}

	static WebView webView(Activity a)
	{
		return (WebView) a.findViewById(R.id.web_view);
	}

	/** Taps a link: the WebView hands it to its client. */
	static void tap(Activity a, String url)
	{
		WebViewClient client = shadowOf(webView(a)).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView(a), url));
	}

	static Intent waitForStart(Activity a, Class<?> activity) throws Exception
	{
		Site.waitFor(() -> {
			Intent i = shadowOf(a).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(activity.getName());
		});
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void browseShowsThePageAndBalancesAndBackWalksHistory() throws Exception
	{
		Site.loggedIn("builderman", "bricks123");
		ActivityWebView a = open(RobloxSettings.catalogUrl()).get();
		assertEquals(RobloxSettings.catalogUrl(), shadowOf(webView(a)).getLastLoadedUrl());
		Site.waitFor(() -> Site.text(a, R.id.robux_balance).equals(" 500"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.webview_robux_layout).getVisibility());

		// Robolectric's WebView keeps no history of its own: the test records the pages loaded.
		shadowOf(webView(a)).pushEntryToHistory(RobloxSettings.catalogUrl());
		tap(a, RobloxSettings.forumsUrl());
		shadowOf(webView(a)).pushEntryToHistory(RobloxSettings.forumsUrl());
		assertEquals(RobloxSettings.forumsUrl(), shadowOf(webView(a)).getLastLoadedUrl());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("ActivityWebView", waitForStart(a, ActivityNativeMain.class).getStringExtra("roblox_back_activity"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void gridButtonReturnsToTheShell() throws Exception
	{
		ActivityWebView a = open(RobloxSettings.gamesUrl()).get();
		a.findViewById(R.id.webview_grid).performClick();
		waitForStart(a, ActivityNativeMain.class);
	}

	@Test
	public void criticalErrorsAreReported() throws Exception
	{
		ActivityController<ActivityWebView> c = Robolectric.buildActivity(ActivityWebView.class, new Intent().putExtra("roblox_url", RobloxSettings.gamesUrl()));
		File reason = new File(c.get().getCacheDir(), RobloxSettings.exceptionReasonFilename());
		try (FileWriter w = new FileWriter(reason))
		{
			w.write("Engine ran out of memory\nstack...\n");
		}
		c.setup();
		AlertDialog shown = Site.waitForDialog(c.get().getString(R.string.UnexpectedError, "Engine ran out of memory"));
		assertFalse(reason.exists());
		c.pause().resume();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

		// A critical error of the app itself: the web view shows it and closes, as it cannot work.
		((RobloxApplication) c.get().getApplication()).setCriticalErrorOccured("Unable to load res/raw/sidebar_json");
		ActivityWebView closed = Robolectric.buildActivity(ActivityWebView.class).create().get();
		assertEquals("Unable to load res/raw/sidebar_json", ShadowToast.getTextOfLatestToast());
		assertTrue(closed.isFinishing());
	}

	@Test
	public void gameLinksStartTheGameWhenTheServiceAnswers() throws Exception
	{
		ActivityWebView a = open(RobloxSettings.gamesUrl()).get();
		tap(a, "http://play.example/games/start?placeid=obby");
		Site.waitForDialog(a.getString(R.string.UnexpectedError, "Bad placeid or userID"));
		tap(a, "example-player:1818+launchmode:play");
		assertEquals("1818", waitForStart(a, ActivityGlView.class).getStringExtra("roblox_placeid"));

		a = open(RobloxSettings.gamesUrl()).get();
		tap(a, "http://play.example/games/start?placeid=2020");
		assertEquals("2020", waitForStart(a, ActivityGlView.class).getStringExtra("roblox_placeid"));

		a = open(RobloxSettings.gamesUrl()).get();
		tap(a, "http://play.example/games/start?userID=42");
		Intent game = waitForStart(a, ActivityGlView.class);
		assertEquals("-42", game.getStringExtra("roblox_placeid"));

		// The stand-in engine's Back returns to the web view.
		ActivityGlView gl = Robolectric.buildActivity(ActivityGlView.class, game).setup().get();
		gl.onBackPressed();
		waitForStart(gl, ActivityWebView.class);
	}

	@Test
	public void requiredUpgradeShowsItsDialogInsteadOfTheGame() throws Exception
	{
		Site.set("version.minimum", "3.0");
		UpgradeCheckHelper.checkForUpdate();
		Site.waitFor(() -> {
			try
			{
				return upgradeStatus().get(null) == UpgradeCheckHelper.UpgradeStatus.Required;
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
		ActivityWebView a = open(RobloxSettings.gamesUrl()).get();
		tap(a, "http://play.example/games/start?placeid=2020");
		Site.waitForDialog(a.getString(R.string.UpgradeRequired));
		Thread.sleep(200);
		Site.waitFor(() -> true);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void declinedRecommendedUpgradeLetsTheNextGameStart() throws Exception
	{
		upgradeStatus().set(null, UpgradeCheckHelper.UpgradeStatus.Recommended);
		ActivityWebView a = open(RobloxSettings.gamesUrl()).get();
		tap(a, "http://play.example/games/start?placeid=2020");
		AlertDialog offer = Site.waitForDialog(a.getString(R.string.UpgradeRecommended));
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Site.waitFor(() -> !offer.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		tap(a, "http://play.example/games/start?placeid=2020");
		assertEquals("2020", waitForStart(a, ActivityGlView.class).getStringExtra("roblox_placeid"));
	}

	@Test
	public void buyLinkPurchasesThroughTheStore() throws Exception
	{
		ActivityController<ActivityWebView> c = open(RobloxSettings.gamesUrl());
		String buy = RobloxSettings.baseUrl() + "mobile-app-upgrades/buy?product=bc1month";
		tap(c.get(), buy);
		Site.waitForDialog("Please setup Google Play Store to make purchases.");

		Site.loggedIn("newbie", "secret42");
		PlayBilling.setUpForTest(true, true);
		tap(c.get(), buy);
		Intent purchase = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(PlayBilling.ACTION_PURCHASE, purchase.getAction());
		assertEquals("bc1month", purchase.getStringExtra("productId"));
		shadowOf(c.get()).receiveResult(purchase, Activity.RESULT_OK, new Intent());
		c.pause().resume();
		assertEquals(RobloxSettings.buildersClubUrl(), shadowOf(webView(c.get())).getLastLoadedUrl());
		Site.waitFor(() -> {
			String info = HttpAgent.readUrlToString(RobloxSettings.userInfoUrl(), null, null);
			return info.contains("\"IsAnyBuildersClubMember\":true");
		});
	}

	@Test
	public void rateMeIsAskedOnceAfterEnoughVisits() throws Exception
	{
		ActivityController<ActivityWebView> c = open(RobloxSettings.gamesUrl());
		for (int visit = 1; visit < 10; visit++)
			c.pause().resume();
		AlertDialog rate = Site.waitForDialog(c.get().getString(R.string.RateMe));
		for (int visit = 0; visit < 10; visit++)
			c.pause().resume();
		assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serviceRelaysGameStartsToItsClients() throws Exception
	{
		android.os.Messenger service = new android.os.Messenger(Robolectric.setupService(RobloxService.class).onBind(null));
		java.util.List<Integer> answers = new java.util.ArrayList<>();
		android.os.Messenger client = new android.os.Messenger(new android.os.Handler(android.os.Looper.getMainLooper())
		{
			@Override
			public void handleMessage(android.os.Message msg)
			{
				assertEquals(3, msg.what);
				assertEquals(3, msg.arg1);
				answers.add(msg.arg2);
			}
		});
		android.os.Message register = android.os.Message.obtain(null, 1);
		register.replyTo = client;
		service.send(register);
		service.send(android.os.Message.obtain(null, 3, 1, 0));
		service.send(android.os.Message.obtain(null, 3, 3, 77));
		android.os.Message unregister = android.os.Message.obtain(null, 2);
		unregister.replyTo = client;
		service.send(unregister);
		service.send(android.os.Message.obtain(null, 3, 3, 78));
		Site.waitFor(() -> true);
		assertEquals(java.util.Arrays.asList(77), answers);
	}
}
