package com.zalnovio.app.pages.generic;

import com.zalnovio.app.pages.IListController;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * Controller for a list page and its feeds.
 *
 */
public interface IFragmentListController extends IListController {
	/**
	 * Returns the index of active feed if paging is enabled.
	 * @return the index of active feed
	 */
	public int getActiveFeedIndex() ;
	/**
	 * The feed's title if exists.
	 * @return list of feed titles
	 */
	public List<String> getFeedsTitle();
	/**
	 * Returns the selected feed item for each feed
	 * @return array of selected item for each feed
	 */
	public int[] getFeedItemPositions() ;
	/**
	 * Returns active feed
	 * @return active feed
	 */
	public IPageData.IPageFeedData getActiveFeed() ;
	/**
	 * Sets an active feed
	 * @param position the index of the feed to set as the active feed
	 * @return the set feed
	 */
	public IPageData.IPageFeedData setActiveFeed(int position);
}
