/*
 * Parses one sidebar JSON entry: "image" names a drawable resolved by name in the app package,
 * "label" is required, and "details" is an optional array of objects each needing its own "label".
 * A missing required key throws JSONException to the caller.
 */
package com.fenrotor.client;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SidebarItem {
	
	public class Detail {
		String mLabel;
	};
		
	public Drawable mImage = null;
	public String mLabel = "";
	public List<Detail> mDetails = null;
	
	public SidebarItem( Activity act, JSONObject item ) throws JSONException {
		
		// getIdentifier returns 0 when no drawable has that name.
		int imageId = act.getResources().getIdentifier(item.getString("image"), "drawable", act.getPackageName());
		
		mImage = act.getResources().getDrawable(imageId);
		mLabel = item.getString("label");
		mDetails = new ArrayList<Detail>();
		
		// optJSONArray gives null when the key is absent or not an array; mDetails then stays
		// empty and the item behaves as a leaf.
		JSONArray detailsJson = item.optJSONArray("details");
		
		if ( detailsJson != null ) {
			
			for ( int i = 0; i < detailsJson.length(); ++i ) {
				
				JSONObject detailJson = detailsJson.getJSONObject(i);
				
				Detail detail = new Detail();
				
				detail.mLabel = detailJson.getString("label");
				
				mDetails.add(detail);
			}
		}
		
		
	}
}
