/*
 * Runs the main client screen: a login form inside a ViewFlipper, a left drawer holding an
 * expandable sidebar, and a content area whose page fragments are created once and cached per
 * class. The username and password fields show placeholder words while empty by swapping text and
 * input type on focus changes, and propigateLoginKeyValues copies both fields into private
 * preferences before every login-related action. onExecuteLogin saves the fields, flips to the
 * second child, shows a progress alert and starts LoginAsyncTask. That task posts the encoded
 * credentials in the background, then on the UI thread either fills the header views from the JSON
 * reply or calls logout and reports the failure.
 */
package com.fenrotor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ViewFlipper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNativeSidebar extends RobloxActivity 
{
    private static final String TAG = "roblox_client";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    
    /**
     * Refers to this activity so the anonymous listeners and the inner task can build dialogs with
     * it.
     */
    Activity mActivity;
    ViewFlipper mViewFlipper = null;
    SharedPreferences mKeyValues = null;
    EditText mUsernameEditText = null;
    EditText mPasswordEditText = null;
    String mUsername = null;
    String mPassword = null;
    /**
     * Shared by the "more" dialog and the logging-in alert; onResume and onPostExecute cancel
     * whichever one it holds and then set it to null.
     */
    AlertDialog mAlertDialog = null;
    DrawerLayout mDrawer = null;
    AnimatedExpandableListView mSidebar = null;
    ImageView mHamburger = null;
    ImageView mThumbnailUrlImageView = null;
    TextView mUsernameTextView = null;
    TextView mRobuxBalanceTextView = null;
    TextView mTicketsTextView = null;
    EditText mSearchEditText = null;
    TextView mMore = null;
    /**
     * These session values are filled by a successful login and reset to their defaults by logout.
     */
    int mUserID = 0;
    String mThumbnailUrl = null;
    int mRobuxBalance = 0;
    int mTicketsBalance = 0;
    boolean mIsAnyBuildersClubMember = false;
    /**
     * Keyed by fragment class, so every page that maps to the same class reuses one fragment
     * instance.
     */
    Map<Class, Fragment> mFragmentTable = null;
  
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_sidebar);
        mActivity = this;
        
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

        // Initialize HTTP helper
        HttpAgent.onCreate(this);
        
        // Retrieve username from storage.
        mKeyValues = getPreferences(MODE_PRIVATE);
        mUsernameEditText = (EditText)findViewById(R.id.username);
        // On first launch nothing is stored, so the field shows the UsernameWord resource, which
        // the focus handler treats as a placeholder.
        mUsername = mKeyValues.getString(ActivityNativeSidebar.USERNAME_KEY, getResources().getString(R.string.UsernameWord));
        mUsernameEditText.setText(mUsername);
        
        // Retrieve password from storage.
        mPasswordEditText = (EditText)findViewById(R.id.password);
        mPassword = mKeyValues.getString(ActivityNativeSidebar.PASSWORD_KEY, getResources().getString(R.string.PasswordWord));
        mPasswordEditText.setText(mPassword);
        
        mDrawer = (DrawerLayout) findViewById(R.id.sidebar_drawer);
        mSidebar = (AnimatedExpandableListView) findViewById(R.id.sidebar);
        mSidebar.setAdapter(new SidebarAdapter(this));
        mHamburger = (ImageView) findViewById(R.id.hamburger);
        mThumbnailUrlImageView = (ImageView) findViewById(R.id.thumbnail_url);
        mUsernameTextView = (TextView) findViewById(R.id.username_textview);
        mRobuxBalanceTextView = (TextView) findViewById(R.id.robux_balance);
        mTicketsTextView = (TextView) findViewById(R.id.tickets_balance);
        mSearchEditText = (EditText) findViewById(R.id.search);
        mMore = (TextView) findViewById(R.id.more);
        
        // Create the page fragment cache and show the games page.
        mFragmentTable = new HashMap<Class, Fragment>();
        // The cache must exist before this call, because setPageFragment looks the class up in it.
        setPageFragment(FragmentGamesPage.class);
        
        mUsernameEditText.setOnFocusChangeListener(new OnFocusChangeListener()
	    {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus)
		    {
		    	onUsernameEditTextOnFocusChange(hasFocus);
		    } 
	    });
        
        // Initialize
        onUsernameEditTextOnFocusChange(false);
        
        mUsernameEditText.setOnEditorActionListener(new OnEditorActionListener()
	    {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		    {
	            boolean handled = false;
	            // Moving focus to the password field makes that field's focus listener clear its
	            // placeholder.
	            if (actionId == EditorInfo.IME_ACTION_NEXT) 
	            {
	        		mPasswordEditText.requestFocus();
	                handled = true;
	            }
	            return handled;
           }
	    });
        
        mPasswordEditText.setOnFocusChangeListener(new OnFocusChangeListener()
	    {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus)
		    {
		    	onPasswordEditTextFocusChange(hasFocus);
		    } 
	    });
        
        // Applies the unfocused rules once at start, so a stored placeholder is shown with the
        // visible-password variation and a real stored password is masked.
        onPasswordEditTextFocusChange(false);
        
        mPasswordEditText.setOnEditorActionListener(new OnEditorActionListener()
	    {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		    {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_GO)
	            {
	            	// onExecuteLogin never reads its View argument, so null is passed.
	            	onExecuteLogin(null);
	                handled = true;
	            }
	            return handled;
           }
	    });
        
        mSidebar.setOnGroupClickListener(new OnGroupClickListener() 
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
            {
                // Returning true consumes the click, so the list's default instant expand or
                // collapse does not also run alongside the animated one.
                if (mSidebar.isGroupExpanded(groupPosition)) 
                    mSidebar.collapseGroupWithAnimation(groupPosition); 
                else 
                	mSidebar.expandGroupWithAnimation(groupPosition);
                return true;
            }
        });
        
        mSearchEditText.setOnFocusChangeListener(new OnFocusChangeListener()
	    {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus)
		    {
		    	// Runs on both gaining and losing focus, so the search text is cleared either way.
		    	mSearchEditText.setText("");
		    } 
	    });
        
        mSearchEditText.setOnEditorActionListener(new OnEditorActionListener()
	    {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		    {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_GO)
	            {
	            	Log.i(ActivityNativeSidebar.TAG, "TODO: Search");
	                handled = true;
	            }
	            return handled;
           }
	    });
        
        // Sets the click listener to open and close the drawer
        mHamburger.setOnClickListener(new OnClickListener() 
        {

			@Override
			public void onClick(View view) 
			{
		        if (!mDrawer.isDrawerOpen(Gravity.LEFT)) 
		            mDrawer.openDrawer(Gravity.LEFT);
		        else 
		        	mDrawer.closeDrawer(Gravity.LEFT);
			}
        });

        mMore.setOnClickListener(new OnClickListener() 
        {

			@Override
			public void onClick(View view)
			{
		        Log.i(ActivityNativeSidebar.TAG, "onMainImageButton:" + view.getId());
		        
		        // The user cannot dismiss this dialog; it stays until onResume cancels whatever
		        // mAlertDialog holds.
		        mAlertDialog = new AlertDialog.Builder(mActivity).create();
		        mAlertDialog.setTitle("Opening Webpage.");
		        mAlertDialog.setIcon(R.drawable.crate);
		        mAlertDialog.setCanceledOnTouchOutside(false);
		        mAlertDialog.setCancelable(false);
		        mAlertDialog.show();
		        
		        // Open the web view activity.
		        Intent intent = new Intent(ActivityNativeSidebar.this, ActivityWebView.class);
		        startActivity(intent);
		        // Finishing removes this activity from the back stack, so pressing back in the web
		        // view does not return here.
		        finish();
			}
        });
    }
    
    @Override
	protected void onPause()
	{
		super.onPause();
    	HttpAgent.onPause(getCacheDir(), null);
	}
    
    @Override
	protected void onResume()
	{
		super.onResume();
		HttpAgent.onResume();
		
		// After web view is closed, hide an open window that says it is opening.
		if (mAlertDialog != null)
		{
			mAlertDialog.cancel();
			mAlertDialog = null;
		}
	}
    
    /**
     * "GAMES" is matched without regard to case. Any other name reuses the single cached
     * FragmentWebView and only changes its text: choosing "Profile" and then "Friends" swaps the
     * text of one fragment.
     */
    public void onPageSelected(String pageName)
    {
        if (pageName.equalsIgnoreCase("GAMES"))
        	setPageFragment(FragmentGamesPage.class);
        else
        {
        	FragmentWebView f = (FragmentWebView) setPageFragment(FragmentWebView.class);
        	f.setText(pageName);
        }
        
        mDrawer.closeDrawer(Gravity.LEFT);
    }
    
    /**
     * Returns the cached fragment for the class, creating it through the no-argument constructor
     * on first use. executePendingTransactions runs the replace at once, so a caller such as
     * onPageSelected can call methods on the returned fragment immediately. addToBackStack lets
     * the back key undo each page switch.
     */
    private Fragment setPageFragment(Class fragmentClass)
    {
        Fragment fragment = mFragmentTable.get(fragmentClass);
        if (fragment == null)
        {
			try 
			{
				fragment = (Fragment)fragmentClass.newInstance();
	            mFragmentTable.put(fragmentClass, fragment);
			}
			catch (Exception e) 
			{
				Log.i(ActivityNativeSidebar.TAG, "setPageFragment failed");
			}
        }
        
        // Fragments added by a transaction are not in the layout, so the replace runs for every
        // page added here.
        if (!fragment.isInLayout())
        {
	        FragmentManager fm = getFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.replace(R.id.page_fragment, fragment);
	        ft.addToBackStack(null);
	        ft.commit();
	        fm.executePendingTransactions();
        }
        
        return fragment;
    }
    
    /**
     * Reads both fields into mUsername and mPassword, which LoginAsyncTask later encodes, and
     * stores them. A field that is showing its placeholder word is stored as that word. apply
     * writes the preferences in the background.
     */
    public void propigateLoginKeyValues()
    {
		SharedPreferences.Editor editor = mKeyValues.edit();
		mUsername = mUsernameEditText.getText().toString();
		mPassword = mPasswordEditText.getText().toString();
		editor.putString(ActivityNativeSidebar.USERNAME_KEY, mUsername);
		editor.putString(ActivityNativeSidebar.PASSWORD_KEY, mPassword);
		editor.apply();
    }
    
    /**
     * Gaining focus while the text equals the placeholder clears it. Losing focus with empty text
     * restores the placeholder, for example "" becomes the UsernameWord string.
     */
    public void onUsernameEditTextOnFocusChange(boolean hasFocus)
    {
		mUsername = mUsernameEditText.getText().toString();
		mUsernameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT);
        if (hasFocus)
    	{
        	if (mUsername.equals(getResources().getString(R.string.UsernameWord)))
        		mUsernameEditText.setText("");
    	}
    	else
    	{
    		if (mUsername.equals(""))
        		mUsernameEditText.setText(getResources().getString(R.string.UsernameWord));
    	}
    }
    
    /**
     * The masking password variation is set on focus so typed characters are hidden. On leaving
     * the field, empty text or the placeholder shows the placeholder with the visible variation so
     * the word can be read. Any other text, such as "abc", stays masked.
     */
    public void onPasswordEditTextFocusChange(boolean hasFocus)
    {
    	mPassword = mPasswordEditText.getText().toString();
        if (hasFocus)
    	{
        	if (mPassword.equals(getResources().getString(R.string.PasswordWord)))
        		mPasswordEditText.setText("");
       		mPasswordEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	}
    	else
    	{
    		if (mPassword.equals("") || mPassword.equals(getResources().getString(R.string.PasswordWord)))
    		{
	    		mPasswordEditText.setText(getResources().getString(R.string.PasswordWord));
	    		mPasswordEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    		}
    		else
    			mPasswordEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	}
    }
    
    /**
     * Clears the password and reruns the focus rules, so an unfocused field falls back to the
     * placeholder before both fields are saved. The username is kept.
     */
    public void logout()
    {
    	mPasswordEditText.setText("");
    	onPasswordEditTextFocusChange(mPasswordEditText.hasFocus());
    	propigateLoginKeyValues();
    	mUserID = 0;
    	mRobuxBalance = 0;
    	mTicketsBalance = 0;
    	mThumbnailUrl = null;
    	mIsAnyBuildersClubMember = false;
    }

	public void onNop(View view)
	{
	}
    
    /**
     * Saves the fields before showing the alert, like onSignUp.
     */
    public void onPlayNow(View view)
	{
    	propigateLoginKeyValues();
    	Utils.alert(this, R.string.not_implemented);
	}
    
    public void onRememberPassword(View view)
    {
    	propigateLoginKeyValues();
    }
    
    /**
     * The fields must be saved first, because the task reads mUsername and mPassword rather than
     * the views. The alert is kept in mAlertDialog so onPostExecute can cancel it.
     * THREAD_POOL_EXECUTOR lets the request run in parallel with other AsyncTasks instead of
     * waiting in the serial queue.
     */
    public void onExecuteLogin(View view)
    {
    	propigateLoginKeyValues();
    	mViewFlipper.setDisplayedChild(1);
    	mAlertDialog = Utils.alert(this, R.string.LoggingIn);
    	new LoginAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    public void onSignUp(View view)
	{
    	propigateLoginKeyValues();
    	Utils.alert(this, R.string.not_implemented);
	}
    
    class LoginAsyncTask extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * Written in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute on the
    	 * UI thread after the background step has finished.
    	 */
    	String mResponse = null;
    	JSONObject mJson = null;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
	    @Override
	    public Void doInBackground(Void... params)
	    {
	    	String username = "";
	    	String password = "";
	    	
	    	try
	    	{
	    		// Encoding keeps characters such as '&' and '=' in the credentials from splitting
	    		// the form body. If the encoding throws, the empty strings set above are sent
	    		// instead.
	    		username = URLEncoder.encode(mUsername, "UTF-8");
	    		password = URLEncoder.encode(mPassword, "UTF-8");
	    	}
	    	catch (UnsupportedEncodingException e1) {}
	    	
	    	// Builds a body such as "username=a+b&password=x%26y" from the username "a b" and the
	    	// password "x&y".
	    	mResponse = HttpAgent.readUrlToString(RobloxSettings.loginUrl(), Utils.format("username=%s&password=%s", username, password), null);
	    	
	    	// A null response or JSON that fails to parse leaves mJson null, which onPostExecute
	    	// reports as "Cannot connect".
	    	if (mResponse != null)
	    		try
				{
					mJson = new JSONObject(mResponse);
				}
				catch (JSONException e){Log.e(ActivityNativeSidebar.TAG, "Login cannot parse JSON.");}
	    	
	    	return null;
	    }
	    
	    @Override
	    public void onPostExecute(Void result)
	    {
	        super.onPostExecute(result);
	        
	        if (mJson == null)
	        {
		        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		        alertDialog.setTitle("Cannot connect");
		        alertDialog.setIcon(R.drawable.crate);
		    	alertDialog.show();
	        }
	        else
	        {
		        boolean passed = false;
				
				try
				{
					// Only a Status of "OK" counts as success; any other status, or a missing key
					// that throws JSONException, leaves passed false.
					if (mJson.getString("Status").equals("OK"))
					{
						JSONObject userInfo = mJson.getJSONObject("UserInfo");
						mUsername = userInfo.getString("UserName");
						mUserID = userInfo.getInt("UserID");
						mRobuxBalance = userInfo.getInt("RobuxBalance");
						mTicketsBalance = userInfo.getInt("TicketsBalance");
						mIsAnyBuildersClubMember = userInfo.getBoolean("IsAnyBuildersClubMember");
						// The username from the server replaces the typed one and is saved along
						// with the current password.
						mUsernameEditText.setText(mUsername);
						propigateLoginKeyValues();
						
				       	// getString throws when ThumbnailUrl is missing, which fails the whole
				       	// login. A non-empty URL is loaded into the thumbnail view asynchronously.
				       	String thumbnailUrl = userInfo.getString("ThumbnailUrl");
			        	if (thumbnailUrl != null && !thumbnailUrl.equals(""))
		                    new ImageViewHttpLoader((ImageView) findViewById(R.id.thumbnail_url), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thumbnailUrl);
			        	
			        	mUsernameTextView.setText(mUsername);
			        	// The leading space separates each value from its label, so a balance of
			        	// 250 shows as " 250".
			        	mRobuxBalanceTextView.setText(" " + mRobuxBalance);
				        mTicketsTextView.setText(" " + mTicketsBalance);
			        	
						passed = true;
					}
				}
				catch (JSONException e){Log.i(ActivityNativeSidebar.TAG, "Login incomplete JSON.");}

				// The logging-in alert is cancelled whether or not the login passed.
				mAlertDialog.cancel();
				mAlertDialog = null;
				
		    	// On failure, logout clears the password and session values, and the raw server
		    	// response is shown as the message. The OK button only closes the dialog.
		    	if (!passed)
		    	{
		    		logout();
		        	AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			        alertDialog.setTitle("Login Failed");
			        alertDialog.setMessage(mResponse);
			        alertDialog.setIcon(R.drawable.crate);
			        alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
			        {
			          @Override
			          public void onClick(DialogInterface dialog, int which) 
			          {
			          }
			        });
				    alertDialog.show();
		    	}
		    	else
		    		mViewFlipper.setDisplayedChild(1);
	        }
	    }
    }
}
