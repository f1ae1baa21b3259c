/*
 * Three Robolectric checks of shared helpers. Utils keeps at most one exclusive dialog showing and
 * ties it to the activity that opened it. ConfigEncryption seals a password so that it reads back
 * intact, and it turns any input it cannot read into an empty string. HttpAgent reports a failed
 * request as null. Only the last test reaches the local site, so only it calls Site.setUp.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CoreTest
{
	@Test
	public void exclusiveDialogReplacesTheLastOneAndLeavesWithItsActivity()
	{
		Activity a = Robolectric.setupActivity(Activity.class);
		Utils.alertExclusively(a, "first");
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		Utils.alertExclusively(a, "second");
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(first.isShowing());
		assertEquals("second", shadowOf(second).getMessage().toString());
		// Switching to a different activity leaves the dialog showing. Switching with the dialog's
		// own activity, a, dismisses it.
		Utils.contextSwitchExclusiveDialog(Robolectric.setupActivity(Activity.class));
		assertTrue(second.isShowing());
		Utils.contextSwitchExclusiveDialog(a);
		assertFalse(second.isShowing());
	}

	@Test
	public void passwordEncryptionRoundTripsAndReadsBadValuesAsEmpty()
	{
		String sealed = ConfigEncryption.encrypt("pässword&1");
		assertNotEquals("pässword&1", sealed);
		assertEquals("pässword&1", ConfigEncryption.decrypt(sealed));
		assertEquals("", ConfigEncryption.decrypt(""));
		assertEquals("", ConfigEncryption.decrypt("not base64 !"));
		// Cutting the last eight characters and appending other base64 keeps the input decodable
		// but alters the sealed bytes, and that too must read as empty.
		assertEquals("", ConfigEncryption.decrypt(sealed.substring(0, sealed.length() - 8) + "AAAAAAA="));
	}

	@Test
	public void failedRequestGivesNull() throws Exception
	{
		Site.setUp();
		// No login precedes these requests: both a missing page and the user info page must give
		// null rather than throw.
		assertNull(HttpAgent.readUrlToString(RobloxSettings.baseUrl() + "no-such-page", null, null));
		assertNull(HttpAgent.readUrlToString(RobloxSettings.userInfoUrl(), null, null));
	}
}
