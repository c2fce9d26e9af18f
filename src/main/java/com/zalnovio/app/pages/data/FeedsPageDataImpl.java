package com.zalnovio.app.pages.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base implementation of {@link IPageData} for a page with one feed per entry of the "items"
 * array under "meta" and its layout at "meta.pageLayout"
 */
public abstract class FeedsPageDataImpl<T extends IPageData.IPageFeedData> extends PageDataImpl<T> {

	private int mLayout;
	private List<T> mFeedsList = new ArrayList<T>();

	/**
	 * Creates an instance from JSON object
	 * @param pageDataJson the JSON Object to create the instance from
	 */
	public FeedsPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		// Without meta, the layout stays 0 rather than DEFAULT_LAYOUT, and there are no feeds.
		JSONObject metaJson = pageDataJson.optJSONObject(META_KEY);
		if (metaJson != null) {
			mLayout = metaJson.optInt(PAGE_LAYOUT_KEY, DEFAULT_LAYOUT);
			JSONArray itemsJsonArr = metaJson.optJSONArray("items");
			for (int i = 0; itemsJsonArr != null && i < itemsJsonArr.length(); ++i) {
				// A non-object entry still gets an empty feed, so feed positions match the JSON
				// array indexes. This calls an overridable method from the constructor, so an
				// override runs before the subclass's own fields are initialised.
				mFeedsList.add(createFeedData(itemsJsonArr.optJSONObject(i)));
			}
		}
	}
	
	/**
	 * Creates an instance with the base page's values and feed as its only feed
	 * @param basePageData the page to take the values from
	 * @param feed the feed of the new instance
	 */
	protected FeedsPageDataImpl(FeedsPageDataImpl<T> basePageData, T feed) {
		// Makes a one-feed page from a page with many feeds. The layout is carried over; the other
		// feeds are not.
		super(basePageData);
		mLayout = basePageData.mLayout;
		mFeedsList.add(feed);
	}
	
	/**
	 * Creates the feed of one entry of "meta.items"
	 * @param feedJson the entry, or null when it is not an object
	 * @return the feed
	 */
	protected abstract T createFeedData(JSONObject feedJson);

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<T> getFeeds() {
		// Returns the held list itself, not a copy.
		return mFeedsList;
	}
}
