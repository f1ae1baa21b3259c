/*
 * Shared setup for every test class. On its first call in a JVM, setUp copies stubs/site/data into
 * a temporary directory, launches the site program under stubs/site as a child java process and
 * routes HTTP and HTTPS through it by system properties. Every call also recopies the data,
 * reinstalls the site's apk as the installed one and binds a real RobloxService. Tests then use
 * waitFor and waitForDialog to pump the main looper while background requests run, reachable to
 * cut and restore the network, and set to change one site setting.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The tests' link to the site stand-in (stubs/site): starts it once per JVM on a copy of its data,
 * points this JVM at it through the proxy and trust store properties, and binds the real
 * RobloxService as the host would.
 */
final class Site
{
	private static final String DATA_PROPERTY = "site.standin.data";
	private static final String PORT_PROPERTY = "site.standin.port";

	static File data()
	{
		return new File(System.getProperty(DATA_PROPERTY));
	}

	/** Called before each test: the stand-in runs with its default data, the service binds. */
	static void setUp() throws Exception
	{
		// Robolectric sandboxes load app classes anew but share System properties. Locking
		// System.class therefore serialises setup across them, and the properties are the only
		// record that the site has started.
		synchronized (System.class)
		{
			if (System.getProperty(DATA_PROPERTY) == null)
				System.setProperty(DATA_PROPERTY, Files.createTempDirectory("site-data").toString());
			for (File f : new File("stubs/site/data").listFiles())
				Files.copy(f.toPath(), new File(data(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			// A proxy port that is already set means start has run in this JVM.
			if (System.getProperty("http.proxyPort") == null)
				start();
		}
		Application app = RuntimeEnvironment.getApplication();
		// The installed apk, as a device holds it: the site's, so the apk update asks nothing.
		File installed = new File(app.getPackageCodePath());
		installed.getParentFile().mkdirs();
		Files.copy(new File(data(), "DooDooBlox.apk").toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Binding RobloxService returns the binder of a real service instance created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RobloxService.class),
			Robolectric.setupService(RobloxService.class).onBind(null));
	}

	private static void start() throws Exception
	{
		// The site prints the port it actually listens on, so the port is read from its output and
		// not taken from the arguments.
		final Process site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/site/SiteStandIn.java", "0", data().getPath())
			.redirectErrorStream(true).start();
		// The shutdown hook ends the child process when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(site.getInputStream()));
		String line;
		// Output lines before "listening" are skipped. If the process ends first, readLine gives
		// null and this line throws NullPointerException.
		while (!(line = out.readLine()).startsWith("listening"))
			;
		// listening PORT truststore FILE password PASSWORD
		String[] f = line.split(" ");
		System.setProperty(PORT_PROPERTY, f[1]);
		for (String scheme : new String[] { "http", "https" })
		{
			System.setProperty(scheme + ".proxyHost", "localhost");
			System.setProperty(scheme + ".proxyPort", f[1]);
		}
		System.setProperty("javax.net.ssl.trustStore", f[3]);
		System.setProperty("javax.net.ssl.trustStorePassword", f[5]);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// Draining the output stops the child from blocking on a full pipe. As a daemon, the
		// thread does not keep the JVM alive.
		Thread drain = new Thread(() -> {
			try
			{
				while (out.readLine() != null)
					;
			}
			catch (Exception e) {}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** Cuts this JVM off the site, as a lost network would (the proxy points at a closed port), or joins it again. */
	static void reachable(boolean yes)
	{
		for (String scheme : new String[] { "http", "https" })
			System.setProperty(scheme + ".proxyPort", yes ? System.getProperty(PORT_PROPERTY) : "1");
	}

	/** Starts the launcher; the host's window would give the focus that hideKeyboard reads. */
	static ActivityNativeMain startMain(android.content.Intent intent)
	{
		org.robolectric.android.controller.ActivityController<ActivityNativeMain> c = Robolectric.buildActivity(ActivityNativeMain.class, intent).create();
		// Focus is set after create and before resume, so it is already in place when the activity
		// reads it.
		shadowOf(c.get()).setCurrentFocus(c.get().findViewById(R.id.focusable_view));
		return c.start().postCreate(null).resume().visible().get();
	}

	/** Logs in on the site, as an earlier run of the app would have, and marks the app logged in. */
	static void loggedIn(String name, String password)
	{
		// A null reply means the login request failed, which fails the calling test here.
		assertNotNull(HttpAgent.readUrlToString(RobloxSettings.loginUrl(), "username=" + name + "&password=" + password, null));
		RobloxSettings.mKeyValues.edit().putString("username", name).putBoolean("logged_in", true).commit();
	}

	/** Changes one setting of the stand-in's site.properties. */
	static void set(String key, String value) throws Exception
	{
		// Appending keeps the defaults and adds the new line after them. The default copy comes
		// back at the next setUp.
		try (FileWriter w = new FileWriter(new File(data(), "site.properties"), true))
		{
			w.write("\n" + key + "=" + value + "\n");
		}
	}

	/** Runs the main looper until condition holds, while background requests finish. */
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// The wait is capped at 15 s of wall-clock time. Each round idles the main looper, tests
		// the condition, then sleeps 20 ms so that background threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits for a dialog showing message. */
	static AlertDialog waitForDialog(String message) throws Exception
	{
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
		});
		// This returns the latest dialog, which is the one the condition just matched.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
