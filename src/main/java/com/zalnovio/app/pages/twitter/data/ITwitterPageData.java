package com.zalnovio.app.pages.twitter.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Page data for a twitter page; each feed is the tweets of one account or those a search finds,
 * loaded through a paged service call.
 */
public interface ITwitterPageData extends IPageData<ITwitterPageData.ITwitterFeedData> {

	/**
	 * Feed type - the tweets of one account
	 */
	public static final int FEED_TYPE_USER = 0;

	/**
	 * Feed type - the tweets a search query finds
	 */
	public static final int FEED_TYPE_QUERY = 1;

	/**
	 * Creates a feed that is not loaded yet.
	 * @param type FEED_TYPE_USER or FEED_TYPE_QUERY
	 * @param screenName the account name (without "@") or the search query (e.g. "#tag")
	 * @return the new feed
	 */
	public ITwitterFeedData createFeed(int type, String screenName);

	/**
	 * @return new page data with this page's values and feed as its only feed; this page is left
	 * unchanged
	 */
	public ITwitterPageData cloneData(ITwitterFeedData feed);

	/**
	 * A feed made by createFeed has its type from the start. Its user, and for a loaded feed its
	 * query, come from replies.
	 */
	public interface ITwitterFeedData extends IPageData.IPageFeedData<Void, ITwitterFeedItemData> {
		/**
		 * @return FEED_TYPE_USER or FEED_TYPE_QUERY
		 */
		public int getFeedType();

		/**
		 * @return the account of a user feed, or null until the feed has loaded
		 */
		public ITwitterUser getUser();

		/**
		 * @return the query of a search feed, or null while unknown
		 */
		public String getQuery();
	}

	/**
	 * getTimeInMiliSeconds is in milliseconds and is 0 when the reply gives no time.
	 */
	public interface ITwitterFeedItemData {
		public ITwitterUser getUser();
		public String getDescription();
		public long getTimeInMiliSeconds();
		public SocialInfo getShareInfo();
		/**
		 * @return the account that retweeted the tweet, blank when it is not a retweet
		 */
		public String getRetweeterName();
	}

	/**
	 * The totals are -1 when unknown.
	 */
	public interface ITwitterUser extends IPageData.IUser {
		public int getTotalStatuses();
		public int getTotalFollowers();
	}
}
