/*
 * Shows a page name in a plain TextView, keeping the name in mPageName so that setText works
 * whether or not the view exists yet.
 */
package com.fenrotor.client;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The sidebar's page for every section but GAMES: it shows the page's name. */
public class FragmentWebView extends Fragment
{
	private String mPageName = "";
	private TextView mTextView = null;

	public void setText(String pageName)
	{
		mPageName = pageName;
		// Before onCreateView or after onDestroyView there is no view; the stored name is applied
		// when the next view is created.
		if (mTextView != null)
			mTextView.setText(pageName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mTextView = new TextView(getActivity());
		mTextView.setText(mPageName);
		return mTextView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Dropping the reference stops setText from writing to a view that is no longer shown.
		mTextView = null;
	}
}
