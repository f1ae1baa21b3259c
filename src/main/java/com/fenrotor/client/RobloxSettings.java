/*
 * Gathers the app's configuration behind static methods: the base URL, with an override read from
 * the preferences only in debug builds, endpoint URLs made by appending paths to it, the tablet or
 * phone decision, the session check on the WebView cookie store, and typed getters and setters
 * over mKeyValues. initialize must run before anything else, since the device checks use sContext
 * and the preference methods use mKeyValues, both null until then.
 */
package com.fenrotor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

/**
 * The app's settings: the site's URLs, the device kind and the values kept in mKeyValues, the
 * preferences that every RobloxActivity shares. RobloxApplication.onCreate initializes it.
 */
public class RobloxSettings
{
	public static final String PRODUCTION_URL = "http://play.example/";
	public static final String SESSION_COOKIE = "SiteSession";

	private static final String BASE_URL_DEBUG_KEY = "base_url_debug";
	private static final String BASE_MOBILE_URL_DEBUG_KEY = "base_mobile_url_debug";
	private static final String ENABLE_BREAKPAD_KEY = "enable_breakpad";
	private static final String USE_WEB_URL_OVERRIDE_KEY = "use_web_url_override";
	private static final String WEB_VIEW_URL_OVERRIDE_KEY = "web_view_url_override";
	private static final String DEVICE_NOT_SUPPORTED_KEY = "device_not_supported";
	private static final String DEVICE_NOT_SUPPORTED_SKIPPABLE_KEY = "device_not_supported_skippable";

	public static SharedPreferences mKeyValues = null;
	private static Context sContext = null;

	static void initialize(Context context)
	{
		// The application context is kept so the static field does not hold on to an activity.
		sContext = context.getApplicationContext();
		mKeyValues = sContext.getSharedPreferences("roblox_settings", Context.MODE_PRIVATE);
	}

	/*
	 * Device and build
	 */

	public static boolean isTablet()
	{
		// A smallest width of 600 dp or more counts as a tablet, e.g. 600 or 720 is a tablet and
		// 360 a phone; this width does not change on rotation.
		return sContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isPhone()
	{
		return !isTablet();
	}

	public static boolean isInternalBuild()
	{
		return BuildConfig.DEBUG;
	}

	public static String userAgent()
	{
		// Sent on every HttpAgent request; the last part is Tablet or Phone from isTablet.
		return Utils.format("Fenrotor/%s (Android; %s)", BuildConfig.VERSION_NAME, isTablet() ? "Tablet" : "Phone");
	}

	/*
	 * The site
	 */

	public static String baseUrl()
	{
		// Only internal builds may point the app at another environment; the choice persists.
		if (isInternalBuild())
		{
			// Tablets and phones read separate override keys, each written by its own setter
			// below; release builds never read them.
			String url = mKeyValues.getString(isTablet() ? BASE_URL_DEBUG_KEY : BASE_MOBILE_URL_DEBUG_KEY, null);
			if (url != null)
				return url;
		}
		return PRODUCTION_URL;
	}

	public static String baseUrlSecure()
	{
		return baseUrl().replaceFirst("^http:", "https:");
	}

	public static void setBaseUrlDebug(String url)
	{
		mKeyValues.edit().putString(BASE_URL_DEBUG_KEY, url).apply();
	}

	public static void setBaseMobileUrlDebug(String url)
	{
		mKeyValues.edit().putString(BASE_MOBILE_URL_DEBUG_KEY, url).apply();
	}

	/**
	 * Every endpoint appends a relative path to baseUrl(), so a base URL must end with a slash, as
	 * PRODUCTION_URL does.
	 */
	public static String loginUrl() { return baseUrl() + "mobileapi/login"; }
	public static String logoutUrl() { return baseUrl() + "mobileapi/logout"; }
	public static String signUpUrl() { return baseUrl() + "mobileapi/signup"; }
	public static String userInfoUrl() { return baseUrl() + "mobileapi/userinfo"; }
	public static String blacklistUrl() { return baseUrl() + "mobileapi/device-blacklist"; }
	public static String purchaseUrl() { return baseUrl() + "mobileapi/google-purchase"; }
	public static String versionCheckUrl() { return baseUrl() + "mobileapi/check-app-version?appVersion=" + BuildConfig.VERSION_NAME; }
	/**
	 * The query is appended as given, so callers pass it already URL-encoded.
	 */
	public static String searchGamesUrl(String encodedQuery) { return baseUrl() + "games/search?keyword=" + encodedQuery; }
	public static String buildersClubUrl() { return baseUrl() + "upgrades/builders-club"; }
	public static String catalogUrl() { return baseUrl() + "catalog"; }
	public static String forumsUrl() { return baseUrl() + "forum"; }
	public static String gamesUrl() { return baseUrl() + "games"; }
	public static String groupsUrl() { return baseUrl() + "groups"; }
	public static String inventoryUrl() { return baseUrl() + "inventory"; }
	public static String messagesUrl() { return baseUrl() + "messages"; }
	public static String profileUrl() { return baseUrl() + "profile"; }

	public static boolean hasSession()
	{
		String cookies = CookieManager.getInstance().getCookie(baseUrl());
		// Looks for the session cookie's name followed by "=" in the cookie header string
		// CookieManager returns for the base URL; null means no cookies at all.
		return cookies != null && cookies.contains(SESSION_COOKIE + "=");
	}

	/*
	 * Values kept in mKeyValues
	 */

	public static boolean enableBreakpad()
	{
		// Defaults to true when the key has never been written.
		return mKeyValues.getBoolean(ENABLE_BREAKPAD_KEY, true);
	}

	public static boolean useWebURLOverride()
	{
		return mKeyValues.getBoolean(USE_WEB_URL_OVERRIDE_KEY, false);
	}

	public static String webViewURLOverride()
	{
		// Null when unset; it is read apart from useWebURLOverride.
		return mKeyValues.getString(WEB_VIEW_URL_OVERRIDE_KEY, null);
	}

	/** The model the device blacklist found, or null when this device is not listed. */
	public static String deviceNotSupportedString()
	{
		return mKeyValues.getString(DEVICE_NOT_SUPPORTED_KEY, null);
	}

	public static void setDeviceNotSupported(String model)
	{
		mKeyValues.edit().putString(DEVICE_NOT_SUPPORTED_KEY, model).apply();
	}

	public static boolean deviceNotSupportedSkippable()
	{
		return mKeyValues.getBoolean(DEVICE_NOT_SUPPORTED_SKIPPABLE_KEY, false);
	}

	/** The file in the cache dir where the game's process leaves the reason it failed. */
	public static String exceptionReasonFilename()
	{
		// Only the name; callers join it to the cache directory.
		return "exception_reason.txt";
	}
}
