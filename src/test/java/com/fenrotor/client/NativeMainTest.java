package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
		Site.waitFor(() -> shown(a, R.id.view_flipper) == 1);
		assertEquals("builderman", Site.text(a, R.id.username_textview));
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
}
