/*
 * Runs the launcher as an internal build. BuildConfig.DEBUG is forced true, and the launcher must
 * then start a typed place ID through ActivityWebView into ActivityGlView. It must also show an
 * environment spinner whose choice changes RobloxSettings.baseUrl. The finally block writes false
 * back, so later tests in this sandbox see the release value again.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 13, internal builds. The instrumented package that no class has only gives this test a
 * sandbox of its own: its app classes load anew, so no code compiled in other tests holds the
 * release value of BuildConfig.DEBUG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenrotor.client.internalbuild")
public class InternalBuildTest
{
	@Before
	public void setUp() throws Exception
	{
		Site.setUp();
	}

	/** BuildConfig.DEBUG is no compile-time constant: this run is an internal build. */
	private static void setInternalBuild(boolean internal) throws Exception
	{
		java.lang.reflect.Field debug = BuildConfig.class.getField("DEBUG");
		java.lang.reflect.Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
		// ensureClassInitialized runs BuildConfig's static initializer first, so the initializer
		// cannot later overwrite the value. putBoolean then writes straight into the static
		// field's storage, which reaches the field even when Field.set would refuse to change it.
		unsafe.ensureClassInitialized(BuildConfig.class);
		unsafe.putBoolean(unsafe.staticFieldBase(debug), unsafe.staticFieldOffset(debug), internal);
	}

	@Test
	public void internalBuildLaunchesAPlaceAndChoosesTheEnvironment() throws Exception
	{
		setInternalBuild(true);
		try
		{
			ActivityNativeMain a = Site.startMain(null);
			((EditText) a.findViewById(R.id.editTextPlaceID)).setText("1818");
			a.findViewById(R.id.buttonLaunchPlace).performClick();
			ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, shadowOf(a).getNextStartedActivity()).setup().get();
			// The place ID typed into the launcher must reach the GL activity's intent unchanged.
			assertEquals("1818", WebViewTest.waitForStart(web, ActivityGlView.class).getStringExtra("roblox_placeid"));

			a = Site.startMain(null);
			Spinner environment = (Spinner) a.findViewById(R.id.spinner_environment);
			assertEquals(View.VISIBLE, environment.getVisibility());
			// The selection is acted on only once the activity has attached its listener, so this
			// wait must come before setSelection.
			Site.waitFor(() -> environment.getOnItemSelectedListener() != null);
			environment.setSelection(1);
			// The base URL is polled for, because the switch to item 1's environment need not take
			// effect during the selection call itself.
			Site.waitFor(() -> RobloxSettings.baseUrl().equals("http://m.test.play.example/"));
		}
		finally
		{
			setInternalBuild(false);
		}
	}
}
