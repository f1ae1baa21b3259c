/*
 * Hosts the in-app browser screen: a WebView whose navigation is intercepted so that game-launch
 * links become a start-game request to a background service and purchase links go to the store
 * manager, while other links load in place. onResume picks the page to show from an intent extra,
 * the post-purchase page, a configured override or history restored from preferences, and onPause
 * serializes the WebView history back into those preferences under "parcel". A launch sets
 * mPlaceId and notifies the service; onServiceNotification later compares the service's result
 * with mPlaceId and, on a match, starts the game activity and finishes this one. The back key,
 * once history runs out, and the grid button both return to the native main activity.
 */
package com.fenrotor.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class ActivityWebView extends RobloxActivity
{
    private static final String TAG = "webview";

    private ImageButton                mGridImageButton        = null;
    private TextView                   mUrlBar                 = null;
    private LinearLayout               mRobuxLayout            = null;
    private LinearLayout               mTicketsLayout          = null;
    private TextView                   mRobuxBalanceTextView   = null;
    private TextView                   mTicketsTextView        = null;
    private WebView                    mWebView                = null;
    /**
     * Last URL this screen chose to show, set from the intent extra, the override, restored
     * history or a link the client loaded itself; onResume reuses it when no intent URL or
     * purchase flag applies.
     */
    private String                     mWebViewUrl             = null;
    /**
     * Place ID of the launch in flight, kept as text; it has a leading "-" when the launch was by
     * user ID, and onServiceNotification proceeds only when the service reports this same number.
     */
    private String                     mPlaceId                = null;
    private Handler                    mHandler                = null;
    /**
     * True between onResume and onPause; the delayed task posted in onResume checks it so
     * background processes are killed only while this screen is still showing.
     */
    private boolean                    mIsForeground           = false;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        setContentView(R.layout.activity_webview);

        Log.i(TAG, "in WebView.onCreate");

        RobloxApplication app = (RobloxApplication)getApplication();
        // When the application reports a critical error the activity finishes at once, skipping
        // all view, handler and WebView setup below.
        if (app.checkShowCriticalError())
        {
            Log.i(TAG, "Trying to create WebView after critical error.");
            finish();
        }
        else
        {
            // Main-looper handler that onResume uses to schedule the delayed background-process
            // cleanup.
            mHandler = new Handler(Looper.getMainLooper());

            mGridImageButton = (ImageButton) findViewById(R.id.webview_grid);
            mUrlBar = (TextView) findViewById(R.id.webview_urlbar);
            mRobuxLayout = (LinearLayout) findViewById(R.id.webview_robux_layout);
            mTicketsLayout = (LinearLayout) findViewById(R.id.webview_tickets_layout);
            mRobuxBalanceTextView = (TextView) findViewById(R.id.robux_balance);
            mTicketsTextView = (TextView) findViewById(R.id.tickets_balance);

            // The grid button leaves for the native main activity, the same as pressing back with
            // no WebView history left.
            mGridImageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ActivityWebView.this.goBackToShell();
                }
            });

            mWebViewClientEmbedded = new WebViewClientEmbedded();

            mWebView = (WebView) findViewById(R.id.web_view);

            // Every in-page navigation goes through WebViewClientEmbedded, which rewrites launch
            // URLs and decides what actually loads.
            mWebView.setWebViewClient(mWebViewClientEmbedded);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setUserAgentString(RobloxSettings.userAgent());
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // Show the urlbar in internal builds so we can easily test different URLs.
            mUrlBar.setVisibility(RobloxSettings.isInternalBuild() ? View.VISIBLE : View.INVISIBLE);

            // Alert user if they can't connect to the internet.
            Utils.alertIfNetworkNotConnected(this);

            String baseUrl = RobloxSettings.baseUrl();
            // An unexpected base URL or a disabled crash reporter is shown to the user as an
            // unexpected error, but neither stops setup.
            if (!baseUrl.equals("http://play.example/"))
                Utils.alertUnexpectedError(this, "baseUrl: " + baseUrl);

            if (!RobloxSettings.enableBreakpad())
                Utils.alertUnexpectedError(this, "Breakpad Disabled");
        }
    }

    @Override
    protected void onResume()
    {
        // Report a critical error recorded by another process.
        File brProcessCriticalErrorFile = new File(getCacheDir(), RobloxSettings.exceptionReasonFilename());
        // The file is deleted after reading so the same error is shown once, and only its first
        // line becomes the alert text.
        if (brProcessCriticalErrorFile.exists())
        {
            // Read the first line to give a message to the user with.
            List<String> lines = Utils.readTextFile(brProcessCriticalErrorFile.toString());
            brProcessCriticalErrorFile.delete();

            Utils.alertUnexpectedError(this, lines.get(0));
        }

        String url = null;

        // When returning from a purchase, show the builders club URL.
        Intent intent = getIntent();
        if (intent != null)
            url = intent.getStringExtra("roblox_url");

        // The purchase flag is written in shouldOverrideUrlLoading just before a store purchase
        // starts; when set it takes priority over any intent URL and is removed with a synchronous
        // commit so later resumes do not see it.
        boolean fromInAppPurchaseCallback = mKeyValues.getBoolean("isReturningFromPurchase",
                false);
        if (fromInAppPurchaseCallback)
        {
            url = RobloxSettings.buildersClubUrl();
            mKeyValues.edit().remove("isReturningFromPurchase").commit();
        }
        else if (url == null)
        {
            // If useWebURLOverride is turned on, use the RobloxSettings value to
            // override the web url.
            if(RobloxSettings.useWebURLOverride() && RobloxSettings.webViewURLOverride() != null)
            {
                // The override is used only when enabled and non-null, and saved history is then
                // not restored.
                mWebViewUrl = RobloxSettings.webViewURLOverride();
            }
            else
            {
                // Restore the WebView history saved in the preferences.
                String parcelStr = mKeyValues.getString("parcel", "");

                // History was stored by writeWebViewUrl as Base64 of a marshalled Parcel holding
                // the WebView state Bundle; decoding reverses those steps and rewinds the parcel
                // to position 0 before reading the Bundle.
                if (parcelStr != null) {
                    Parcel parcel = Parcel.obtain();
                    try {
                        byte[] buff = Base64.decode(parcelStr, Base64.DEFAULT);
                        parcel.unmarshall(buff, 0, buff.length);
                        parcel.setDataPosition(0);
                        Bundle wvBundle = parcel.readBundle();
                        // A restored Bundle puts the WebView back on its saved page, whose URL
                        // becomes the one to show; a missing or empty Bundle falls back to the
                        // games URL.
                        if (wvBundle != null && !wvBundle.isEmpty()) {
                            mWebView.restoreState(wvBundle);

                            mWebViewUrl = mWebView.getUrl();
                        } else {
                            mWebViewUrl = RobloxSettings.gamesUrl();
                        }
                    } catch (Exception ex) {
                        // Any decode or restore failure is only logged, and mWebViewUrl then keeps
                        // whatever value it held before.
                        Log.e(TAG, "Error reading in WebView bundle.");
                    } finally {
                        // The parcel is taken from a pool, so it is recycled on both the success
                        // and failure paths.
                        parcel.recycle();
                    }
                }
            }
            // The chosen page for the case without an intent URL; an intent URL, in the branch
            // below, is also remembered in mWebViewUrl.
            url = mWebViewUrl;
         }
        else
            mWebViewUrl = url;

        Log.i(TAG, "=> " + url);
        Utils.sendAnalytics(this, "WebView", url);

        mUrlBar.setText(url);

        // Avoid reloading the url again in webview if it is already loaded.
        String currentUrl = mWebView.getUrl();
        // restoreState may already have put the WebView on this URL, which this check keeps from
        // loading a second time.
        if (currentUrl == null || !currentUrl.equals(url))
            mWebView.loadUrl(url);

        Utils.sendAnalyticsScreen(this, "WebViewScreen");
        Utils.onRateMeMaybe(this);

        mIsForeground = true;

        // Kill background processes after a short delay if we are still in the foreground.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs 2000 ms later on the main thread; if onPause ran in between, mIsForeground
                // is false and nothing is killed.
                if (mIsForeground)
                    Utils.killBackgroundProcesses(ActivityWebView.this);
            }
        }, 2000/*ms*/);

        // For debugging the game client, we can pass an extra in the intent to launch the place.
        if (RobloxSettings.isInternalBuild() && intent != null && intent.getBooleanExtra("forceLaunchDebug", false))
        {
            // The built URL contains "/games/start?" and a placeid parameter, so passing it
            // straight to the client's override method runs the normal launch path without a page
            // click, e.g. extra roblox_placeid 1818 ends in "placeid=1818".
            final String kStartGamePathFormatStr = RobloxSettings.baseUrl() + "/games/start?placeid=";
            url = kStartGamePathFormatStr + intent.getStringExtra("roblox_placeid");
            mWebViewClientEmbedded.shouldOverrideUrlLoading(mWebView, url);
        }

        // The superclass resume and the store manager's resume hook run only after the page has
        // been chosen and loaded.
        super.onResume();

        mStoreMgr.handleActivityResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clearing the flag makes any pending cleanup task do nothing, and the history is then
        // saved so the next onResume can restore it.
        mIsForeground = false;
        writeWebViewUrl();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is always consumed: it steps back in WebView history and, only when none remains,
        // leaves for the native main activity; other keys go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    if (mWebView.canGoBack())
                        mWebView.goBack();
                    else
                        // No more back items, go back to the shell.
                        goBackToShell();

                    return true;
                default:
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onServiceNotification(int notificationId, int result)
    {
        // Only handle the start game result.
        if(notificationId != RobloxService.NOTIFICATION_START_GAME)
            return;

        // The service reports the place ID as an int, so it is turned back into text to compare
        // with mPlaceId; e.g. a user-ID launch stored as "-42" matches a result of -42.
        String resultStr = String.valueOf(result);

        // Ignore if place ID is bogus or the one from the service does not match what we requested.
        if(mPlaceId == null || !mPlaceId.equals(resultStr))
        {
            Log.i(TAG, Utils.format("Mismatched place ID %s != %s ", mPlaceId, resultStr));
            return;
        }

        // The game activity receives this process's ID and whether a debugger is attached, along
        // with the place ID and the screen to return to.
        int launcherPid = android.os.Process.myPid();
        boolean launcherDebuggerAttached = Debug.isDebuggerConnected();

        // Log the fact that we are about to launch.
        Log.i(TAG, Utils.format("Launching PlaceId:%s Pid:%d Debuger:%s", mPlaceId, launcherPid, launcherDebuggerAttached ? "attached" : "none"));

        // Launch the game activity.
        Intent intent = new Intent(this, ActivityGlView.class);
        // NEW_TASK with CLEAR_TOP starts the game activity, clearing any activities above an
        // existing instance of it, and finish removes this screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("roblox_placeid", mPlaceId);
        intent.putExtra("roblox_launcher_pid", launcherPid);
        intent.putExtra("roblox_launcher_debugger_attached", launcherDebuggerAttached);
        intent.putExtra("roblox_back_activity", "ActivityWebView");
        startActivity(intent);
        finish();
    }

    @Override
    public void onUserInfoChanged(boolean showToastForError)
    {
        // Show or hide tickets based on whether we have a logged in user or not.
        mRobuxLayout.setVisibility(mLoggedIn ? View.VISIBLE : View.INVISIBLE);
        mTicketsLayout.setVisibility(mLoggedIn ? View.VISIBLE : View.INVISIBLE);

        // Always update the balance values.
        mRobuxBalanceTextView.setText(" " + mRobuxBalance);
        mTicketsTextView.setText(" " + mTicketsBalance);
    }

    /**
     * Saves the WebView's back/forward state rather than only a URL: the state Bundle is written
     * to a Parcel, marshalled to bytes, Base64-encoded and stored under "parcel", the format
     * onResume decodes.
     */
    protected void writeWebViewUrl()
    {
        SharedPreferences.Editor editor = mKeyValues.edit();

        // Serialize the WebView contents for later restoration.
        Bundle wvBundle = new Bundle();
        WebBackForwardList bwList = mWebView.saveState(wvBundle);

        // When saveState returns null nothing is written, so any previously saved history stays in
        // place.
        if (bwList != null) {
            Parcel parcel = Parcel.obtain();
            wvBundle.writeToParcel(parcel, 0);

            String bundledString = null;

            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(parcel.marshall());
                bundledString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                Log.i(TAG, "Writing web history");
            } catch (Exception ex) {
                Log.e(TAG, "Error serializing WebView bundle.");
            } finally {
                parcel.recycle();
            }

            // Only a successful encoding is stored; apply writes asynchronously, unlike the commit
            // used in onResume.
            if (bundledString != null) {
                editor.putString("parcel", bundledString);
                editor.apply();
            }
        }
    }

    /**
     * Starts the native main activity, tagging this screen as the one it came from, and finishes
     * this one.
     */
    public void goBackToShell()
    {
        Intent intent = new Intent(this, ActivityNativeMain.class);
        intent.putExtra("roblox_back_activity", "ActivityWebView");
        startActivity(intent);
        finish();
    }

    private WebViewClientEmbedded mWebViewClientEmbedded = null;

    /**
     * Always returns true, so the WebView never loads a URL by itself; only the final branch loads
     * the URL explicitly, keeping the URL bar and mWebViewUrl in step with the page.
     */
    private class WebViewClientEmbedded extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString)
        {
            Log.i(TAG, "-> " + urlString);

            // Convert special game launch URLs into a game start URL.
            if (urlString.startsWith("example-player:"))
            {
                // The text after the scheme prefix is cut at the first '+', e.g.
                // "example-player:1818+xyz" gives place ID 1818 and becomes a start-game URL; a
                // '+' at position 0 is not cut.
                String placeId = urlString.substring("example-player:".length());
                int offset = placeId.indexOf('+');
                if (offset > 0)
                    placeId = placeId.substring(0, offset);

                urlString = "http://play.example/games/start?placeid=" + placeId;
            }
            else if (urlString.indexOf("/guest/play") >= 0)
            {
                // Guest-play and browser-launch links are rewritten only when they carry a placeId
                // query parameter; otherwise they fall through to the plain load below.
                String placeId = Uri.parse(urlString).getQueryParameter("placeId");
                if (placeId != null)
                    urlString = "http://play.example/games/start?placeid=" + placeId;
            }
            else if (urlString.indexOf("/Example/browser-launch") >= 0)
            {
                String placeId = Uri.parse(urlString).getQueryParameter("placeId");
                if (placeId != null)
                    urlString = "http://play.example/games/start?placeid=" + placeId;
            }

            // Stop here if there is no network connection.
            if (Utils.alertIfNetworkNotConnected(ActivityWebView.this))
                return true;

            // With no network connection the navigation is dropped after the alert, and after a
            // critical error it is dropped with only a log line.
            RobloxApplication app = (RobloxApplication)getApplication();
            if (app.checkShowCriticalError())
                Log.i(TAG, "Trying to use WebView after critical error.");
            else
            {
                Utils.sendAnalytics(ActivityWebView.this, "WebView", urlString);
                // Start-game URLs launch a game instead of loading; a device recorded as
                // unsupported by DeviceBlacklistChecker blocks the launch unless settings mark it
                // skippable.
                if (urlString.indexOf("/games/start?") > -1)
                {
                    String deviceBlacklistString = RobloxSettings.deviceNotSupportedString();
                    if (deviceBlacklistString != null && !RobloxSettings.deviceNotSupportedSkippable())
                    {
                        Utils.alertExclusivelyFormatted(ActivityWebView.this, R.string.UnsupportedDevice, deviceBlacklistString);
                        return true;
                    }

                    Uri uri = Uri.parse(urlString);
                    // The lowercase "placeid" matches the start-game URLs built above, while the
                    // links they came from used "placeId".
                    mPlaceId = uri.getQueryParameter("placeid");

                    if (mPlaceId == null)
                    {
                        // With no place ID the user ID is tried and stored with a leading minus,
                        // e.g. userID=42 becomes "-42" and is sent as -42.
                        mPlaceId = uri.getQueryParameter("userID");

                        if (mPlaceId == null)
                            Utils.alertUnexpectedError(ActivityWebView.this, "Missing placeid or userID");
                        else
                        {
                            // Send notification to the service to launch the game client with the negated user ID.
                            mPlaceId = "-" + mPlaceId;
                            Log.i(TAG, Utils.format("Signalling Service PlaceId:%s", mPlaceId));

                            // Do not signal game when update dialog has been presented to the user
                            UpgradeCheckHelper.UpgradeStatus status = UpgradeCheckHelper.showUpdateDialogIfRequired(ActivityWebView.this);

                            // When the upgrade check shows a recommended or required update
                            // dialog, no launch is signalled, though mPlaceId stays set.
                            if (status != UpgradeCheckHelper.UpgradeStatus.Recommended && status != UpgradeCheckHelper.UpgradeStatus.Required)
                            {
                                try
                                {
                                    doNotifyService(RobloxService.NOTIFICATION_START_GAME, Integer.parseInt(mPlaceId));
                                    // The URL is flushed to disk only after the service was
                                    // notified; a non-numeric or out-of-int-range ID skips both
                                    // and shows an error.
                                    HttpAgent.flushToDisk(getCacheDir(), urlString);
                                }
                                catch (NumberFormatException e)
                                {
                                    Utils.alertUnexpectedError(ActivityWebView.this, "Bad placeid or userID");
                                }
                            }
                        }
                    }
                    else
                    {
                        // Send notification to the service to launch the game client with the place ID.
                        Log.i(TAG, Utils.format("Signalling Service PlaceId:%s", mPlaceId));

                        // Do not signal game when update dialog has been presented to the user
                        UpgradeCheckHelper.UpgradeStatus status = UpgradeCheckHelper.showUpdateDialogIfRequired(ActivityWebView.this);

                        if (status != UpgradeCheckHelper.UpgradeStatus.Recommended && status != UpgradeCheckHelper.UpgradeStatus.Required)
                        {
                            // placeid must be a decimal int. Non-numeric or out-of-range text
                            // makes parseInt throw, and the user is told instead.
                            try
                            {
                                doNotifyService(RobloxService.NOTIFICATION_START_GAME, Integer.parseInt(mPlaceId));
                                HttpAgent.flushToDisk(getCacheDir(), urlString);
                            }
                            catch (NumberFormatException e)
                            {
                                Utils.alertUnexpectedError(ActivityWebView.this, "Bad placeid or userID");
                            }
                        }
                    }
                }
                else if (urlString.indexOf("mobile-app-upgrades/buy?") > -1)
                {
                    // A null store manager means purchasing is unavailable; the user is told and
                    // the failure is reported with the URL suffixed.
                    if (mStoreMgr == null)
                    {
                        Utils.alertExclusively(ActivityWebView.this, "Please upgrade your Android Version to allow Purchasing");
                        Utils.sendAnalytics(ActivityWebView.this, "WebView", urlString+"/PurchaseFailedDueToOldAndroidVersion");
                    }
                    else
                    {
                        // Remember that we are returning from a purchase.
                        SharedPreferences.Editor editor = mKeyValues.edit();
                        // The flag is set before the purchase starts so the next onResume shows
                        // the builders-club page, and it stays set even if the purchase call then
                        // fails.
                        editor.putBoolean("isReturningFromPurchase", true);
                        editor.apply();

                        // A false result means the store could not start the purchase, which the
                        // user is told about.
                        boolean webStorePurchaseSuccessful = mStoreMgr.doInAppPurchaseForUrl(ActivityWebView.this, urlString, mUsername);

                        if (!webStorePurchaseSuccessful)
                        {
                            Utils.alertExclusively(ActivityWebView.this, "Please setup Google Play Store to make purchases.");
                            Utils.sendAnalytics(ActivityWebView.this, "StoreManager", "PurchaseFailedDueToGooglePlayStoreNotSetup");
                        }
                    }
                }
                else
                {
                        // Any other URL loads in this WebView and becomes the URL shown in the bar
                        // and remembered for onResume.
                        mUrlBar.setText(urlString);
                        view.loadUrl(urlString);
                        mWebViewUrl = urlString;
                }
            }

            return true;
        }
    }
}
