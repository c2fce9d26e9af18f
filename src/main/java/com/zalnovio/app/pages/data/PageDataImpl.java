package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * The base implementation of {@link IPageData}
 */
public abstract class PageDataImpl<T extends IPageData.IPageFeedData> implements IPageData<T> {

	/**
	 * Default (empty) string value
	 */
	public static final String EMPTY_STRING = "";
	
	/**
	 * Default layout value
	 */
	public static final int DEFAULT_LAYOUT = 0;
	
	protected static final String META_KEY = "meta";
	protected static final String PAGE_LAYOUT_KEY = "pageLayout";
	
	private static final String FEEDS_SELECTION_TYPE_KEY = "selectionType";
	private static final String LAYOUT_KEY = "layout";
	private static final String BACKGROUND_IMAGE_KEY = "bgImage";
	private static final String ID_KEY = "id";
	private static final String TYPE_KEY = "type";
	private static final String LABEL_KEY = "label";
	private static final String ICON_KEY = "icon";
	
	private String mId;
	private String mType;
	private String mLabel;
	private String mIcon;
	private String mBGImage;
	private int mFeedNavigation;

	/**
	 * Creates an instance taken {@link IPageData} as a base page data
	 * @param basePageData of type {@link IPageData} to take as a data source for the page
	 */
	protected PageDataImpl(IPageData basePageData) {
		// Copies each value as-is from the given page, including a null background.
		mId = basePageData.getId();
		mType = basePageData.getType();
		mLabel = basePageData.getLabel();
		mIcon = basePageData.getIcon();
		mBGImage = basePageData.getCustomBackground();
		mFeedNavigation = basePageData.getFeedsNavigation();
	}
	
	/**
	 * Creates an instance from JSON object
	 * @param pageDataJson the JSON Object to create the instance from
	 */
	public PageDataImpl(JSONObject pageDataJson) {
		// These four fields never hold null when built from JSON; a missing key yields an empty
		// string.
		mId = getStringValueNotNull(pageDataJson, ID_KEY, EMPTY_STRING);
		mType = getStringValueNotNull(pageDataJson, TYPE_KEY, EMPTY_STRING);
		mLabel = getStringValueNotNull(pageDataJson, LABEL_KEY, EMPTY_STRING);
		mIcon = getStringValueNotNull(pageDataJson, ICON_KEY, EMPTY_STRING);
		// Set before the meta lookup so that pages with no nested layout meta still get the
		// subclass default. This calls an overridable method from the constructor, so an override
		// runs before the subclass's own fields are initialised.
		mFeedNavigation = getDefaultFeedNavigation();
		JSONObject meta = pageDataJson.optJSONObject(META_KEY);
		if (meta != null) {
			JSONObject layoutObj = meta.optJSONObject(LAYOUT_KEY);
			if (layoutObj != null) {
				meta = layoutObj.optJSONObject(META_KEY);
				if (meta != null) {
					// The navigation type is only read from meta.layout.meta.selectionType; if
					// that value is missing, the page default set above is kept.
					mFeedNavigation = meta.optInt(FEEDS_SELECTION_TYPE_KEY, mFeedNavigation);
					// The background stays null, not empty, when the nested layout meta object is
					// absent, so callers of getCustomBackground() must handle null.
					mBGImage = getStringValueNotNull(meta, BACKGROUND_IMAGE_KEY, EMPTY_STRING);
				}
			} 
		}
	}
	
	/**
	 * Get the default feed navigation for the page data.
	 * <br>The default navigation is {@link #FEED_NAVIGATION_TABS} but each page can
	 * override 
	 * @return the default feed navigation
	 */
	protected int getDefaultFeedNavigation() {
		return FEED_NAVIGATION_TABS;
	}
	
	/**
	 * Get string value from JSON object ensuring that defaultValue will be returned if
	 * no value is available for the specified key
	 * @param json to get the value from
	 * @param key the key to use to get the value
	 * @param defaultValue the default value to return if no value is in the JSON object
	 * @return the string value from the JSON object or defaultValue value if no value exist
	 * for the specified key
	 */
	protected static String getStringValueNotNull(JSONObject json, String key, String defaultValue) {
		return ParseUtils.getStringValueNotNull(json, key, defaultValue);
	}
	
	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getType() {
		return mType;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}
	
	@Override
	public String getIcon() {
		return mIcon;
	}

	@Override
	public String getCustomBackground() {
		return mBGImage;
	}
	
	
	@Override
	public int getFeedsNavigation() {
		return mFeedNavigation;
	}
	
	@Override
	public T getFeed(int index) {
		List<T> feeds = getFeeds();
		T feed = null;
		// Out-of-range or negative indexes and a null feed list all return null instead of
		// throwing.
		if (index >= 0 && feeds != null && feeds.size() > index) {
			feed = feeds.get(index);
		}
		return feed;
	}
}
