/*
 * Runs the video page: it picks the collection fragment by the isMultipane resource flag, keeps
 * the selected feed tab in mSelectedTab, and opens list or detail fragments carrying page_index,
 * tab_index and item_index arguments so the new fragment can find its data. getActiveFeed,
 * onVideoFeedSelected and onVideoItemSelected all read mSelectedTab, which setActiveFeed writes,
 * so the tab they use is the one last set there.
 */
package com.zalnovio.app.pages.video;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zalnovio.app.R;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.video.data.IVideoPageData;

import java.util.ArrayList;
import java.util.List;

public class VideoController extends BaseCmsPageController implements IVideoController {
	Context mContext;

	public VideoController(BasePageData data, Context context) {
		super(data, context);
		mContext = context;
	}

	@Override
	public Fragment getPageFragment() {
		// The boolean resource can differ by device configuration, so the same controller gives
		// the multi-pane collection on some screens and the single list on others.
		if (mContext.getResources().getBoolean(R.bool.isMultipane)) {
			return new VideoCollectionMultiPaneFragment(this);
		}
		else {
			return new VideoCollectionFragment(this);
		}
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new VideoDetailsFragment(this);
	}

	@Override
	protected ItemData createItemData(int index) {
		return null;
	}

	@Override
	public void onItemClicked(FragmentActivity activity, int index, boolean currentTab) {
	}

	@Override
	public IVideoPageData getIPageData() {
		// The cast assumes the base page data is video page data; getFeedsTitle depends on this to
		// get video feeds.
		return (IVideoPageData) super.getIPageData();
	}


	@Override
	public List<String> getFeedsTitle() {
		 List<IVideoPageData.IVideoFeedData> feeds = getIPageData().getFeeds();

		 // Stays null when the page has no feed list, so callers get null rather than an empty
		 // list; a page with zero feeds gives an empty list.
		 List<String> titles = null;

		 if (feeds != null) {
			 titles = new ArrayList<String>();

			 for (IPageData.IPageFeedData feed : feeds) {
				 titles.add(feed.getTitle());
			 }
		 }

		 return titles;
	}

	@Override
	public IPageData.IPageFeedData setActiveFeed(int index) {
		// Stores the tab before reading it back, so the result is null when the index is out of
		// range.
		mSelectedTab = index;
		return getActiveFeed();
	}


	@Override
	public int getActiveFeedIndex() {
		return mSelectedTab;
	}

	@Override
	public IPageData.IPageFeedData getActiveFeed() {
		// Bounds check: with 3 feeds, indexes 0 to 2 return a feed, while -1 or 3 return null
		// instead of throwing.
		return (mSelectedTab >= 0 && mNewPageData.getFeeds().size() > mSelectedTab) ?
				mNewPageData.getFeed(mSelectedTab) : null;
	}


	@Override
	public void onVideoFeedSelected(FragmentActivity activity, int index) {
		// Always the single-list collection fragment, even on multi-pane screens, unlike
		// getPageFragment.
		Fragment fragment = new VideoCollectionFragment(this);

		Bundle arguments = new Bundle();
		arguments.putInt("page_index", mPageIndex);
		arguments.putInt("tab_index", mSelectedTab);
		arguments.putInt("item_index", index);
		fragment.setArguments(arguments);

		FragmentManager fm = activity.getSupportFragmentManager();

		openListFragment(activity, fragment, true, fm.beginTransaction(), true);
	}


	@Override
	public void onVideoItemSelected(FragmentActivity activity, int index) {
		// Each selection builds a fresh details fragment whose arguments pin the current tab and
		// the chosen item.
		Fragment fragment = getPageDetailFragment();

		if (fragment != null) {

			Bundle arguments = new Bundle();
			arguments.putInt("page_index", mPageIndex);
			arguments.putInt("tab_index", mSelectedTab);
			arguments.putInt("item_index", index);
			fragment.setArguments(arguments);

			openDetailsFragment(activity, fragment);
		}
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		// Only the details fragment is kept out of dual-pane display; every other fragment is
		// allowed.
		return !(fragment instanceof VideoDetailsFragment);
	}
}
