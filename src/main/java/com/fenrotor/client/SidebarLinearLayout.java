/*
 * Linear layout that completes a click on press: when its own handling accepts an ACTION_DOWN, the
 * same event is resent as ACTION_UP and the press is consumed. Any other event, or a refused
 * press, goes through the normal path, and delayed posts run immediately.
 */
package com.fenrotor.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SidebarLinearLayout extends LinearLayout 
{


	public SidebarLinearLayout(Context context) {
		super(context);
	}
	
	public SidebarLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SidebarLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Only a press this view accepts is turned into an up; otherwise the event falls
			// through to the normal handling below.
			if ( super.onTouchEvent(ev) ) {
				ev.setAction(MotionEvent.ACTION_UP);
				super.onTouchEvent(ev);
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}	

	@Override
	public boolean postDelayed(Runnable action, long delayMillis) {
		// Runs the action synchronously and ignores the delay, reporting success as if it were
		// queued.
		action.run();
		return true;
	}
}
