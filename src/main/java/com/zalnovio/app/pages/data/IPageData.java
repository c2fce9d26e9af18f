package com.zalnovio.app.pages.data;

import java.util.List;

/**
 * The base interface for the page data manipulation object - all <b>pages</b> should implement 
 * this interface.<br>
 * The interface define the basic and the common properties of the pages' data.
 */
public interface IPageData<P extends IPageData.IPageFeedData> {
	
	/**
	 * Feeds navigation - no navigation, single feed is available
	 */
	public static final int FEED_NAVIGATION_NONE = 0;
	
	/**
	 * Feeds navigation - feeds navigation should be by tabs at the top
	 */
	public static final int FEED_NAVIGATION_TABS = 1;
	
	/**
	 * Feeds navigation - feeds navigation should be by spinners at the top
	 */
	public static final int FEED_NAVIGATION_SPINNER = 2;
	
	/**
	 * Feeds navigation - feeds navigation should be by swiping
	 */
	public static final int FEED_NAVIGATION_PAGER = 3;
	
	String getId();
	
	String getType();
	
	String getLabel();
	
	String getIcon();
	
	String getCustomBackground();
	
	/**
	 * Returns one of the FEED_NAVIGATION_* values above; any other number has no meaning defined
	 * here.
	 */
	int getFeedsNavigation();
	
	int getLayout();
	
	List<P> getFeeds();

	/**
	 * Returns the feed at the given zero-based position in getFeeds().
	 */
	P getFeed(int index);
	
	/**
	 * T is the type passed back as the callback sender and K is the type of a single feed item.
	 */
	public static interface IPageFeedData<T, K> {

		interface IPageFeedCallback<T, K> {
			/**
			 * Called once the requested items are ready. openingFeed tells the receiver whether
			 * this result belongs to the first load of the feed rather than to a later page.
			 */
			void getFeedItemsResult(T sender, List<K> result, boolean openingFeed);
		}
		
		/**
		 * Load initial page of feed items
		 * @param asyncCallback {@link IPageFeedCallback} the callback will be called once result will
		 * be ready
		 */
		void getFeedInitialItems(IPageFeedCallback<T, K> asyncCallback);

		/**
		 * Load next page of feed items
		 * @param asyncCallback {@link IPageFeedCallback} the callback will be called once result will
		 * be ready 
		 */
		void getFeedNextItems(IPageFeedCallback<T, K> asyncCallback);
		
		/**
		 * Load all of the feed items (from the beginning)
		 * @param asyncCallback {@link IPageFeedCallback} the callback will be called once result will
		 * be ready
		 */
		void refreshFeedItems(IPageFeedCallback<T, K> asyncCallback);
		
		/**
		 * Get the total number of items in the feed
		 * @return number of items in the feed
		 */
		int getFeedItemsCount();
		
		/**
		 * Index is zero-based and should stay below getFeedItemsCount().
		 */
		K getFeedItem(int index);
		
		String getTitle();
	}
	
	/**
	 * Extension of {@link IPageFeedData} adding additional information that applicable only for
	 * collection feed
	 */
	interface ICollectionFeedData<T, K> extends IPageFeedData<T, K>{
		/**
		 * Get the number of videos in channel
		 * @return the number of videos in channel
		 */
		int getNumberOfVideosInChannel();
	}
	
	/**
	 * The base interface for pages' feed user data object
	 */
	public static interface IUser {
		
		/**
		 * Get the name of the user
		 * @return the name of the user
		 */
		String getName();
		
		/**
		 * Get user's image URL
		 * @return user's image URL
		 */
		String getImageUrl();
		
		/**
		 * Get user's account name
		 * @return user's account name
		 */
		String getAccountName();
	}
}
