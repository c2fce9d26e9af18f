package com.zalnovio.app.pages.blog.data;

import android.text.Html;
import android.text.TextUtils;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one blog feed per entry of the "items" array under "meta"; getFeeds is empty without them.
 */
public class BlogPageDataImpl extends PageDataImpl<IBlogPageData.IBlogFeedData> implements IBlogPageData {

	private static final String ITEMS_ARR_KEY = "items";

	private int mLayout;
	private List<IBlogFeedData> mFeedsList = new LinkedList<IBlogFeedData>();

	public BlogPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);

		JSONObject metaJson = pageDataJson.optJSONObject(META_KEY);
		mLayout = DEFAULT_LAYOUT;
		if (metaJson != null) {
			mLayout = metaJson.optInt(PAGE_LAYOUT_KEY, DEFAULT_LAYOUT);
			JSONArray itemsJsonArr = metaJson.optJSONArray(ITEMS_ARR_KEY);
			if (itemsJsonArr != null) {
				for (int i = 0; i < itemsJsonArr.length(); ++i) {
					JSONObject itemJson = itemsJsonArr.optJSONObject(i);
					// A non-object entry still gets an empty feed, so feed positions match the JSON
					// array indexes.
					mFeedsList.add(itemJson == null ? new BlogFeedDataImpl() : new BlogFeedDataImpl(itemJson));
				}
			}
		}
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IBlogFeedData> getFeeds() {
		return mFeedsList;
	}

	private static class GeoImpl implements IGeo {

		private double mLat;
		private double mLng;
		private String mAddress;

		private GeoImpl(double lat, double lng, String address) {
			mLat = lat;
			mLng = lng;
			mAddress = address;
		}

		@Override
		public double getLat() {
			return mLat;
		}

		@Override
		public double getLng() {
			return mLng;
		}

		@Override
		public String getAddress() {
			return mAddress;
		}
	}

	private static class BlogFeedItemDataImpl implements IBlogFeedItemData {

		/**
		 * A src or href value that has no scheme (and is no in-page anchor), so a WebView without a
		 * base URL could not follow it.
		 */
		private static final Pattern RELATIVE_LINK = Pattern.compile("\\b(src|href)=\"(?![a-zA-Z][a-zA-Z0-9+.-]*:|#)([^\"]*)\"");

		private String mTitle;
		private String mDescription;
		private long mDateTime;
		private String mImageUrl;
		private String mHtml;
		private String mLink;
		private IGeo mGeo;
		private SocialInfo mShareInfo;

		public BlogFeedItemDataImpl(JSONObject postData) {
			mTitle = getStringValueNotNull(postData, "title", EMPTY_STRING);
			mLink = getStringValueNotNull(postData, "link", null);
			mDateTime = postData.optLong("time", 0);
			mImageUrl = getStringValueNotNull(postData, "imageUrl", EMPTY_STRING);
			String content = getStringValueNotNull(postData, "content", null);
			// Each text stands in for the other when missing: the summary is the body's plain text,
			// the body is the escaped summary.
			mDescription = getStringValueNotNull(postData, "description",
					content == null ? EMPTY_STRING : Html.fromHtml(content).toString().trim());
			mHtml = absoluteLinks(content == null ? TextUtils.htmlEncode(mDescription) : content, mLink);

			JSONObject geo = postData.optJSONObject("geo");
			if (geo != null) {
				double lat = geo.optDouble("lat");
				double lng = geo.optDouble("lng");
				// Both coordinates or no location at all
				if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
					mGeo = new GeoImpl(lat, lng, getStringValueNotNull(geo, "address", EMPTY_STRING));
				}
			}

			mShareInfo = SocialInfo.build(postData.optJSONObject("socialInfo"));
		}

		/**
		 * Resolves the html's relative links against base; the html is unchanged without a usable base.
		 */
		private static String absoluteLinks(String html, String base) {
			URI baseUri;
			try {
				baseUri = new URI(base);
			} catch (Exception e) {
				return html;
			}
			if (!baseUri.isAbsolute()) {
				return html;
			}
			Matcher matcher = RELATIVE_LINK.matcher(html);
			StringBuffer result = new StringBuffer();
			while (matcher.find()) {
				String link = matcher.group(2);
				try {
					link = baseUri.resolve(link).toString();
				} catch (IllegalArgumentException e) {
					// not a URI; left as it is
				}
				matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + "=\"" + link + "\""));
			}
			matcher.appendTail(result);
			return result.toString();
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public long getDateTime() {
			return mDateTime;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public String getManipulatedHtml() {
			return mHtml;
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public IGeo getGeo() {
			return mGeo;
		}

		@Override
		public SocialInfo getShareInfo() {
			return mShareInfo;
		}
	}

	/**
	 * One blog; posts are cached in mFeedItems and fetched from the blog service in pages of
	 * INITIAL_TAKE.
	 */
	public static class BlogFeedDataImpl implements IBlogFeedData {

		private static final String BLOG_SERVICE_NAME = "CMS_BLOG_GET";

		private static final String PARAM_PARAMS = "params";
		private static final String PARAM_SKIP = "skip";
		private static final String PARAM_TAKE = "take";
		private static final String PARAM_URL = "url";
		private static final int PARAM_ANDROID_DEVICE_TYPE = 2;
		private static final int INITIAL_TAKE = 10;

		private List<IBlogFeedItemData> mFeedItems = new ArrayList<IBlogFeedItemData>();
		private String mNextUrl;
		private String mTitle;
		private String mUrl;
		private JSONObject mParams = new JSONObject();

		public BlogFeedDataImpl() {
		}

		public BlogFeedDataImpl(JSONObject blogInfo) {
			mTitle = getStringValueNotNull(blogInfo, "title", EMPTY_STRING);
			JSONObject paramsJson = blogInfo.optJSONObject(PARAM_PARAMS);
			if (paramsJson != null) {
				mUrl = paramsJson.optString(PARAM_URL);
				JSONObject params = paramsJson.optJSONObject(PARAM_PARAMS);
				if (params != null) {
					mParams = params;
				}
			}
		}

		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, IBlogFeedItemData> callback) {
			// Cached posts are returned without a network call; hasMore then depends on the next-page
			// URL from the last fetch.
			if (mFeedItems.size() > 0) {
				callback.getFeedItemsResult(null, mFeedItems, !Utils.Strings.isBlankString(mNextUrl));
			} else {
				getFeedItemsInner(callback, 0, false, false);
			}
		}

		@Override
		public void refreshFeedItems(final IPageFeedCallback<Void, IBlogFeedItemData> callback) {
			getFeedItemsInner(callback, 0, true, false);
		}

		@Override
		public void getFeedNextItems(final IPageFeedCallback<Void, IBlogFeedItemData> callback) {
			getFeedItemsInner(callback, mFeedItems.size(), true, true);
		}

		/**
		 * Fetches take posts after the first skip; a first page (skip 0) replaces the cache, a later
		 * one is appended to it. A failed fetch keeps the cache and calls back with null.
		 */
		private void getFeedItemsInner(final IPageFeedCallback<Void, IBlogFeedItemData> callback, final int skip, boolean forceNetwork, boolean useOverrideUrl) {
			JSONObject executionParams = new JSONObject();
			try {
				executionParams.put("deviceType", PARAM_ANDROID_DEVICE_TYPE);
				executionParams.put(PARAM_TAKE, INITIAL_TAKE);
				executionParams.put(PARAM_SKIP, skip);
				executionParams.put(PARAM_URL, mUrl);
				// The nested params travel as a JSON string, not as an object.
				executionParams.put(PARAM_PARAMS, mParams.toString());
			} catch (JSONException e) {
				Utils.Log.e(getClass().getName(), "Error: service execution params Json");
			}

			try {
				Injector.getInstance().inject(IServices.class).executeService(BLOG_SERVICE_NAME, executionParams,
						new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {
						JSONObject data = result.optJSONObject("data");
						List<IBlogFeedItemData> feedItemsList = data == null ? null : parseFeedsResult(data);
						if (feedItemsList != null) {
							if (skip == 0) {
								mFeedItems.clear();
							}
							mFeedItems.addAll(feedItemsList);
						}
						callback.getFeedItemsResult(null, feedItemsList, !Utils.Strings.isBlankString(mNextUrl));
					}

					@Override
					public void fail(String errorMsg) {
						callback.getFeedItemsResult(null, null, false);
					}

				},
				null,
				forceNetwork ? 2 : 1,
				useOverrideUrl ? mNextUrl : null);

			} catch (Exception e) {
				// internal error, indicates we can not fetch data for this feed at the moment
				callback.getFeedItemsResult(null, null, false);
			}
		}

		/**
		 * Resets mNextUrl first, so a response without "paging" ends the paging; returns null when
		 * "items" is missing. Entries that are not objects are left out.
		 */
		private List<IBlogFeedItemData> parseFeedsResult(JSONObject resultJson) {
			mNextUrl = null;
			JSONObject pagingObj = resultJson.optJSONObject("paging");
			if (pagingObj != null) {
				mNextUrl = pagingObj.optString("next", "");
			}

			List<IBlogFeedItemData> feedItemsList = null;
			JSONArray itemsJsonArray = resultJson.optJSONArray(ITEMS_ARR_KEY);
			if (itemsJsonArray != null) {
				feedItemsList = new LinkedList<IBlogFeedItemData>();
				for (int i = 0; i < itemsJsonArray.length(); ++i) {
					JSONObject postJson = itemsJsonArray.optJSONObject(i);
					if (postJson != null) {
						feedItemsList.add(new BlogFeedItemDataImpl(postJson));
					}
				}
			}
			return feedItemsList;
		}

		@Override
		public int getFeedItemsCount() {
			return mFeedItems.size();
		}

		@Override
		public IBlogFeedItemData getFeedItem(int itemIndex) {
			return mFeedItems.get(itemIndex);
		}

		@Override
		public String getTitle() {
			return mTitle;
		}
	}
}
