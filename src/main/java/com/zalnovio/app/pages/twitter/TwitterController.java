/*
 * Controller for a Twitter page. It hands out list and detail fragments bound to itself and tracks
 * the selected feed through the inherited selected-tab index. It can also push a new list screen
 * for another feed. Feed lookups go through page data reached from the base class.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

import java.util.ArrayList;
import java.util.List;

public class TwitterController extends BaseCmsPageController implements ITwitterController{
	
	private Context mContext;
	
	public TwitterController(BasePageData pageData, Context context) {
		super(pageData, context);
		mContext = context;
	}

	@Override
	protected ItemData createItemData(int tabIndex) {
		return null;
	}

	@Override
	public Fragment getPageFragment() {
		return new TwitterListFragment(this);
	}
	
	@Override
	public Fragment getPageDetailFragment() {
		return new TwitterDetailsFragment(this);
	}
	

	@Override
	protected boolean supportDualPaneDisplay(Fragment pageFragment) {		
		return true;
	}
	
	@Override	
	public ITwitterPageData getIPageData() {	
		return (ITwitterPageData)super.getIPageData();	
	}
	
	/**
	 * Builds a second controller on the same base page data and gives it a cloned page data built
	 * around the feed created from type and screenName. It then opens a list fragment for that
	 * controller, so the current controller's data is not replaced.
	 */
	@Override
	public void openNextFeed(FragmentActivity activity, int type, final String screenName) {
		TwitterController newTwitterController = new TwitterController(mPageData, mContext);
		ITwitterPageData.ITwitterFeedData newFeed = getIPageData().createFeed(type, screenName);
		ITwitterPageData newData = getIPageData().cloneData(newFeed);
		newTwitterController.setNewDataPage(newData);
		Fragment listFragment = new TwitterListFragment(newTwitterController);
		final FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		openListFragment(activity, listFragment, true, fragmentTransaction, true);
	}
	
	@Override
	public List<String> getFeedsTitle() {
		List<ITwitterPageData.ITwitterFeedData> feeds = getIPageData().getFeeds();
		List<String> titleList = null;
		if (feeds != null) {
			titleList = new ArrayList<String>();
			for(IPageData.IPageFeedData feed : feeds) {
				titleList.add(feed.getTitle());
			}
		}
		return titleList;
	}
	
	@Override
	public boolean selectPage(FragmentActivity activity, int index) {		
		return super.selectPage(activity, index);
	}
	
	@Override
	public IPageData.IPageFeedData setActiveFeed(int index) {
		mSelectedTab = index;
		return getActiveFeed();
	}
	
	@Override
	public int getActiveFeedIndex() {
		return mSelectedTab;
	}

	@Override
	public IPageData.IPageFeedData getActiveFeed() {
		// The index is bounds-checked against the new page data. With 3 feeds, indexes 0 to 2
		// return a feed, while 3 or -1 return null.
		return mSelectedTab >= 0 && mNewPageData.getFeeds().size() > mSelectedTab ? mNewPageData.getFeed(mSelectedTab) : null;
	}
}
