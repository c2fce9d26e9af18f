package com.zalnovio.app.pages.twitter;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * The twitter page's controller; a mention or hashtag in a tweet opens another feed through it.
 */
public interface ITwitterController extends IFragmentListController {
	/**
	 * Opens the list of another feed of this page on the back stack.
	 * @param activity
	 * @param type ITwitterPageData.FEED_TYPE_USER or FEED_TYPE_QUERY
	 * @param screenName the account name (without "@") or the search query
	 */
	public void openNextFeed(FragmentActivity activity, int type, String screenName);
}
