package com.fenrotor.client;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
	Checks the site alert service and shows the alert, if any,
	in the WebView passed as mWebViewReference.
*/
class SiteAlertAsyncTask extends AsyncTask<Void,Void,Void> {
    
    /**
     * Written by doInBackground and read by onPostExecute, which AsyncTask runs only after the
     * background step returns.
     */
    String mResponse = null;
    String TAG = "SiteAlertAsyncTask";
    WebView mWebViewReference = null;
    
    SiteAlertAsyncTask(WebView ref) {
        mWebViewReference = ref;
    }
    
    @Override
    public Void doInBackground(Void... params) {

		String baseUrl;

		if(RobloxSettings.isPhone()) {
			// String.replace is literal and changes every occurrence in the URL, not only the host
			// prefix.
			baseUrl = RobloxSettings.baseUrl().replace("m.", "api.");
		} else {
			baseUrl = RobloxSettings.baseUrl().replace("www.", "api.");
		}
		Log.i(TAG, baseUrl + "alerts/alert-info");
		mResponse = HttpAgent.readUrlToString(baseUrl + "alerts/alert-info", null, null);
		
		return null;
    }
    
    @Override
    public void onPostExecute(Void result) {
            super.onPostExecute(result);
    
            Log.i(TAG, "Response: " + mResponse);
    
            if(mResponse != null) {
                try {
                    JSONObject json = new JSONObject(mResponse);
    
                    // getBoolean throws when IsVisible is missing or not a boolean, which the
                    // catch below turns into a hidden view.
                    if (json == null || !json.getBoolean("IsVisible") ) {
                            mWebViewReference.setVisibility(View.GONE); 
                            return;
                    } else {
                            String finalText = null;
                            // A missing Text key also throws and hides the view.
                            String alertText = json.getString("Text");
    
                            // Change alert color (optional) - syntax: [alertColor=#RRGGBB]
                            if ( alertText.contains("[alertColor") ) {
                                    if ( RobloxSettings.isPhone() ) {
                                            // The lazy group stops at the first "]", so
                                            // "[alertColor=#00FF00]Down" becomes a body with
                                            // bgColor "#00FF00" opening a marquee, followed by
                                            // "Down"; every such tag in the text is rewritten the
                                            // same way.
                                            finalText = alertText.replaceAll(Pattern.quote("[alertColor=") + "(.*?)" + Pattern.quote("]"), "<body bgColor=\"$1\"><marquee>");
                                            finalText += "</marquee></body>";
                                    } else {
                                            finalText = alertText.replaceAll(Pattern.quote("[alertColor=") + "(.*?)" + Pattern.quote("]"), "<body bgColor=\"$1\">");
                                            finalText += "</body>";
                                    }
                            } else {
                                    if ( RobloxSettings.isPhone() ) {
                                            // Without a colour tag the alert always uses this
                                            // fixed red background.
                                            finalText  = "<body bgColor=\"#FF3030\"><marquee>" + alertText + "</marquee></body>";
                                    } else {
                                            finalText  = "<body bgColor=\"#FF3030\">" + alertText + "</body>";
                                    }
                            }                                                                                
                            mWebViewReference.setVisibility(View.VISIBLE);
                            // Loaded as inline HTML with no base URL, so the page has no origin of
                            // its own.
                            mWebViewReference.loadDataWithBaseURL(null, finalText, "text/html", "utf-8", null);     
                    }
                } catch ( JSONException e ) {
                    Log.e(TAG, e.toString());
                    // Any parse failure hides the alert rather than showing partial text.
                    mWebViewReference.setVisibility(View.GONE);
                }
            } else {
                Log.e(TAG, "Response was null.");
                // A null response is treated like no alert and hides the view.
                mWebViewReference.setVisibility(View.GONE);
            }
    }
}
