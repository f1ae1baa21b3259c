/*
 * Drives DoodooUpdater's apk upgrade check through a resumed ActivityWebView against the local
 * site. When the installed apk's bytes differ from the site's copy, a dialog offers the upgrade
 * and the platform DownloadManager fetches the file. A download whose md5 matches is handed to the
 * package installer; a mismatched one is removed with a toast. The updater keeps its state in
 * static fields (lastCheck, busy, declinedMd5, pendingMd5), which outlive each test, so the test
 * reads and resets them by reflection. waitForCheck and the download loop poll busy, on the
 * premise that the check runs off the main thread and clears busy when it ends.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoodooUpdaterTest
{
	private static final String TITLE = "DooDooBlox Upgrade";

	@Before
	public void setUp() throws Exception
	{
		// Site.setUp copies the site's apk over the installed path, so by default the two files
		// are equal. The static fields are then reset so that no earlier check or answer carries
		// into this test.
		Site.setUp();
		set("lastCheck", 0L);
		set("busy", false);
		set("declinedMd5", null);
		set("pendingMd5", null);
	}

	/**
	 * get(null) and set(null, ...) work here only because these fields are static.
	 */
	private static Object field(String name) throws Exception
	{
		Field f = DoodooUpdater.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Wrapping reflection errors in AssertionError lets the call sit in a BooleanSupplier lambda,
	 * which cannot throw checked exceptions.
	 */
	private static void set(String name, Object value) throws Exception
	{
		Field f = DoodooUpdater.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** An installed apk that differs from the site's. */
	private static void installOlderApk() throws Exception
	{
		// Overwriting the package code path with other bytes makes the installed apk differ from
		// the copy that Site.setUp placed there.
		Files.write(new File(RuntimeEnvironment.getApplication().getPackageCodePath()).toPath(), "stand-in apk: release 2.170".getBytes());
	}

	private static ActivityController<ActivityWebView> resume()
	{
		return WebViewTest.open(RobloxSettings.gamesUrl());
	}

	private static void waitForCheck() throws Exception
	{
		Site.waitFor(() -> {
			try
			{
				return !(Boolean) field("busy");
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
	}

	/** Upgrade in the dialog, then the host's DownloadManager finishes with body as the file. */
	private static ActivityWebView upgradeAndDownload(byte[] body) throws Exception
	{
		ActivityWebView a = resume().get();
		AlertDialog ask = Site.waitForDialog("Your version of DooDooBlox is out of date and will not work properly. "
			+ "Tap Upgrade to download and install the new version.");
		assertEquals(TITLE, shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(0));
		assertEquals(RobloxSettings.baseUrlSecure() + "downloads/DooDooBlox.apk", request.getUri().toString());
		// With a null body, the real file is fetched from the request's URL through the proxy, so
		// its md5 matches. Any other body is written as given, to reach the mismatch path.
		if (body == null)
		{
			try (InputStream in = new URL(request.getUri().toString()).openStream())
			{
				body = in.readAllBytes();
			}
		}
		Files.write(new File(request.getDestination().getPath()).toPath(), body);
		// Only the shadow request is marked successful here. The loop then advances the main
		// looper by 400 ms per step, at most 50 times (20 s of looper time), until the updater
		// clears busy.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		for (int i = 0; i < 50 && (Boolean) field("busy"); i++)
		{
			ShadowLooper.idleMainLooper(Duration.ofMillis(400).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		// One more idle runs whatever the finished check posted last, such as the install start or
		// the toast.
		ShadowLooper.idleMainLooper();
		return a;
	}

	@Test
	public void differentApkIsOfferedDownloadedCheckedAndInstalled() throws Exception
	{
		installOlderApk();
		ActivityWebView a = upgradeAndDownload(null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void downloadWithTheWrongMd5IsRemoved() throws Exception
	{
		installOlderApk();
		ActivityWebView a = upgradeAndDownload("truncated".getBytes());
		assertEquals("The update could not be downloaded. Try again later.", ShadowToast.getTextOfLatestToast());
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		// The rejected download is no longer among the manager's requests, and no install activity
		// was started.
		assertEquals(0, shadowOf(dm).getRequestCount());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void matchingApkAsksNothing() throws Exception
	{
		resume();
		waitForCheck();
		// lastCheck above zero proves a check ran. With matching files, no dialog was ever
		// created.
		assertTrue((Long) field("lastCheck") > 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void notNowIsNotAskedAgainForTheSameApk() throws Exception
	{
		installOlderApk();
		resume();
		Site.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		set("lastCheck", 0L);
		resume();
		waitForCheck();
		assertTrue((Long) field("lastCheck") > 0);
		// The latest dialog is still the declined one, now hidden: the same apk was not offered a
		// second time.
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(ask.isShowing());
	}
}
