// Stand-in for the game engine's activity. The engine is native code that is not part of this
// project; this activity shows the place id it was started with, and Back returns to the
// activity named by its "roblox_back_activity" extra.
package com.fenrotor.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ActivityGlView extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Place " + getIntent().getStringExtra("roblox_placeid"));
		setContentView(text);
	}

	@Override
	public void onBackPressed()
	{
		String back = getIntent().getStringExtra("roblox_back_activity");
		if (back != null)
			startActivity(new Intent().setClassName(this, getPackageName() + "." + back));
		finish();
	}
}
