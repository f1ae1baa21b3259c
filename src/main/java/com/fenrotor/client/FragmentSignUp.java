/*
 * Checks the username and password fields, posts them from a background AsyncTask to the sign-up
 * URL and reads the JSON reply on the UI thread. Cancel, and a reply whose Status is exactly "OK",
 * both go to the SignUpCallbacks given to setSignUpCallbacks, which must be set before either
 * button is pressed because the handlers use mCallbacks without a null check. Empty fields, a
 * missing reply and an unparseable reply each end in an exclusive alert instead.
 */
package com.fenrotor.client;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-up form: creates an account on the site and hands the site's reply, which reads like
 * a login reply, to onFragmentSignUpOk.
 */
public class FragmentSignUp extends Fragment
{
	public interface SignUpCallbacks
	{
		void onFragmentSignUpCancel();

		void onFragmentSignUpOk(JSONObject response);
	}

	private SignUpCallbacks mCallbacks = null;
	private EditText mUsernameEditText = null;
	private EditText mPasswordEditText = null;

	public void setSignUpCallbacks(SignUpCallbacks callbacks)
	{
		mCallbacks = callbacks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
		mUsernameEditText = (EditText) view.findViewById(R.id.signup_username);
		mPasswordEditText = (EditText) view.findViewById(R.id.signup_password);
		view.findViewById(R.id.signup_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSignUp();
			}
		});
		view.findViewById(R.id.signup_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mCallbacks.onFragmentSignUpCancel();
			}
		});
		return view;
	}

	private void onSignUp()
	{
		String username = mUsernameEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();
		// Username is checked first, so with both fields empty only the username error shows;
		// nothing is sent unless both are non-empty.
		if (username.isEmpty())
			Utils.alertExclusively(getActivity(), R.string.NoSignupUsernameError);
		else if (password.isEmpty())
			Utils.alertExclusively(getActivity(), R.string.NoSignupPasswordError);
		else
			new SignUpAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, password);
	}

	private class SignUpAsyncTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... credentials)
		{
			try
			{
				// Both values are URL-encoded into a form body, e.g. a user "a b" becomes
				// "username=a+b"; a null from readUrlToString stands for any network or non-2xx
				// failure.
				return HttpAgent.readUrlToString(RobloxSettings.signUpUrl(),
					Utils.format("username=%s&password=%s", URLEncoder.encode(credentials[0], "UTF-8"), URLEncoder.encode(credentials[1], "UTF-8")),
					null);
			}
			catch (UnsupportedEncodingException e)
			{
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response)
		{
			// The fragment may have been detached while the request ran; with no activity there is
			// nowhere to show a result, so it is dropped.
			if (getActivity() == null)
				return;
			if (response == null)
			{
				// Only when the network looks connected is the failure reported as unexpected;
				// otherwise the no-network alert already shown is enough.
				if (!Utils.alertIfNetworkNotConnected(getActivity()))
					Utils.alertUnexpectedError(getActivity(), "SignUp cannot get response");
				return;
			}
			try
			{
				JSONObject json = new JSONObject(response);
				// getString throws when Status is absent, which lands in the parse-error branch
				// below.
				String status = json.getString("Status");
				if (status.equals("OK"))
					mCallbacks.onFragmentSignUpOk(json);
				else
					Utils.alertExclusivelyFormatted(getActivity(), R.string.SignUpFailed, status);
			}
			catch (JSONException e)
			{
				Utils.alertUnexpectedError(getActivity(), "SignUp cannot parse JSON");
			}
		}
	}
}
