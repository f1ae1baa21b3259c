/*
 * Inflates the about layout as a single TextView and fills it with the app's name and the build's
 * version name.
 */
package com.fenrotor.client;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The about page: the app's name and version. Back returns through the back stack. */
public class FragmentAbout extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TextView view = (TextView) inflater.inflate(R.layout.fragment_about, container, false);
		// AboutText is formatted with two arguments, the name first and the version second.
		view.setText(getString(R.string.AboutText, getString(R.string.app_name), BuildConfig.VERSION_NAME));
		return view;
	}
}
