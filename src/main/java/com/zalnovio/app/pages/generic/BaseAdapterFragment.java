/*
 * Abstract fragment that shows one or more data feeds in a list or grid and serves as the row data
 * source for each AdapterController it creates. The constructor reads the layout type and feed
 * state from the list controller. onCreateView picks a FeedNavigationController strategy (none,
 * tabs, spinner or pager) from the page data, inflates the root layout, and lets that strategy
 * fill the feed stub. The strategy then builds the adapter views and controllers. Refresh, header
 * and configuration calls are routed through mFeedNavigation, so onCreateView must run before
 * onConfigurationChanged, onDestroyView, refreshData or refreshHeader.
 */
package com.zalnovio.app.pages.generic;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.TabsView;
import com.zalnovio.app.views.ViewPagerTabStrip;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Base List/Grid fragment that loads an ListAdapter
 */
public abstract class BaseAdapterFragment<T> extends ConduitFragment implements
		IMultiPaneSupport, AdapterController.AdapterDataSource<T> {

	/**
	 * Marker in mSelectedItemPosition for a feed with no chosen item. openFirstIfNotSelected turns
	 * it into 0, and refreshData writes it back for the active feed.
	 */
	public static final int VALUE_NOT_SET = -1;

	/**
	 * The root view gets this tag or LAYOUT_OVERLAY_TAG, depending on shouldHaveOverlay, before
	 * applyColors is called on it.
	 */
	protected static final String LAYOUT_TRANSPARENT_TAG = "clr_contTypeB_fullPage5_bg";
	protected static final String LAYOUT_OVERLAY_TAG = "clr_contTypeB_fullPage4_bg";
	/**
	 * The leading space matters because addRoundEdges appends this to an existing string tag, so a
	 * tag "x" becomes "x round_edges_4_4_4_4".
	 */
	protected static final String TAG_ROUNDED_RECT_4 = " round_edges_4_4_4_4";
	protected static final int VIEW_HOLDER_TAG = R.id.view_holder;
	/**
	 * Used when the page data reports a negative layout.
	 */
	protected static final int LAYOUT_TYPE_DEFAULT = 0;


	/**
	 * Set from outside through setMultiPaneDisplay. openFirstIfNotSelected does nothing while this
	 * is false.
	 */
	protected boolean mIsMultiPane;
	/**
	 * getRowType returns this for every row, so by default all rows share one type.
	 */
	protected int mLayoutType;
	protected IFragmentListController mController;
	/**
	 * Created lazily in the first onCreateView and kept across view recreation. processLayout runs
	 * again on each new view, and viewDestroyed drops the view-bound state.
	 */
	protected FeedNavigationController mFeedNavigation;
	/**
	 * One slot per feed, indexed by feed index, holding the selected row or VALUE_NOT_SET. It may
	 * be null, and the code checks for that before every use.
	 */
	protected int[] mSelectedItemPosition;
	/**
	 * Read once at construction. In pager mode it mirrors pager positions against feed indexes.
	 */
	protected boolean mIsRTL;

	public BaseAdapterFragment(IFragmentListController controller) {
		this.mController = controller;
		this.mIsMultiPane = false;
		this.mIsRTL = Injector.getInstance().inject(IAppData.class).isRtl();

		// With no page data, mLayoutType keeps its default of 0.
		IPageData pageData = controller.getIPageData();
		if (pageData != null)
			mLayoutType = pageData.getLayout();

		// A negative active feed index is replaced by feed 0, so the later indexing by
		// getActiveFeedIndex gets a valid index.
		int feed = controller.getActiveFeedIndex();
		if (feed < 0) {
			controller.setActiveFeed(0);
		}
		if (mLayoutType < 0)
			mLayoutType = LAYOUT_TYPE_DEFAULT;

		mSelectedItemPosition = controller.getFeedItemPositions();
	}

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		this.mIsMultiPane = multiPaneDisplay;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mIsMultiPane;
	}

	protected boolean shouldHaveOverlay() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutRes = getLayoutRes();

		// The strategy is built only once per fragment. A view recreated later reuses it and just
		// runs processLayout again on the new view.
		if (mFeedNavigation == null) {
			int feedNavigationState = 0;

			IPageData pageData = mController.getIPageData();
			if (pageData != null) {
				feedNavigationState = pageData.getFeedsNavigation();
			}
			mFeedNavigation = getFeedNavigation(feedNavigationState);
		}

		View view = inflater.inflate(layoutRes, container, false);
		String newTag;
		if (shouldHaveOverlay()) {
			newTag = LAYOUT_OVERLAY_TAG;
		} else {
			newTag = LAYOUT_TRANSPARENT_TAG;
		}
		view.setTag(newTag);

		// The feed stub is optional. Without it no navigation layout is processed, so no
		// AdapterController exists for this view.
		ViewStub stub = (ViewStub) view.findViewById(R.id.feed_layout_stub);
		if (stub != null) {
			// The stub must be inflated before processLayout, because processLayout looks up views
			// that exist only inside the inflated navigation layout.
			stub.setLayoutResource(mFeedNavigation.getLayoutResId());
			stub.inflate();

			mFeedNavigation.processLayout(view);

			List<String> feedsTitles = mController.getFeedsTitle();

			// Titles are set after processLayout, because the tabs and pager strategies write them
			// into views found there.
			mFeedNavigation.setFeedsTitles(feedsTitles);

			int selectedFeed = mController.getActiveFeedIndex();
			IPageData.IPageFeedData feedData = mController.getActiveFeed();
			// If there is no active feed data, nothing is displayed until a feed change triggers
			// displayFeed.
			if (feedData != null)
				mFeedNavigation.displayFeed(feedData, selectedFeed);
		}

		// Colors are applied last so that the views inflated from the stubs are included.
		LayoutApplier.getInstance().applyColors(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Relies on onCreateView having created mFeedNavigation.
		mFeedNavigation.viewDestroyed();
		super.onDestroyView();
	}

	/**
	 * Called by the navigation strategies each time a different feed is shown, so the page actions
	 * always match that feed.
	 */
	protected void onDisplayedFeedChanged(IPageData.IPageFeedData feedData) {
		buildActions(Injector.getInstance().inject(IPageEnvironment.class),
				feedData);
	}

	@Override
	public boolean shouldHaveEmptyViews() {
		return true;
	}

	@Override
	public View getLoadingView(LayoutInflater inflater, ViewGroup parent) {
		return AdapterController
				.createDefaultLoadingView(inflater, parent);
	}

	@Override
	public View getRetryView(LayoutInflater inflater, ViewGroup parent) {
		// Error view whose title, subtitle and button come from translation keys. The button
		// triggers the same refreshData as the refresh action.
		View reloadList = inflater.inflate(R.layout.reload_list, parent, false);
		AQuery reloadListAq = new AQuery(reloadList);

		reloadListAq.id(R.id.reload_title).text(
				LocalizationManager.getInstance().getTranslatedString(
						"ErrorHandleTitle", null));

		reloadListAq.id(R.id.reload_subTitle).text(
				LocalizationManager.getInstance().getTranslatedString(
						"ErrorHandleSubTitle", null));

		reloadListAq.id(R.id.reload_btn).text(
				LocalizationManager.getInstance().getTranslatedString(
						"ErrorHandleReloadButtonTitle", null)).clicked(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshData();
					}
				});
		return reloadList;
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		// No icon is passed (0), so the icon view is hidden.
		return createEmptyView(inflater, parent, "UserSearchNoResultsFound", 0);
	}

	protected final View createEmptyView(LayoutInflater inflater,
			ViewGroup parent, String translationNoItems, int iconRes) {
		View noResults = inflater.inflate(R.layout.event_no_results, parent,
				false);
		AQuery noResultsAq = new AQuery(noResults);

		noResultsAq.id(R.id.title).text(
				LocalizationManager.getInstance().getTranslatedString(
						translationNoItems, null));
		// An iconRes of 0 means no icon. Any other value is shown as the image.
		if (iconRes != 0)
			noResultsAq.id(R.id.icon).visible().image(iconRes);
		else
			noResultsAq.id(R.id.icon).gone();

		return noResults;
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		// No header types by default. getHeaderType returns 0 and bindHeaderView returns true for
		// every feed.
		return null;
	}

	@Override
	public int getHeaderType(IPageData.IPageFeedData feedData) {
		return 0;
	}

	@Override
	public boolean bindHeaderView(View header, IPageData.IPageFeedData feedData,
			int headerType) {
		return true;
	}

	@Override
	public View getListLoadingView(LayoutInflater inflater, ViewGroup parent) {
		return AdapterController
				.createDefaultLoadingView(inflater, parent);
	}

	@Override
	public int getRowType(T rowItem, int position) {
		return this.mLayoutType;
	}

	@Override
	public boolean isRowEnabled(int position) {
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The subclass applies the configuration first, and then each adapter view is reconfigured
		// through the strategy.
		setConfiguration(newConfig);
		mFeedNavigation.adaptForConfiguration(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The configuration is applied on every resume, not only on change callbacks.
		setConfiguration(getResources().getConfiguration());
	}

	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		// Builds the actions for the controller's active feed. This may be null before any feed
		// exists.
		buildActions(pageEnvironment, mController.getActiveFeed());
	}

	protected void buildActions(IPageEnvironment pageEnvironment,
			IPageData.IPageFeedData feedData) {
		// Existing actions are cleared first, so repeated calls leave exactly one refresh action.
		// It has id 2 and priority 1, and its responder calls refreshData.
		pageEnvironment.emptyActions();
		pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
				.setActionIcon(R.drawable.ic_action_refresh)
				.setActionTitle("HtmlTextPaginationRefreshButton")
				.setActionPriority(1).setActionId(2)
				.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
					@Override
					public void onActionPressed(IPageEnvironment.Action action) {
						refreshData();
					}
				}).build());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Only in multipane view - open the first item in the adapter if none is
	 * selected for the currently displayed feed
	 */
	@Override
	public final void openFirstIfNotSelected(int feedIndex, AdapterView adapterView) {
		// Does nothing outside multipane mode or when feedIndex is negative.
		if (!mIsMultiPane || feedIndex <= -1)
			return;

		// Without a position array, row 0 is always clicked.
		int position = 0;
		if (mSelectedItemPosition != null) {
			// Precondition: feedIndex must be within the position array. The position is that
			// feed's own, which need not be the controller's active feed (a pager's neighbour page).
			if (mSelectedItemPosition[feedIndex] == VALUE_NOT_SET) {
				mSelectedItemPosition[feedIndex] = 0;
			}
			position = mSelectedItemPosition[feedIndex];
		}
		// Calling performItemClick with a null view and id -1 sends the click through the adapter
		// view's item-click listener, as if the user had tapped the row.
		adapterView.performItemClick(null, position, -1);
	}

	public final void refreshData() {
		// Without page data the refresh goes ahead, as if there were one feed. Page data with an
		// empty feed list makes this method do nothing.
		int feedsSize = 1;
		if (mController.getIPageData() != null) {
			feedsSize = mController.getIPageData().getFeeds().size();
		}

		if (feedsSize > 0) {
			// Clears the active feed's selection, so the next openFirstIfNotSelected opens row 0
			// again.
			if (mSelectedItemPosition != null)
				mSelectedItemPosition[mController.getActiveFeedIndex()] = VALUE_NOT_SET;
			// The data reload is started through the strategy before the subclass hook runs.
			mFeedNavigation.refreshData();
			onRefreshButtonPressed();
		}
	}

	public final void refreshHeader() {
		mFeedNavigation.refreshHeader();
	}

	protected void onRefreshButtonPressed() {
	}

	/**
	 * Needs a container with at least one child. Only the first child's tag is changed, and a tag
	 * that is not a string is replaced outright.
	 */
	protected static void addRoundEdges(ViewGroup container) {
		View child = container.getChildAt(0);
		Object tag = child.getTag();
		String newTag;
		if (tag != null && tag instanceof String)
			newTag = ((String) tag) + TAG_ROUNDED_RECT_4;
		else
			newTag = TAG_ROUNDED_RECT_4;
		child.setTag(newTag);
	}

	/**
	 * Returns the view, made visible, when value is not blank, and sets the text if the view is a
	 * TextView. A blank value hides the view and returns null, and a null view also gives null.
	 */
	protected static View setValueIfNotEmpty(View view, String value) {
		if (view != null) {
			if (!Utils.Strings.isBlankString(value)) {
				view.setVisibility(View.VISIBLE);
				if (view instanceof TextView)
					((TextView) view).setText(value);
				return view;
			}
			view.setVisibility(View.GONE);
		}
		return null;
	}

	@Override
	public abstract void bindRow(View rowView, int rowType, T rowItem, int position, ViewGroup parent);

	@Override
	public abstract Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap();

	@Override
	public abstract void processNewRowType(View rowView, int rowType);

	/**
	 * Root layout of the fragment. If it holds R.id.feed_layout_stub, the navigation layout is
	 * inflated into it.
	 */
	protected abstract int getLayoutRes();

	/**
	 * Layout inflated into R.id.adapter_stub. Its root is given the id R.id.adapter_view and is
	 * cast to ViewGroup, so it must be one.
	 */
	protected abstract int getStubId();

	/**
	 * Hook called for every adapter view when it is created and on configuration changes. It does
	 * nothing by default.
	 */
	protected void configureAdapterView(ViewGroup adapterView,
			Configuration configuration) {
	}

	/**
	 * Called on every resume and on each configuration change, before the adapter views are
	 * reconfigured.
	 */
	public abstract void setConfiguration(Configuration configuration);

	/**
	 * Single adapter view backed by one AdapterController. Switching feeds, as the tabs and
	 * spinner subclasses do, reuses that same controller with other feed data.
	 */
	private class FeedNavigationControllerNone implements FeedNavigationController {
		protected ViewGroup mAdapterView;
		protected AdapterController<T> mAdapterController;

		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_none;
		}

		@Override
		public void processLayout(View view) {
			ViewStub stub = (ViewStub) view.findViewById(R.id.adapter_stub);
			stub.setLayoutResource(getStubId());
			// Giving the inflated root R.id.adapter_view is what lets the next lookup find it.
			stub.setInflatedId(R.id.adapter_view);
			stub.inflate();

			mAdapterView = (ViewGroup) view.findViewById(R.id.adapter_view);
			ViewFlipper emptyContainer = (ViewFlipper) view.findViewById(R.id.empty_flipper);
			View refreshView = view.findViewById(R.id.refreshPane);

			// The fragment is passed as the AdapterDataSource, so row binding and the empty and
			// loading views come from the methods above.
			mAdapterController = new AdapterController<T>(LayoutInflater.from(view.getContext()), mAdapterView,
					emptyContainer, refreshView, BaseAdapterFragment.this, mIsRTL);
			adaptForConfiguration(getResources().getConfiguration());

		}

		@Override
		public void setFeedsTitles(List<String> titles) {

		}

		@Override
		public void displayFeed(IPageData.IPageFeedData feedData, int feedIndex) {
			// Actions are rebuilt before the adapter starts showing the new feed.
			onDisplayedFeedChanged(feedData);
			mAdapterController.displayFeed(feedData, feedIndex);
		}

		@Override
		public void refreshData() {
			mAdapterController.refreshData();
		}

		@Override
		public void refreshHeader() {
			mAdapterController.refreshHeader();
		}

		@Override
		public void viewDestroyed() {
			// The next processLayout creates a new controller for the new view.
			mAdapterController = null;
		}

		@Override
		public AdapterController getAdapterController() {
			return mAdapterController;
		}

		@Override
		public void adaptForConfiguration(Configuration newConfig) {
			configureAdapterView(mAdapterView, newConfig);
		}
	}

	/**
	 * Adds a TabsView over the single adapter view. Choosing a tab makes that feed active in the
	 * list controller and shows it.
	 */
	private class FeedNavigationControllerTabs extends FeedNavigationControllerNone implements
			TabsView.OnTabChangedListener {

		private TabsView mTabsHolder;

		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_tabs;
		}

		@Override
		public void processLayout(View view) {
			super.processLayout(view);
			mTabsHolder = (TabsView) view.findViewById(R.id.tabs_container);
			mTabsHolder.setOnTabChangedListener(this);
		}

		@Override
		public void setFeedsTitles(List<String> titles) {
			mTabsHolder.setTabs(titles, mIsRTL);
		}

		@Override
		public void displayFeed(IPageData.IPageFeedData feedData, int feedIndex) {
			super.displayFeed(feedData, feedIndex);
			// Keeps the selected tab in step with the feed shown, including the first display from
			// onCreateView.
			mTabsHolder.selectTab(feedIndex, false);
		}

		@Override
		public void onTabChanged(int tabIndex) {
			// setActiveFeed returns the data of the newly active feed, which is then displayed.
			IPageData.IPageFeedData feedData = mController.setActiveFeed(tabIndex);
			displayFeed(feedData, tabIndex);
		}

		@Override
		public void viewDestroyed() {
			super.viewDestroyed();
			mTabsHolder = null;
		}
	}

	/**
	 * Keeps the plain single-view layout and hands the feed titles to the page environment. That
	 * environment reports choices back through onFeedChanged.
	 */
	private class FeedNavigationControllerSpinner extends FeedNavigationControllerNone implements
			IPageEnvironment.OnFeedChangeListener {

		@Override
		public void setFeedsTitles(List<String> titles) {
			super.setFeedsTitles(titles);
			Injector.getInstance().inject(IPageEnvironment.class)
					.setFeedsNavigation(titles, this);
		}

		@Override
		public void displayFeed(IPageData.IPageFeedData feedData, int feedIndex) {
			super.displayFeed(feedData, feedIndex);
			Injector.getInstance().inject(IPageEnvironment.class)
					.displayFeed(feedIndex);
		}

		@Override
		public void onFeedChanged(int feedIndex) {
			IPageData.IPageFeedData feedData = mController.setActiveFeed(feedIndex);
			displayFeed(feedData, feedIndex);
		}
	}

	/**
	 * One ViewPager page per feed, each with its own adapter view and AdapterController. The
	 * controllers are held weakly in mControllers, indexed by feed index rather than pager
	 * position. In RTL mode page p shows feed size-1-p.
	 */
	private class FeedNavigationControllerPager implements FeedNavigationController,
			ViewPager.OnPageChangeListener {

		private ViewPager mPager;
		private View mRefreshPane;
		private ViewPagerTabStrip mTabStrip;
		private PagesFragmentAdapter mAdapter;
		private List<String> mPagesTitles;
		/**
		 * Sized to the feed count in setFeedsTitles, filled in instantiateItem and cleared in
		 * destroyItem. A null slot means the page for that feed is not currently live.
		 */
		private WeakReference[] mControllers;

		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_pager;
		}

		@Override
		public void processLayout(View view) {
			// No adapter stub is inflated here, because each page builds its own adapter view in
			// PagesFragmentAdapter.
			mPager = (ViewPager) view.findViewById(R.id.pager);
			mRefreshPane = view.findViewById(R.id.refreshPane);
			mTabStrip = (ViewPagerTabStrip) view.findViewById(R.id.tabs_container);
			mTabStrip.setDividerColor(LayoutApplier.getInstance()
					.getBorderColorForTag("clr_tabAndroidBar_sepBrdr", "default", 3));
			mTabStrip.setIndicatorColor(LayoutApplier.getInstance()
					.getBorderColorForTag("clr_tabAndroidBar_item_brdr", "clicked", 1));
			mTabStrip.setTabBackgroundColor(LayoutApplier.getInstance()
					.getColorForTag("clr_tabAndroidBar_item_bg", "clicked"));
			mTabStrip.setUnderlineColor(LayoutApplier.getInstance()
					.getBorderColorForTag("clr_tabAndroidBar_bottomBrdr", "default", 1));
			mTabStrip.setUnderlineHeight(LayoutApplier.getInstance()
					.getBorderHeightForTag("clr_tabAndroidBar_bottomBrdr", "default", 1));
		}

		@Override
		public void setFeedsTitles(List<String> titles) {
			// Each call replaces the pager adapter. The tab strip is linked and shown only when
			// there is more than one feed.
			this.mPagesTitles = titles;
			mAdapter = new PagesFragmentAdapter();
			mPager.setAdapter(mAdapter);
			if (mPagesTitles != null && mPagesTitles.size() > 1) {
				mTabStrip.setViewPager(mPager);
				mTabStrip.setOnPageChangeListener(this);
				mTabStrip.setVisibility(View.VISIBLE);
				LayoutApplier.getInstance().applyColors(mTabStrip);
			} else {
				mTabStrip.setVisibility(View.GONE);
			}

			if (mPagesTitles != null)
				mControllers = new WeakReference[mPagesTitles.size()];
		}

		@Override
		public void displayFeed(IPageData.IPageFeedData feedData, int feedIndex) {
			int realIndex = feedIndex;
			// Converts a feed index to a pager position. With 3 feeds in RTL mode, feed 0 maps to
			// 3-1-0 = 2.
			if (mIsRTL)
				realIndex = mPagesTitles.size() - 1 - feedIndex;

			mPager.setCurrentItem(realIndex);
			// Only the actions are rebuilt here. The feed data itself was already handed to the
			// page's own controller in instantiateItem.
			onDisplayedFeedChanged(feedData);
		}

		@Override
		public void refreshData() {
			// Refreshes only when the active feed's page exists and its controller has not been
			// collected. Otherwise nothing happens.
			WeakReference reference = mControllers[mController.getActiveFeedIndex()];
			if (reference != null && reference.get() != null)
				((AdapterController) reference.get())
						.refreshData();
		}

		@Override
		public void refreshHeader() {
			WeakReference reference = mControllers[mController.getActiveFeedIndex()];
			if (reference != null && reference.get() != null)
				((AdapterController) reference.get())
						.refreshHeader();
		}

		@Override
		public void viewDestroyed() {
			// Unlinks the tab strip from the pager, then drops the references to the destroyed
			// views.
			mTabStrip.setViewPager(null);
			mPager = null;
			mAdapter = null;
			mPagesTitles = null;
			mControllers = null;
		}

		@Override
		public AdapterController getAdapterController() {
			// Returns null when the active feed's page is not live.
			WeakReference reference = mControllers[mController.getActiveFeedIndex()];
			return (reference == null || reference.get() == null) ? null
					: (AdapterController) reference.get();
		}

		@Override
		public void adaptForConfiguration(Configuration newConfig) {
			// Loops over pager positions, matching the "PAGE"+position tags that instantiateItem
			// puts on each page's adapter view. Only pages currently attached to the pager are
			// found.
			for (int i = 0; i < mPagesTitles.size(); i++) {
				View pageView = mPager.findViewWithTag("PAGE" + i);
				if (pageView != null && pageView instanceof ViewGroup) {
					configureAdapterView(
							(ViewGroup) pageView,
							newConfig);
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int item) {
			// Maps the pager position back to a feed index, makes it active and rebuilds the
			// actions for it.
			int realIndex = item;
			if (mIsRTL)
				realIndex = mPagesTitles.size() - 1 - item;

			onDisplayedFeedChanged(mController
					.setActiveFeed(realIndex));
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		/**
		 * Each page's object is its inflated view, which is why isViewFromObject compares by
		 * identity.
		 */
		private class PagesFragmentAdapter extends PagerAdapter {

			@Override
			public int getCount() {
				return mPagesTitles == null ? 0 : mPagesTitles.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object o) {
				return view == o;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Titles are mirrored in RTL mode: with 3 feeds, position 0 shows the title of
				// feed 2.
				return mPagesTitles == null ? "" : mPagesTitles.get(mIsRTL ? mPagesTitles.size() - 1 - position : position);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Context context = container.getContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				// Each page reuses the plain single-view layout and fills its adapter stub the
				// same way FeedNavigationControllerNone does.
				View view = inflater.inflate(R.layout.feed_view_none, container, false);

				ViewStub stub = (ViewStub) view.findViewById(R.id.adapter_stub);
				stub.setLayoutResource(getStubId());
				stub.setInflatedId(R.id.adapter_view);
				stub.inflate();

				ViewGroup adapterView = (ViewGroup) view.findViewById(R.id.adapter_view);
				configureAdapterView(
						adapterView,
						BaseAdapterFragment.this.getResources().getConfiguration());
				ViewFlipper emptyContainer = (ViewFlipper) view.findViewById(R.id.empty_flipper);
				((ViewGroup) view).removeView(view.findViewById(R.id.refreshPane));

				AdapterController<T> adapterController = new AdapterController<T>(
						inflater, adapterView, emptyContainer, mRefreshPane,
						BaseAdapterFragment.this, mIsRTL);

				LayoutApplier.getInstance().applyColors(view);
				int realIndex = position;
				if (mIsRTL)
					realIndex = mPagesTitles.size() - 1 - position;

				// Page data is assumed non-null here, and the page shows the feed at the mirrored
				// index.
				IPageData.IPageFeedData feedData = mController
						.getIPageData().getFeed(realIndex);
				// Stored under the feed index, so refreshData and getAdapterController can find it
				// through getActiveFeedIndex.
				mControllers[realIndex] = new WeakReference<AdapterController<T>>(
						adapterController);
				adapterController.displayFeed(feedData, realIndex);
				container.addView(view);

				// The tag uses the pager position, not the feed index, to match the lookup in
				// adaptForConfiguration.
				adapterView.setTag("PAGE" + position);

				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				if (object instanceof View) {
					container.removeView((View) object);
					int realIndex = position;
					if (mIsRTL)
						realIndex = mPagesTitles.size() - 1 - position;

					// Freeing the slot makes refreshData and refreshHeader skip this feed until
					// its page is created again.
					mControllers[realIndex] = null;
				}
			}
		}
	}

	/**
	 * Strategy for how feeds are switched and shown. The fragment calls getLayoutResId,
	 * processLayout, setFeedsTitles and then displayFeed when building a view, and viewDestroyed
	 * from onDestroyView.
	 */
	protected interface FeedNavigationController {

		int getLayoutResId();

		void processLayout(View view);

		void setFeedsTitles(List<String> titles);

		void displayFeed(IPageData.IPageFeedData feedData, int feedIndex);

		void refreshData();

		void refreshHeader();

		void viewDestroyed();

		AdapterController getAdapterController();

		void adaptForConfiguration(Configuration newConfig);

	}

	/**
	 * Maps the page data's feed-navigation value to a strategy. Any value not listed falls back to
	 * tabs.
	 */
	public FeedNavigationController getFeedNavigation(int state) {
		FeedNavigationController controller;

		switch (state) {
		case IPageData.FEED_NAVIGATION_NONE:
			controller = new FeedNavigationControllerNone();
			break;
		case IPageData.FEED_NAVIGATION_TABS:
			controller = new FeedNavigationControllerTabs();
			break;
		case IPageData.FEED_NAVIGATION_SPINNER:
			controller = new FeedNavigationControllerSpinner();
			break;
		case IPageData.FEED_NAVIGATION_PAGER:
			controller = new FeedNavigationControllerPager();
			break;
		default:
			controller = new FeedNavigationControllerTabs();
			break;
		}
		return controller;
	}
}
