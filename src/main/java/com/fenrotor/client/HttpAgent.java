/*
 * Wraps HttpURLConnection for text requests and uses the WebView's CookieManager as the one cookie
 * store: each request sends the cookies stored for its URL, and every Set-Cookie header in the
 * response is written back. The lifecycle hooks turn cookie acceptance on and, on pause, flush the
 * store and copy the cookies for a URL into game_cookies.txt in the given cache directory.
 */
package com.fenrotor.client;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The app's HTTP. Requests carry the site's cookies from the WebView's CookieManager and keep the
 * cookies the site sets there, so the native screens and the WebView share one session.
 */
public class HttpAgent
{
	private static final String TAG = "HttpAgent";
	private static final String GAME_COOKIES_FILENAME = "game_cookies.txt";

	public static void onCreate(Context context)
	{
		CookieManager.getInstance().setAcceptCookie(true);
	}

	public static void onPause(File cacheDir, String url)
	{
		CookieManager.getInstance().flush();
		flushToDisk(cacheDir, url);
	}

	public static void onResume()
	{
		CookieManager.getInstance().setAcceptCookie(true);
	}

	/** Writes the session cookies for url where the game's process reads them when it starts. */
	public static void flushToDisk(File cacheDir, String url)
	{
		// A null or empty url falls back to the site's base URL; a null cookie string is written
		// as an empty file, so the file exists after any successful write.
		String cookies = CookieManager.getInstance().getCookie(url == null || url.isEmpty() ? RobloxSettings.baseUrl() : url);
		try
		{
			OutputStream out = new FileOutputStream(new File(cacheDir, GAME_COOKIES_FILENAME));
			try
			{
				out.write((cookies == null ? "" : cookies).getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "flushToDisk failed: " + e);
		}
	}

	/**
	 * GETs url, or POSTs postBody to it when that is not null, sent as contentType (a form when
	 * null). Returns the body, or null on any failure.
	 */
	public static String readUrlToString(String url, String postBody, String contentType)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts are 15 seconds, so a stalled connect or read ends in the IOException
			// branch and a null return.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("User-Agent", RobloxSettings.userAgent());
			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(url);
			if (cookies != null)
				conn.setRequestProperty("Cookie", cookies);
			if (postBody != null)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType != null ? contentType : "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(postBody.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// Cookies are stored before the status check, so even a failing response's cookies
			// reach the shared store.
			List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
			if (setCookies != null)
			{
				for (String cookie : setCookies)
					cookieManager.setCookie(url, cookie);
			}
			// Only 2xx counts as success: 200 and 204 give 2, while 302 gives 3 and 404 gives 4
			// and return null before any body is read.
			if (code / 100 != 2)
			{
				Log.w(TAG, url + " answered " + code);
				return null;
			}
			return Utils.readToString(conn.getInputStream());
		}
		catch (IOException e)
		{
			Log.w(TAG, url + " failed: " + e);
			return null;
		}
		finally
		{
			// Disconnect runs on every path, including the early null returns.
			if (conn != null)
				conn.disconnect();
		}
	}
}
