package com.zalnovio.app.pages.twitter.data;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one feed per entry of the "items" array under "meta"; an entry's params.params.type tells
 * a search feed (FEED_TYPE_QUERY) from an account's tweets (FEED_TYPE_USER, the default).
 */
public class TwitterPageDataImpl extends FeedsPageDataImpl<ITwitterPageData.ITwitterFeedData> implements ITwitterPageData {

	public TwitterPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	/**
	 * The copy cloneData makes: the base page's values, with feed as its only feed.
	 */
	private TwitterPageDataImpl(TwitterPageDataImpl basePageData, ITwitterFeedData feed) {
		super(basePageData, feed);
	}

	@Override
	protected ITwitterFeedData createFeedData(JSONObject feedJson) {
		return new TwitterFeedDataImpl(feedJson);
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
			// -1 rather than 0 marks a missing total, since 0 is a real count and the header hides
			// only negative totals.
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
			// A tweet without a user still gets one with empty fields, so rows can call getUser()
			// without a null check.
			mUser = new TwitterUserImpl(userJson == null ? new JSONObject() : userJson);
			mDescription = tweetJson.optString("text");
			mTime = tweetJson.optLong("time", 0);
			// "" when missing, which the list treats as not a retweet.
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
	 * One feed; its tweets are cached and fetched from the twitter service a page at a time. A
	 * feed from the page's JSON names its service feed by url; one made by createFeed by its
	 * account ("screenName") or search ("query").
	 */
	public static class TwitterFeedDataImpl extends PageFeedDataImpl<ITwitterFeedItemData> implements ITwitterFeedData {

		private static final String TWITTER_SERVICE_NAME = "CMS_TWITTER_GET";

		private int mType;
		private String mScreenName;
		private ITwitterUser mUser;
		private String mQuery;

		public TwitterFeedDataImpl(JSONObject feedJson) {
			super(TWITTER_SERVICE_NAME, feedJson);
			// mScreenName stays null here, so putFeedParams sends neither account nor query and
			// the feed is named by its url.
			mType = getFeedParams().optInt("type", FEED_TYPE_USER);
		}

		public TwitterFeedDataImpl(int type, String screenName, String title) {
			super(TWITTER_SERVICE_NAME, title);
			mType = type;
			mScreenName = screenName;
			if (type == FEED_TYPE_QUERY) {
				// A search knows its query at once, so its header can show before the first reply.
				mQuery = screenName;
			}
		}

		@Override
		protected void putFeedParams(JSONObject params) throws JSONException {
			params.put("deviceType", DeviceSettings.getDeviceType());
			// A null value leaves the parameter out.
			params.put(mType == FEED_TYPE_QUERY ? "query" : "screenName", mScreenName);
		}

		/**
		 * Reads the feed's account ("user") or query when the reply has them.
		 */
		@Override
		protected void onFeedReply(JSONObject data) {
			JSONObject userJson = data.optJSONObject("user");
			if (userJson != null) {
				// A reply without a user keeps the account from an earlier reply, so the header
				// does not vanish when later pages load.
				mUser = new TwitterUserImpl(userJson);
			}
			mQuery = getStringValueNotNull(data, "query", mQuery);
		}

		@Override
		protected ITwitterFeedItemData createFeedItem(JSONObject itemJson) {
			return new TwitterFeedItemDataImpl(itemJson);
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
