/*
 * Runs the native start screen: the login form, the logged-in dashboard with sidebar and search,
 * the sign-up and about fragments, and navigation out to ActivityWebView. onCreate picks a phone
 * or tablet layout, binds its views into fields and wires listeners; internal builds also get an
 * environment spinner and a debug place launcher. onResume redraws through onUserInfoChanged,
 * which sets the main and sidebar flippers to child 0 for the login form or child 1 for logged-in
 * content. Each login, play-now and sign-up path first copies the form into inherited state with
 * propigateLoginKeyValues. Web pages open by starting ActivityWebView with a roblox_url extra and
 * finishing this activity.
 */
package com.fenrotor.client;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.jirbo.adcolony.AdColony;
import com.mobileapptracker.MobileAppTracker;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Implements the sign-up callbacks so FragmentSignUp can report cancel or success back to this
 * activity.
 */
public class ActivityNativeMain extends RobloxActivity
        implements FragmentSignUp.SignUpCallbacks {

    Activity mActivity = null;
    /**
     * Main flipper: child 0 holds the login form; child 1 is shown both after a login and for
     * play-now when a field is empty.
     */
    ViewFlipper mViewFlipper = null;
    /**
     * The fragment most recently created by onSignUp, kept so onFragmentSignUpCancel removes that
     * same instance; null until the first sign-up.
     */
    FragmentSignUp mFragmentSignUp = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every id looked up below without a null check must exist in whichever layout is chosen
        // here; logout2, both sidebar buttons and the debug button are null-checked where they are
        // wired.
        if( RobloxSettings.isPhone() ) {            
            setContentView(R.layout.activity_native_main_phone);
        }
        else {
            setContentView(R.layout.activity_native_main);
        }

        mActivity = this;
        mViewFlipper = (ViewFlipper)findViewById(R.id.view_flipper);
        initializeAdColony();

        // Form fields are prefilled from the inherited mUsername, mPassword and mRememberPassword
        // values.
        mUsernameEditText = (EditText)findViewById(R.id.username);
        mUsernameEditText.setText(mUsername);

        mPasswordEditText = (EditText)findViewById(R.id.password);
        mPasswordEditText.setText(mPassword);

        mRememberPasswordCheckBox = (CheckBox)findViewById(R.id.remember_password);
        mRememberPasswordCheckBox.setChecked(mRememberPassword);

        // hideKeyboard moves focus to this view so the text fields give it up.
        mFocusableView = findViewById(R.id.focusable_view);

        mSidebarViewFlipper = (ViewFlipper)findViewById(R.id.sidebar_flipper);
        mThumbnailUrlImageView = (ImageView)findViewById(R.id.thumbnail_url);
        mUsernameTextView = (TextView)findViewById(R.id.username_textview);
        mRobuxBalanceTextView = (TextView)findViewById(R.id.robux_balance);
        mTicketsTextView = (TextView)findViewById(R.id.tickets_balance);
        mSearchEditText = (EditText)findViewById(R.id.search);
        mLogoutImageView = (ImageView)findViewById(R.id.logout);
        mLogoutImageView2 = (ImageView)findViewById(R.id.logout2);
        mSidebarSignUp = (Button)findViewById(R.id.sidebar_sign_up);
        mSidebarLogin = (Button)findViewById(R.id.sidebar_login);
        mSiteAlertWebView = (WebView)findViewById(R.id.siteAlertWebView);
        // Starts hidden; onLogout hides it again.
        mSiteAlertWebView.setVisibility(View.GONE);
        mSpinnerEnvironment = (Spinner)findViewById(R.id.spinner_environment);

        // Debug elements
        mLaunchPlaceDebugButton = (Button)findViewById(R.id.buttonLaunchPlace);
        mPlaceIdDebugEditText = (EditText)findViewById(R.id.editTextPlaceID);

        // Only internal builds get the environment spinner and debug place launcher; other builds
        // hide all three views in the else branch.
        if( RobloxSettings.isInternalBuild() ) {
            // The same tablet check picks which list fills the spinner and which debug base URL
            // setter is called on selection.
            int resource = RobloxSettings.isTablet() ? R.array.EnvironmentArray : R.array.EnvironmentArrayMobile;
            ArrayAdapter<CharSequence> envAdapter = ArrayAdapter.createFromResource(mActivity, resource,
                    android.R.layout.simple_spinner_item);
            envAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerEnvironment.setAdapter(envAdapter);

            // Position 0 is set without animation and the listener is attached in a posted
            // Runnable, after the setup already queued on the UI thread, so the initial selection
            // is not reported as a user choice; only later picks change the debug base URL.
            mSpinnerEnvironment.setSelection(0, false);
            mSpinnerEnvironment.post(new Runnable() {
                public void run() {
                    mSpinnerEnvironment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            if (RobloxSettings.isTablet()) {
                                RobloxSettings.setBaseUrlDebug(parent.getItemAtPosition(pos).toString());
                            } else {
                                RobloxSettings.setBaseMobileUrlDebug(parent.getItemAtPosition(pos).toString());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });
            if (mLaunchPlaceDebugButton != null)
                mLaunchPlaceDebugButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Launches only when the place id text is non-empty; the id is passed as a
                        // string along with forceLaunchDebug, and this activity finishes.
                        if (mPlaceIdDebugEditText != null && !mPlaceIdDebugEditText.getText().toString().isEmpty()) {
                            Intent intent = new Intent(ActivityNativeMain.this, ActivityWebView.class);
                            intent.putExtra("roblox_placeid", mPlaceIdDebugEditText.getText().toString());
                            intent.putExtra("forceLaunchDebug", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
        } else {
            // These three views are hidden with no null check, so each must exist in the chosen
            // layout.
            mSpinnerEnvironment.setVisibility(View.GONE);
            mPlaceIdDebugEditText.setVisibility(View.GONE);
            mLaunchPlaceDebugButton.setVisibility(View.GONE);
        }

        // Update to latest version if available
        UpgradeCheckHelper.checkForUpdate();
        // The blacklist check runs on the thread pool, in parallel with the other tasks, keyed by
        // the device model.
        new DeviceBlacklistChecker(Build.MODEL, RobloxSettings.blacklistUrl(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        // The default thumbnail stays until onUserInfoChanged loads one from a non-empty
        // mThumbnailUrl.
        mThumbnailUrlImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_thumbnail));

        mUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next or Enter in the username field moves focus to the password field instead of
                // submitting.
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    mPasswordEditText.requestFocus();
                    return true;
                }
                return false;
            }
        });
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go or Enter in the password field runs the same checks as the login button.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    onExecuteLogin(null);
                    return true;
                }
                return false;
            }
        });
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO ||
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // The query is URL-encoded as UTF-8, so "obby race" becomes "obby+race"; if
                    // encoding throws, searchText stays at its initial value.
                    String searchText = "";
                    try {
                        searchText = URLEncoder.encode(v.getText().toString(), "UTF-8");
                    } catch (UnsupportedEncodingException ex) {}

                    Intent intent = new Intent(ActivityNativeMain.this, ActivityWebView.class);
                    intent.putExtra("roblox_url", RobloxSettings.searchGamesUrl(searchText));
                    // Naming this activity as the back activity lets the web view know where it
                    // came from; onResume reacts to the same extra on this activity's own intent.
                    intent.putExtra("roblox_back_activity", "ActivityNativeMain");
                    startActivity(intent);
                    finish();

                    return true;
                }
                return false;
            }
        });

        // One listener serves both logout images; the second image is absent in some layouts.
        OnClickListener logoutOnClick = new OnClickListener(){
            public void onClick(View view) {
                onLogout();
            }
        };
        mLogoutImageView.setOnClickListener(logoutOnClick);
        if( mLogoutImageView2 != null ) {
            mLogoutImageView2.setOnClickListener(logoutOnClick);
        }
        if( mSidebarSignUp != null ) {
            mSidebarSignUp.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Shows the login page of the main flipper before opening the sign-up fragment
                    // over the root view.
                    mViewFlipper.setDisplayedChild(0);
                    onSignUp(null);
                }
            });
        }
        if( mSidebarLogin != null ) {
            mSidebarLogin.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Only switches back to the login form and records the screen; no request is
                    // made.
                    mViewFlipper.setDisplayedChild(0);
                    Utils.sendAnalyticsScreen(ActivityNativeMain.this, "LoginScreen");
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.killBackgroundProcesses(this);
        // Redraws from inherited login state and sends a screen event on every resume.
        onUserInfoChanged(true);

        // When logged out and started with a roblox_back_activity extra, the activity runs
        // play-now at once, which either shows the play-now view or logs in with saved
        // credentials.
        if( !mLoggedIn ) {
            Intent intent = getIntent();
            if( intent != null ) {
                if( intent.hasExtra("roblox_back_activity") ) {
                    onPlayNow(null);
                }
            }
        }

        // Non-null only once initializeMAT has run.
        if (mobileAppTracker != null) {
            mobileAppTracker.setReferralSources(this);
            mobileAppTracker.measureSession();
        }
        // The site alert is fetched again on every resume.
        new SiteAlertAsyncTask(mSiteAlertWebView).execute();
        // AdColony.resume here pairs with AdColony.pause in onPause.
        AdColony.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdColony.pause();
    }

    @Override
    public void onUserInfoChanged(boolean trackScreen) {
        if(mLoggedIn) {
            mUsernameEditText.setText(mUsername);
            // The thumbnail loads on the thread pool only for a non-null, non-empty URL; otherwise
            // the current image stays.
            if( mThumbnailUrl != null && !mThumbnailUrl.equals("") ) {
                new ImageViewHttpLoader((ImageView)findViewById(R.id.thumbnail_url), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { mThumbnailUrl });
            }
            mUsernameTextView.setText(mUsername);
            // Balances get a leading space, so a balance of 150 shows as " 150".
            mRobuxBalanceTextView.setText(" " + mRobuxBalance);
            mTicketsTextView.setText(" " + mTicketsBalance);

            // Both flippers move to their logged-in child.
            mSidebarViewFlipper.setDisplayedChild(1);
            mViewFlipper.setDisplayedChild(1);

            if( trackScreen ) {
                Utils.sendAnalyticsScreen(this, "LoggedInScreen");
            }
        }
        else {
            // Only the sidebar resets; the main flipper is left alone, so a play-now view set by
            // onPlayNow stays visible.
            mSidebarViewFlipper.setDisplayedChild(0);
            if( trackScreen ) {
                Utils.sendAnalyticsScreen(this, "LogInScreen");
            }
        }
        // The keyboard is hidden in both branches.
        hideKeyboard();
    }

    public void hideKeyboard() {
        // Focus moves first, so getCurrentFocus returns the placeholder view and its window token
        // is used to hide the keyboard.
        mFocusableView.requestFocus();
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                             InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //
    // SignUp Callbacks
    //
    
    @Override
    public void onFragmentSignUpCancel() {
        // Removes the fragment stored by onSignUp; executePendingTransactions applies the removal
        // synchronously, so code after this call sees it gone.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(mFragmentSignUp);
        ft.commit();
        fm.executePendingTransactions();
    }

    @Override
    public void onFragmentSignUpOk(JSONObject response) {
        // The fragment is removed before onLogin runs with the sign-up response.
        onFragmentSignUpCancel();
        onLogin(response, true);
    }

    //
    // Sign In stuff
    //

    private void propigateLoginKeyValues() {
        // Copies the form into inherited fields and persists them through writeLoginKeyValues, so
        // the saved values match what is on screen before any login or sign-up uses them.
        mUsername = mUsernameEditText.getText().toString();
        mPassword = mPasswordEditText.getText().toString();
        mRememberPassword = mRememberPasswordCheckBox.isChecked();
        writeLoginKeyValues();
    }

    @Override
    protected void onLogout() {
        // After the base logout, the password field is cleared but the username is kept, and both
        // flippers return to the login view.
        super.onLogout();
        Utils.sendAnalytics(this, "ActivityNativeMain", "logout");
        mPasswordEditText.setText("");
        mViewFlipper.setDisplayedChild(0);
        mSidebarViewFlipper.setDisplayedChild(0);
        mSiteAlertWebView.setVisibility(View.GONE);
    }

    public void onNop(View view) {
    }

    /**
     * An existing session is ended first, then the form is read again; with either field empty,
     * e.g. username "ana" and no password, the play-now view shows (main child 1, sidebar child 0)
     * with no request, otherwise a login starts.
     */
    public void onPlayNow(View view) {
        if( mLoggedIn ) {
            onLogout();
        }
        propigateLoginKeyValues();
        if( mUsername.isEmpty() || mPassword.isEmpty()) {
            mSidebarViewFlipper.setDisplayedChild(0);
            mViewFlipper.setDisplayedChild(1);
            hideKeyboard();
            new SiteAlertAsyncTask(mSiteAlertWebView).execute();
            Utils.sendAnalyticsScreen(this, "PlayNowScreen");
        }
        else {
            // The cast to Void[] passes a null varargs array to executeOnExecutor.
            new LoginAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        }
    }

    public void onRememberPassword(View view) {
        propigateLoginKeyValues();
    }

    /**
     * Checks the username before the password, so only one alert shows at a time; only when both
     * are non-empty does it start the login and reload the site alert.
     */
    public void onExecuteLogin(View ignored) {
        propigateLoginKeyValues();
        if( mUsername.isEmpty() ) {
            Utils.alertExclusively(this, R.string.NoSignupUsernameError);
        }
        else if( mPassword.isEmpty() ) {
            Utils.alertExclusively(this, R.string.NoSignupPasswordError);
        }
        else {
            new LoginAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            new SiteAlertAsyncTask(mSiteAlertWebView).execute();
        }
    }
    
    /**
     * The sign-up fragment replaces the activity_root content and is pushed on the back stack, so
     * Back returns to this screen; the commit is applied immediately.
     */
    public void onSignUp(View ignored) {
        propigateLoginKeyValues();
        FragmentSignUp f = new FragmentSignUp();
        f.setSignUpCallbacks(this);
        mFragmentSignUp = f;

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.activity_root, f);
        ft.addToBackStack(null);
        ft.commit();
        fm.executePendingTransactions();

        Utils.sendAnalytics(this, "ActivityNativeMain", "signup");
        Utils.sendAnalyticsScreen(this, "SignUpScreen");
    }
    
    /**
     * Uses the same replace-and-back-stack pattern as onSignUp, but the fragment is not stored, no
     * callbacks are set and the commit is not forced.
     */
    public void onAbout(View ignored) {
        FragmentAbout f = new FragmentAbout();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.activity_root, f);
        ft.addToBackStack(null);
        ft.commit();
        Utils.sendAnalytics(this, "ActivityNativeMain", "about");
    }

    /**
     * Maps a clicked view id to its page URL; any other id yields null.
     */
    private String getUrl(View view) {
        String url = null;
        switch( view.getId() ) {
            case R.id.builders_club:
                url =  RobloxSettings.buildersClubUrl();
                break;
            case R.id.catalog:
                url =  RobloxSettings.catalogUrl();
                break;
            case R.id.forums:
                url =  RobloxSettings.forumsUrl();
                break;
            case R.id.games:
                url =  RobloxSettings.gamesUrl();
                break;
            case R.id.groups:
                url =  RobloxSettings.groupsUrl();
                break;
            case R.id.inventory:
                url =  RobloxSettings.inventoryUrl();
                break;
            case R.id.messages:
                url =  RobloxSettings.messagesUrl();
                break;
            case R.id.profile:
                url =  RobloxSettings.profileUrl();
                break;
        }
        return url;
    }

    /**
     * Logged-out users may open only games; tapping catalog while logged out shows the must-login
     * alert, while games opens the web view.
     */
    public void onMainImageButton(View view) {
        String url = getUrl(view);
        if( url == null ) {
            Utils.alertUnexpectedError(ActivityNativeMain.this, "Unimplemented");
        }
        else if( !mLoggedIn && view.getId() != R.id.games ) {
            Utils.sendAnalytics(ActivityNativeMain.this, "MainImageButtonNotLoggedIn", url);
            Utils.alertExclusively(ActivityNativeMain.this, R.string.YouMustLogin);
        }
        else {
            Utils.sendAnalytics(ActivityNativeMain.this, "ActivityNativeMain", url);
            Intent intent = new Intent(this, ActivityWebView.class);
            intent.putExtra("roblox_url", url);
            intent.putExtra("roblox_back_activity", "ActivityNativeMain");
            startActivity(intent);
            finish();
        }
    }

    /**
     * Set only by initializeMAT.
     */
    MobileAppTracker mobileAppTracker = null;
    private void initializeMAT() {
        MobileAppTracker.init(getApplicationContext(), "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
        mobileAppTracker = MobileAppTracker.getInstance();

        // A user counts as existing if a gaClientId file exists in the app files directory or a
        // non-zero last_version_code is stored; a fresh install with neither is not marked.
        File googleAnalyticsTrace = new File(getApplicationContext().getFilesDir() + "/gaClientId");
        int lastVersionCode = mKeyValues.getInt("last_version_code", 0);

        boolean isExistingUser = googleAnalyticsTrace.exists() || lastVersionCode != 0;

        if (isExistingUser) {
            mobileAppTracker.setExistingUser(true);
        }

        // The advertising ID lookup blocks and is not allowed on the main thread, so it runs on a
        // new thread; on any of the caught exceptions the tracker gets the ANDROID_ID instead.
        new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException | NullPointerException ex) {
                            mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                }
            }).start();
    }

    private void initializeAdColony() {
        // Stays empty if the package lookup fails, giving "version:,store:google".
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String appId = "YOUR_ADCOLONY_APP_ID";
        String zoneId = "YOUR_ADCOLONY_ZONE_ID";

        // A versionName v gives the options string "version:v,store:google".
        String options = "version:" + version + ",store:google";
        AdColony.configure(this, options, appId, zoneId);
    }
    
    /**
     * Set by onCreate.
     */
    public WebView mSiteAlertWebView = null;
    /**
     * The view fields below are null until onCreate binds them.
     */
    EditText mUsernameEditText = null;
    EditText mPasswordEditText = null;
    CheckBox mRememberPasswordCheckBox = null;
    View mFocusableView = null;
    ViewFlipper mSidebarViewFlipper = null;
    ImageView mThumbnailUrlImageView = null;
    TextView mUsernameTextView = null;
    TextView mRobuxBalanceTextView = null;
    TextView mTicketsTextView = null;
    EditText mSearchEditText = null;
    ImageView mLogoutImageView = null;
    /**
     * May be null in layouts without a second logout image.
     */
    ImageView mLogoutImageView2 = null;
    Button mSidebarSignUp = null;
    Button mSidebarLogin = null;
    Spinner mSpinnerEnvironment = null;    
    /**
     * May be null; the listener is attached only when it is present.
     */
    Button mLaunchPlaceDebugButton = null;
    EditText mPlaceIdDebugEditText = null;
}
