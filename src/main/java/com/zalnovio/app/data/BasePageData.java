package com.zalnovio.app.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of the application description in the old page model: its id, type, label and the titles
 * of its tabs (meta.items). Page types with more to keep extend it.
 */
public class BasePageData {

	protected static final String META_KEY = "meta";
	protected static final String ITEMS_KEY = "items";

	private final String mId;
	private final String mType;
	private final String mLabel;
	private final String mIcon;
	private final List<String> mTabsTitles = new ArrayList<String>();
	private final List<JSONObject> mTabsParams = new ArrayList<JSONObject>();

	public BasePageData(JSONObject pageJson) {
		// A missing key gives an empty string here.
		mId = pageJson.optString("id");
		mType = pageJson.optString("type");
		mLabel = pageJson.optString("label");
		mIcon = pageJson.optString("icon");
		// Titles and params are filled together, one entry per item, so a tab index fits both
		// lists.
		JSONArray items = getItems(pageJson);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// An item that is not an object keeps its tab, with an empty title and null params.
			mTabsTitles.add(item == null ? "" : item.optString("title"));
			mTabsParams.add(item == null ? null : item.optJSONObject("params"));
		}
	}

	/**
	 * @return The page's meta.items, empty when it has none
	 */
	protected static JSONArray getItems(JSONObject pageJson) {
		JSONObject meta = pageJson.optJSONObject(META_KEY);
		JSONArray items = meta == null ? null : meta.optJSONArray(ITEMS_KEY);
		return items == null ? new JSONArray() : items;
	}

	public String getId() {
		return mId;
	}

	public String getType() {
		return mType;
	}

	public String getLabel() {
		return mLabel;
	}

	/**
	 * @return The URL of the page's icon
	 */
	public String getIcon() {
		return mIcon;
	}

	public List<String> getPageTabsTitles() {
		return mTabsTitles;
	}

	/**
	 * @return The request parameters of the tab's feed (its meta.items[].params), or null when it
	 * has none
	 */
	public JSONObject getPageTabParams(int tabIndex) {
		// Throws IndexOutOfBoundsException for an index outside the page's tabs.
		return mTabsParams.get(tabIndex);
	}
}
