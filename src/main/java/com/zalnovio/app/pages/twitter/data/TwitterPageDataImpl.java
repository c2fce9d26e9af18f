package com.zalnovio.app.pages.twitter.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one feed per entry of the "items" array under "meta"; an entry's params.params.type tells
 * a search feed (FEED_TYPE_QUERY) from an account's tweets (FEED_TYPE_USER, the default).
 */
public class TwitterPageDataImpl extends PageDataImpl<ITwitterPageData.ITwitterFeedData> implements ITwitterPageData {

	private static final String ITEMS_ARR_KEY = "items";

	private int mLayout;
	private List<ITwitterFeedData> mFeedsList = new ArrayList<ITwitterFeedData>();

	public TwitterPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);

		JSONObject metaJson = pageDataJson.optJSONObject(META_KEY);
		if (metaJson != null) {
			mLayout = metaJson.optInt(PAGE_LAYOUT_KEY, DEFAULT_LAYOUT);
			JSONArray itemsJsonArr = metaJson.optJSONArray(ITEMS_ARR_KEY);
			if (itemsJsonArr != null) {
				for (int i = 0; i < itemsJsonArr.length(); ++i) {
					// A non-object entry still gets an empty feed, so feed positions match the
					// JSON array indexes.
					JSONObject itemJson = itemsJsonArr.optJSONObject(i);
					mFeedsList.add(new TwitterFeedDataImpl(itemJson == null ? new JSONObject() : itemJson));
				}
			}
		}
	}

	/**
	 * The copy cloneData makes: the base page's values, with feed as its only feed.
	 */
	private TwitterPageDataImpl(TwitterPageDataImpl basePageData, ITwitterFeedData feed) {
		super(basePageData);
		mLayout = basePageData.mLayout;
		mFeedsList.add(feed);
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<ITwitterFeedData> getFeeds() {
		return mFeedsList;
	}

	@Override
	public ITwitterFeedData createFeed(int type, String screenName) {
		// An account's feed is titled "@name", a search by its query.
		return new TwitterFeedDataImpl(type, screenName, type == FEED_TYPE_USER ? "@" + screenName : screenName);
	}

	@Override
	public ITwitterPageData cloneData(ITwitterFeedData feed) {
		return new TwitterPageDataImpl(this, feed);
	}

	/**
	 * An account as the service sends it; a missing total is -1.
	 */
	private static class TwitterUserImpl implements ITwitterUser {

		private String mName;
		private String mImageUrl;
		private String mAccountName;
		private int mTotalStatuses;
		private int mTotalFollowers;

		public TwitterUserImpl(JSONObject userJson) {
			mName = userJson.optString("name");
			mImageUrl = userJson.optString("imageUrl");
			mAccountName = userJson.optString("screenName");
			mTotalStatuses = userJson.optInt("statusesCount", -1);
			mTotalFollowers = userJson.optInt("followersCount", -1);
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public String getAccountName() {
			return mAccountName;
		}

		@Override
		public int getTotalStatuses() {
			return mTotalStatuses;
		}

		@Override
		public int getTotalFollowers() {
			return mTotalFollowers;
		}
	}

	private static class TwitterFeedItemDataImpl implements ITwitterFeedItemData {

		private ITwitterUser mUser;
		private String mDescription;
		private long mTime;
		private SocialInfo mShareInfo;
		private String mRetweeterName;

		public TwitterFeedItemDataImpl(JSONObject tweetJson) {
			JSONObject userJson = tweetJson.optJSONObject("user");
			mUser = new TwitterUserImpl(userJson == null ? new JSONObject() : userJson);
			mDescription = tweetJson.optString("text");
			mTime = tweetJson.optLong("time", 0);
			mRetweeterName = tweetJson.optString("retweetedBy");
			mShareInfo = SocialInfo.build(tweetJson.optJSONObject("socialInfo"));
		}

		@Override
		public ITwitterUser getUser() {
			return mUser;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public long getTimeInMiliSeconds() {
			return mTime;
		}

		@Override
		public SocialInfo getShareInfo() {
			return mShareInfo;
		}

		@Override
		public String getRetweeterName() {
			return mRetweeterName;
		}
	}

	/**
	 * One feed; its tweets are cached in mFeedItems and fetched from the twitter service in pages
	 * of PAGE_SIZE. A feed from the page's JSON names its service feed by url; one made by
	 * createFeed by its account ("screenName") or search ("query").
	 */
	public static class TwitterFeedDataImpl implements ITwitterFeedData {

		private static final String TWITTER_SERVICE_NAME = "CMS_TWITTER_GET";
		private static final int PARAM_ANDROID_DEVICE_TYPE = 2;
		private static final int PAGE_SIZE = 10;

		private List<ITwitterFeedItemData> mFeedItems = new ArrayList<ITwitterFeedItemData>();
		private String mNextUrl;
		private int mType;
		private String mTitle;
		private String mUrl;
		private String mScreenName;
		private ITwitterUser mUser;
		private String mQuery;

		public TwitterFeedDataImpl(JSONObject feedJson) {
			mTitle = feedJson.optString("title");
			mType = FEED_TYPE_USER;
			JSONObject paramsJson = feedJson.optJSONObject("params");
			if (paramsJson != null) {
				mUrl = getStringValueNotNull(paramsJson, "url", null);
				JSONObject params = paramsJson.optJSONObject("params");
				if (params != null) {
					mType = params.optInt("type", FEED_TYPE_USER);
				}
			}
		}

		public TwitterFeedDataImpl(int type, String screenName, String title) {
			mType = type;
			mScreenName = screenName;
			mTitle = title;
			if (type == FEED_TYPE_QUERY) {
				mQuery = screenName;
			}
		}

		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, ITwitterFeedItemData> callback) {
			// Cached tweets are returned without a network call.
			if (mFeedItems.size() > 0) {
				callback.getFeedItemsResult(null, mFeedItems, !Utils.Strings.isBlankString(mNextUrl));
			} else {
				refresh(callback, false);
			}
		}

		@Override
		public void refreshFeedItems(IPageFeedCallback<Void, ITwitterFeedItemData> callback) {
			refresh(callback, true);
		}

		private void refresh(final IPageFeedCallback<Void, ITwitterFeedItemData> callback, boolean forceNetwork) {
			getFeedItemsInner(new IPageFeedCallback<Void, ITwitterFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void sender, List<ITwitterFeedItemData> feedItemsList, boolean hasMore) {
					// A null list means the fetch failed, so the cache is kept.
					if (feedItemsList != null) {
						mFeedItems.clear();
						mFeedItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(sender, feedItemsList, hasMore);
				}
			}, 0, forceNetwork, false);
		}

		@Override
		public void getFeedNextItems(final IPageFeedCallback<Void, ITwitterFeedItemData> callback) {
			getFeedItemsInner(new IPageFeedCallback<Void, ITwitterFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void sender, List<ITwitterFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {
						mFeedItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(sender, feedItemsList, hasMore);
				}
			}, mFeedItems.size(), true, true);
		}

		private void getFeedItemsInner(final IPageFeedCallback<Void, ITwitterFeedItemData> callback, int skip, boolean forceNetwork, boolean useOverrideUrl) {
			JSONObject executionParams = new JSONObject();
			try {
				executionParams.put("deviceType", PARAM_ANDROID_DEVICE_TYPE);
				executionParams.put("take", PAGE_SIZE);
				executionParams.put("skip", skip);
				// A null value leaves the parameter out.
				executionParams.put("url", mUrl);
				executionParams.put(mType == FEED_TYPE_QUERY ? "query" : "screenName", mScreenName);
			} catch (JSONException e) {
				Utils.Log.e(getClass().getName(), "Error: service execution params Json");
			}

			try {
				Injector.getInstance().inject(IServices.class).executeService(TWITTER_SERVICE_NAME, executionParams,
						new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {
						List<ITwitterFeedItemData> feedItemsList = parseFeedResult(result.optJSONObject("data"));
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
		 * Reads the next-page URL (none ends the paging), the feed's account ("user") or query
		 * when the reply has them, and the tweets; null when "items" is missing.
		 */
		private List<ITwitterFeedItemData> parseFeedResult(JSONObject resultJson) {
			if (resultJson == null) {
				return null;
			}
			mNextUrl = null;
			JSONObject pagingObj = resultJson.optJSONObject("paging");
			if (pagingObj != null) {
				mNextUrl = pagingObj.optString("next", "");
			}
			JSONObject userJson = resultJson.optJSONObject("user");
			if (userJson != null) {
				mUser = new TwitterUserImpl(userJson);
			}
			mQuery = getStringValueNotNull(resultJson, "query", mQuery);

			List<ITwitterFeedItemData> feedItemsList = null;
			JSONArray itemsJsonArray = resultJson.optJSONArray(ITEMS_ARR_KEY);
			if (itemsJsonArray != null) {
				feedItemsList = new LinkedList<ITwitterFeedItemData>();
				for (int i = 0; i < itemsJsonArray.length(); ++i) {
					JSONObject tweetJson = itemsJsonArray.optJSONObject(i);
					if (tweetJson != null) {
						feedItemsList.add(new TwitterFeedItemDataImpl(tweetJson));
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
		public ITwitterFeedItemData getFeedItem(int index) {
			return mFeedItems.get(index);
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public int getFeedType() {
			return mType;
		}

		@Override
		public ITwitterUser getUser() {
			return mUser;
		}

		@Override
		public String getQuery() {
			return mQuery;
		}
	}
}
