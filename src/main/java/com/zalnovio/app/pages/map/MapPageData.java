package com.zalnovio.app.pages.map;

import com.zalnovio.app.data.BasePageData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A map page in the old page model: one tab per point of the page's meta.items, each with its
 * marker header, address and location.
 */
public class MapPageData extends BasePageData {

	private final List<MapTab> mTabs = new ArrayList<MapTab>();

	public MapPageData(JSONObject pageJson) {
		super(pageJson);
		JSONArray items = getItems(pageJson);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// Entries that are not objects are skipped, so a tab's index need not match its item's
			// position.
			if (item != null) {
				mTabs.add(new MapTab(item));
			}
		}
	}

	/**
	 * Returns the page's own list, so any change to it changes this page's tabs.
	 */
	public List<MapTab> getTabs() {
		return mTabs;
	}

	public static class MapTab {
		private final String mHeader;
		private final String mAddress;
		private final Location mLocation;

		private MapTab(JSONObject item) {
			// optString gives "" for a missing header or address, never null.
			mHeader = item.optString("header");
			mAddress = item.optString("address");
			JSONObject location = item.optJSONObject("location");
			// A point with no location still gets one, with both coordinates NaN.
			mLocation = new Location(location != null ? location : new JSONObject());
		}

		/**
		 * @return The title of the point's marker
		 */
		public String getHeader() {
			return mHeader;
		}

		public String getAddress() {
			return mAddress;
		}

		public Location getLocation() {
			return mLocation;
		}
	}

	/**
	 * A point in degrees; NaN where the page gives no coordinate.
	 */
	public static class Location {
		private final double mLat;
		private final double mLng;

		private Location(JSONObject location) {
			mLat = location.optDouble("lat");
			mLng = location.optDouble("lng");
		}

		public double getLat() {
			return mLat;
		}

		public double getLng() {
			return mLng;
		}
	}
}
