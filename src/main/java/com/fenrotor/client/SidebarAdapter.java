/*
 * Builds a two-level sidebar menu from a JSON raw resource and serves it to an animated expandable
 * list. The constructor loads each entry of the "items" array into a SparseArray keyed by its
 * position, so every group position is also its key, and each group's child rows come from that
 * item's detail list. Row views are inflated only when no recycled view is offered. Clicking a
 * child row, or expanding or collapsing a group that has no children, passes the label to the
 * owning activity's onPageSelected. If loading fails, the application is flagged with a critical
 * error and the list keeps only the items parsed before the failure.
 */
package com.fenrotor.client;

import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SidebarAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
	
	/**
	 * Log tag used only for the malformed JSON report in LoadData.
	 */
	private static final String TAG = "roblox.sidebar";
	private ActivityNativeSidebar mActivity = null;	
	private LayoutInflater mInflater = null;
	/**
	 * Keys run 0..n-1 in load order; get returns null for any other key, so an out-of-range
	 * position fails on the field access that follows.
	 */
	private SparseArray<SidebarItem> mItems = null;
	
	/***********************************************************************************
	 * SidebarAdapter
	 **********************************************************************************/
	public SidebarAdapter( ActivityNativeSidebar act ) {
		mActivity = act;	
		mItems = new SparseArray<SidebarItem>();
		mInflater = act.getLayoutInflater();
		// Must run after mItems exists, since LoadData appends into it and reads mActivity.
		LoadData();
	}
	
	/***********************************************************************************
	 * getChild
	 **********************************************************************************/
	public Object getChild(int groupPosition, int childPosition) {
		return mItems.get(groupPosition).mDetails.get(childPosition);
	}
	
	/***********************************************************************************
	 * getChildId
	 **********************************************************************************/
	public long getChildId(int groupPosition, int childPosition) {
		// Ids repeat across groups, because a child's id is only its index within its own group.
		return childPosition;
	}
	
	/***********************************************************************************
	 * getRealChildView
	 **********************************************************************************/
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		if ( convertView == null ) {
			// Inflated without a parent; a recycled convertView skips inflation and only has its
			// label and listener rebound.
			convertView = mInflater.inflate(R.layout.sidebar_details, null);
		}
		
		// Declared final so the click listener below can capture it.
		final SidebarItem.Detail item = (SidebarItem.Detail)getChild(groupPosition, childPosition);
		
		TextView label = (TextView)convertView.findViewById(R.id.sidebar_detail_label);
		label.setText(item.mLabel);
		
		// Replaced on every bind, so a recycled row reports the label of the child it now shows,
		// not the one it was made for.
		convertView.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
            	mActivity.onPageSelected(item.mLabel);
            }
        });
		
		return convertView;
	}
	
	 /***********************************************************************************
	 * getRealChildrenCount
	 **********************************************************************************/
	public int getRealChildrenCount(int groupPosition) {
		return mItems.get(groupPosition).mDetails.size();
	}
	
	/***********************************************************************************
	 * getGroup
	 **********************************************************************************/
	public Object getGroup(int groupPosition) {
		return mItems.get(groupPosition);
	}
	
	/***********************************************************************************
	 * getGroupCount
	 **********************************************************************************/
	public int getGroupCount() {
		return mItems.size();
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
		
		// The parent handles its own collapse state first; the page selection below is extra
		// behaviour layered on top.
		super.onGroupCollapsed(groupPosition);
		
		SidebarItem item = mItems.get(groupPosition);
		
		// A group without details acts as a plain page link: each tap toggles it, and because both
		// the collapse and expand hooks check this, every tap selects the page whichever state it
		// was in.
		if ( item.mDetails.size() == 0 ) {								
			mActivity.onPageSelected(item.mLabel);
		}
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		
		super.onGroupExpanded(groupPosition);
		
		SidebarItem item = mItems.get(groupPosition);
		
		if ( item.mDetails.size() == 0 ) {								
			mActivity.onPageSelected(item.mLabel);
		}	
	}
	
	/***********************************************************************************
	 * getGroupId
	 **********************************************************************************/
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	/***********************************************************************************
	 * getGroupView
	 **********************************************************************************/
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		if ( convertView == null ) {
			convertView = mInflater.inflate(R.layout.sidebar_item, null);
		}
		
		ImageView image = (ImageView)convertView.findViewById(R.id.sidebar_item_image);
		TextView label = (TextView)convertView.findViewById(R.id.sidebar_item_label);
		ImageView indicator = (ImageView)convertView.findViewById(R.id.sidebar_item_indicator);
		
		SidebarItem item = mItems.get(groupPosition);
		
		image.setImageDrawable(item.mImage);
		label.setText(item.mLabel);
		
		// Put the pointy thing on the far right depending on
		// whether or not this section is collapsed or expanded, etc.
		if ( item.mDetails.isEmpty() ) {			
			// Leaf groups get the neutral indicator even when the list reports them as expanded.
			indicator.setImageResource(R.drawable.sb_indicator_none);
		} else if ( isExpanded ) {			
			indicator.setImageResource(R.drawable.sb_indicator_open);
		} else {			
			indicator.setImageResource(R.drawable.sb_indicator_closed);
		}
		
		return convertView;
	}
	
	/***********************************************************************************
	 * hasStableIds
	 **********************************************************************************/
	public boolean hasStableIds() {
		// Ids are positions, which stay valid only because mItems is filled once in the
		// constructor.
		return true;
	}
	
	/***********************************************************************************
	 * isChildSelectable
	 **********************************************************************************/
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}	
	
	/***********************************************************************************
	 * LoadData
	 **********************************************************************************/
	public void LoadData() {
		
		// Becomes true only after the whole array has parsed, so an exception on any item leaves
		// it false.
		boolean isOk = false;
		
		try {
			
			JSONObject json = Utils.loadJson(mActivity, R.raw.sidebar_json);
		
			JSONArray items = json.getJSONArray("items");
			
			for ( int i = 0; i < items.length(); ++i ) {
				
				JSONObject item = items.getJSONObject(i);
				
				// Appending with i keeps keys ascending, which matches the positions used by every
				// getter.
				mItems.append(i, new SidebarItem(mActivity, item));
			}
			
			isOk = true;
			
		} catch (IOException e) {
			// Just ignore this one.
		} catch (JSONException e) {	
			// The sidebar JSON is malformed, really catastrophic from a developer's perspective.
			Log.e(TAG, "JSONException");
		}
		
		// An IOException is swallowed without logging but still reaches this flag, so a read
		// failure and a parse failure are reported the same way.
		if ( !isOk ) {
			((RobloxApplication)mActivity.getApplication()).setCriticalErrorOccured("Unable to load res/raw/sidebar_json");
		}
	}	
}
