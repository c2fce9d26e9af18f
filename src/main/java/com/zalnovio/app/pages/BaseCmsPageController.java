package com.zalnovio.app.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one ItemData per tab in mItemsLists, indexed by tab position.
 */
public abstract class BaseCmsPageController extends BasePageController implements IFragmentListController {
	
	public BaseCmsPageController(final BasePageData pageData, final Context context) {
		super(pageData, context);
		// A NullPointerException, for example from null tab titles, is swallowed and leaves the
		// list empty.
		try {
			final int tabNumber = pageData.getPageTabsTitles().size();
			for (int tabIndex = 0; tabIndex < tabNumber; tabIndex++) {
				mItemsLists.add(tabIndex, createItemData(tabIndex));
			}
		} catch (final NullPointerException npe) {}
	}

	/**
	 * 30 seconds, the age after which a tab's initial data is requested again.
	 */
	public static final int INITIAL_DATA_MAX_AGE_MILLIS = 30000;
	
	private int[] mFeedItemPositions;
	
	protected List<ItemData> mItemsLists;
	
	{
		mFeedItemPositions = null;
		mItemsLists = new ArrayList<ItemData>();
	}

	@Override
	public void setNewDataPage(final IPageData pageData) {
		super.setNewDataPage(pageData);
		// mNewPageData stays null when a null page was passed, and the item lists are then kept.
		if (mNewPageData != null) {
			mItemsLists.clear();
			// The lists are rebuilt from the feed count, not the tab titles, so there is one
			// ItemData per feed.
			final int feedsCount = pageData.getFeeds().size();
			for (int tabIndex = 0; tabIndex < feedsCount; tabIndex++) {
				mItemsLists.add(tabIndex, createItemData(tabIndex));
			}
		}
	}

	@Override
	public boolean selectTab(final FragmentActivity activity, final int tabIndex) {
		if (mItemsLists.size() > tabIndex) {
			// Has available data..
			if (mSelectedTab != tabIndex) {
				// Switch to another tab
				final ItemData itemData = mItemsLists.get(tabIndex);
				final long currentTimeStamp = System.currentTimeMillis();
				// A page given new data through setNewDataPage has no old page data, so the page
				// is named by its controller id, which either data gives.
				if (itemData != null) {
					// Data is requested when the tab is empty or its last request is older than
					// INITIAL_DATA_MAX_AGE_MILLIS. Math.abs also covers clock changes that put the stored
					// time in the future.
					if (itemData.getSize() <= 0 || Math.abs(currentTimeStamp - itemData.getInitialDataRequestedTime()) > INITIAL_DATA_MAX_AGE_MILLIS) {
						// Get initial data
						PagesManager.getInstance().requestPageInitialData(tabIndex, getControllerId(), itemData);
						itemData.setInitialDataRequestedTime(currentTimeStamp);
					}
				}
			}
		}
		return renderUI(activity, tabIndex);
	}

	/**
	 * Create a new items list for the tab at the given index.
	 * @param tabIndex The tab index.
	 * @return The new list.
	 */
	protected abstract ItemData createItemData(int tabIndex);

	/**
	 * Throws IndexOutOfBoundsException for an index without an ItemData.
	 */
	public ItemData getTabData(final int tabIndex) {
		return mItemsLists.get(tabIndex);
	}
		
	@Override
	public void onItemClicked(final FragmentActivity activity, final int itemIndex, final boolean addSelectedTab) {
		final Fragment detailFragment = getPageDetailFragment();
		if (detailFragment != null) {
			final Bundle bundle = new Bundle();
			bundle.putInt("page_index", mPageIndex);
			// -1 marks that no tab index applies.
			bundle.putInt("tab_index", (addSelectedTab) ? mSelectedTab : -1);
			bundle.putInt("item_index", itemIndex);
			detailFragment.setArguments(bundle);
			if (isMultiPaneDisplay(activity, detailFragment)) {
				if (detailFragment instanceof IMultiPaneSupport) {
					((IMultiPaneSupport) detailFragment).setMultiPaneDisplay(true);
				}
			}
			openDetailsFragment(activity, detailFragment);
		}
	}

	protected void openDetailsFragment(final FragmentActivity activity, final Fragment detailFragment) {
		final FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		if (Injector.getInstance().inject(IAppData.class).isRtl()) {
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		}
		// In single pane, the details replace the page content and go on the back stack, so Back
		// returns to the list. In multi pane, only the detail container is replaced.
		if (!isMultiPaneDisplay(activity, detailFragment)) {
			// Clear view
			Injector.getInstance().inject(IPageEnvironment.class).emptyActions();
			fragmentTransaction.replace(R.id.app_content, detailFragment);
			// On small screen devices, the page items fragment should always be in the backstack.
			fragmentTransaction.addToBackStack(null);
			Injector.getInstance().inject(IPageEnvironment.class).onPageChanged(null);
		} else {
			// On large devices (e.g. tablets) the page items fragment is
			// already displayed on the left side - isolate to the right side
			fragmentTransaction.replace(R.id.detail_content, detailFragment);
		}
		fragmentTransaction.commit();
	}

	public Fragment getPageDetailFragment() {
		return null;
	}

	/**** PAGER IMPLEMENTATION ****/

	@Override
	public List<String> getFeedsTitle() {
		List<IPageFeedData> feeds = null;
		if (mNewPageData != null) {
			feeds = mNewPageData.getFeeds();
		}
		List<String> feedTitles = null;
		if (feeds != null) {
			feedTitles = new ArrayList<String>();
			for (IPageFeedData feed : feeds) {
				feedTitles.add(feed.getTitle());
			}
		}
		return feedTitles;
	}

	@Override
	public IPageFeedData setActiveFeed(int index) {
		// Throws NullPointerException when mNewPageData is null. Out-of-range indexes keep the
		// current tab.
		if (mNewPageData.getFeeds() != null && index < mNewPageData.getFeeds().size()) {
			mSelectedTab = index;
		}
		return getActiveFeed();
	}

	@Override
	public int getActiveFeedIndex() {
		return mSelectedTab;
	}

	@Override
	public IPageFeedData getActiveFeed() {
		if (mSelectedTab >= 0 && mNewPageData.getFeeds().size() > mSelectedTab) {
			return mNewPageData.getFeed(mSelectedTab);
		}
		return null;
	}

	@Override
	public int[] getFeedItemPositions() {
		// Allocated once, sized to the feed count at first call. It is not resized if the feeds
		// change later.
		if (mFeedItemPositions == null && ((mNewPageData != null) && (mNewPageData.getFeeds() != null))) {
			mFeedItemPositions = new int[mNewPageData.getFeeds().size()];
		}
		return mFeedItemPositions;
	}

}
