/*
 * Expandable list that turns each press into an immediate tap: an ACTION_DOWN is passed to the
 * parent's handling, then rewritten as ACTION_UP on the same event object and passed again, while
 * every other touch event is consumed unhandled; delayed posts run at once.
 */
package com.fenrotor.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SidebarExpandableListView extends AnimatedExpandableListView 
{

	public SidebarExpandableListView(Context context) {
		super(context);
	}
	
	public SidebarExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SidebarExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
				
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
						
			super.onTouchEvent(ev);
						
			// Reuses the same event object, so its coordinates and time stay those of the press.
			ev.setAction(MotionEvent.ACTION_UP);
			
			return super.onTouchEvent(ev);
		} else {
			// Every other event is consumed without being passed on
			return true;
		} 
	}
	
	@Override
	public boolean postDelayed(Runnable action, long delayMillis) {
		// Runs the action synchronously and ignores the delay, still returning true as if it were
		// queued.
		action.run();
		return true;
	}

	
}
