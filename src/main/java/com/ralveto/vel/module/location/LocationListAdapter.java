/*
 * Backs an expandable list of saved locations grouped by kind. refresh loads the locations, by
 * recency or by a name/address filter, sorts each into the first matching group (tollbooth, named,
 * address only, neither) and drops empty groups. Every other method reads the group list, so
 * refresh must run before the list asks for counts or views.
 */
package com.ralveto.vel.module.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ralveto.util.CollectionUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.module.setting.SortLocationBy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationListAdapter extends BaseExpandableListAdapter{
	private final Context context;
	/**
	 * Static, so all adapters share the last refresh; it is null until refresh runs.
	 */
	private static List<List<Location>> locationGroups;
	private final LayoutInflater inflater;

	public LocationListAdapter(Context context){
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void refresh(String query) {
		final List<Location> locations;
		// In Recent mode the query is ignored and every location is listed.
		if(Preferences.getSortLocationBy(context) == SortLocationBy.Recent){
			locations = Location.getLocationsOrderByRecent(context);
		}else{
			// A blank query means no filter; single quotes are doubled so the text fits inside the
			// quoted LIKE pattern, e.g. it's becomes it''s.
			query = StringUtils.isBlank(query) ? null : query.replace("'", "''");
			String where = query == null ? null : "name LIKE '%" + query + "%' OR address LIKE '%" + query + "%'";
			locations = Location.query(context, Location.class,null, where);
			// Only the filtered branch sorts, using Location's own ordering.
			Collections.sort(locations);
		}

		// separate out tollbooths, named locations, addresses and the rest.
		locationGroups = new ArrayList<List<Location>>();
		for(int i = 0; i < 4; i++){
			locationGroups.add(new ArrayList<Location>());
		}
		for(Location location : locations){
			// Tests run in priority order, so a named location with a positive toll lands only in
			// the tollbooth group.
			if(NumberUtils.isPositive(location.toll)){
				locationGroups.get(0).add(location);
			}else if(StringUtils.isNotEmpty(location.name)){
				locationGroups.get(1).add(location);
			}else if(StringUtils.isNotEmpty(location.address)){
				locationGroups.get(2).add(location);
			}else {
				locationGroups.get(3).add(location);
			}
		}
		// remove empty categories.
		locationGroups = CollectionUtils.collect(locationGroups, new CollectionUtils.MatchingCondition<List<Location>>() {
			@Override
			public int compare(List<Location> locations) {
				return locations.isEmpty() ? -1 : 0;
			}
		});
	}

	@Override
	public int getGroupCount() {
		// Counts and items come straight from the lists built by refresh.
		return locationGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return locationGroups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return locationGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return locationGroups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are the locations' own ids, which is what hasStableIds reports.
		return locationGroups.get(groupPosition).get(childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = inflater.inflate(R.layout.location_group_item, null);
		}
		// Every kept group is non-empty, so its first location exists, and the same tests as
		// refresh give its label.
		final Location location = locationGroups.get(groupPosition).get(0);
		final String name = NumberUtils.isPositive(location.toll) ? "Tollbooth" :
			StringUtils.isNotEmpty(location.name) ? "Named" : 
				StringUtils.isNotEmpty(location.address) ? "Has Address" : "No Address";
		
		((TextView)v.findViewById(R.id.txt_location_group_name)).setText(name);
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = inflater.inflate(R.layout.location_item, null);
		}
		final Location location = locationGroups.get(groupPosition).get(childPosition);
		((TextView)v.findViewById(R.id.txt_location_title)).setText(location.toString());
		TextView subtitleView = ((TextView)v.findViewById(R.id.txt_location_subtitle));
		subtitleView.setText(location.getSubtitle());
		// An empty subtitle hides its view so that no blank line is shown.
		subtitleView.setVisibility(StringUtils.isEmpty(subtitleView.getText()) ? View.GONE : View.VISIBLE);
		return v;
	}
}
