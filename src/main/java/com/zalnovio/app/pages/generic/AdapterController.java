/*
 * Drives a list or two-way grid from a paged feed: an ArrayAdapter subclass renders rows through
 * an AdapterDataSource, a ViewFlipper set as the empty view switches between loading, retry and
 * no-items views, and on a ListView a second flipper holds one child per feed header type.
 * displayFeed loads a feed's first page, refreshData reloads it, and rows drawn near the end call
 * requestNext for the next page, with an extra loading row shown while it is pending. Pull
 * distances from trackRefresh move an idle, tracking and refreshing state machine that draws the
 * refresh pane and starts refreshData at a pull of 50. displayFeed must run first, since
 * refreshData, refreshHeader and paging all read the feed it stores.
 */
package com.zalnovio.app.pages.generic;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.List;
import java.util.Map;

public class AdapterController<T> implements AdapterView.OnItemClickListener, TwoWayAdapterView.OnItemClickListener, IPullToRefreshView.PullToRefreshListener {

    /**
     * Sentinel for an empty-view slot that was not built, for a feed with no header, and for the
     * idle value sent to the pull-to-refresh state machine.
     */
    public static final int VALUE_NOT_SET = -1;

    /**
     * Supplies layouts, binding and click handling. Both type maps pair a left-to-right layout
     * resource (first) with a right-to-left one (second), keyed by type.
     */
    public static interface AdapterDataSource<T> {
        public int getHeaderType(IPageData.IPageFeedData feedData);

        public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap();

        /**
         * A false result leaves the header marked unbound, and displayFeed binds it once more when
         * the first non-empty page arrives.
         */
        public boolean bindHeaderView(View view, IPageData.IPageFeedData feedData, int type);

        public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap();

        /**
         * Types must lie below the row map's size; larger values are replaced by type 0.
         */
        public int getRowType(T item, int position);

        /**
         * Called once per freshly inflated row, before its first bindRow; reused rows skip it.
         */
        public void processNewRowType(View rowView, int rowType);

        public void bindRow(View rowView, int rowType, T item, int position, ViewGroup parent);

        public void onItemClicked(int index, AdapterView<?> ad, View v, int pos, long id);

        public void onItemClicked(int index, TwoWayAdapterView<?> ad, View v, int pos, long id);

        public boolean shouldHaveEmptyViews();

        public View getLoadingView(LayoutInflater li, ViewGroup parent);

        public View getRetryView(LayoutInflater li, ViewGroup parent);

        public View getNoItemsView(LayoutInflater li, ViewGroup parent);

        public View getListLoadingView(LayoutInflater li, ViewGroup parent);

        /**
         * Only called for list views (never for the grid) and only when the adapter holds at least
         * one row.
         */
        public void openFirstIfNotSelected(int index, AdapterView ad);

        public boolean isRowEnabled(int pos);
    }

    /**
     * Adds one trailing paging row while mIsLoading is set and real items exist. That row takes
     * the view type equal to the row map's size, one past every row type.
     */
    private class ListGlobalAdapter extends ArrayAdapter<T> {

        public ListGlobalAdapter(Context context) {
            super(context, 0);
        }

        private boolean mIsLoading = false;

        /**
         * Only a real change notifies the view, so repeated calls with the same value cost no
         * relayout.
         */
        public void setIsLoading(boolean isLoading) {
            boolean changed = mIsLoading != isLoading;
            mIsLoading = isLoading;
            if (changed) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getViewTypeCount() {
            // One extra view type for the paging row, so the view recycler never hands a row
            // layout to it or the reverse.
            return mRowItemsTypesMap.size() + 1;
        }

        @Override
        public int getItemViewType(int pos) {
            if (mIsLoading && pos == getCount() - 1) {
                return mRowItemsTypesMap.size();
            }
            return getItemType(pos, getItem(pos));
        }

        /**
         * Clamps types at or above the map size to 0 so the recycler never sees a type outside
         * getViewTypeCount.
         */
        private int getItemType(int pos, T item) {
            int type = mDataSource.getRowType(item, pos);
            if (type >= mRowItemsTypesMap.size()) {
                type = 0;
            }
            return type;
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            // With no real items nothing is added, so an empty feed still reports zero rows and
            // the empty view can show.
            if (mIsLoading && count > 0) {
                count += 1;
            }
            return count;
        }

        @Override
        public boolean isEnabled(int pos) {
            return mDataSource.isRowEnabled(pos);
        }

        /**
         * Rows within this many of the end trigger the next page.
         */
        public static final int PAGING_AHEAD = 3;

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View ret = convertView;

            // The last position is the paging row only while loading, since getCount added it only
            // then.
            if (mIsLoading && pos == getCount() - 1) {
                // paging
                if (convertView == null) {
                    // Created with a null parent; a recycled paging view arrives as convertView
                    // because its view type differs from every row type.
                    ret = mDataSource.getListLoadingView(LayoutInflater.from(parent.getContext()), null);
                }

                // update visibility
                ret.setVisibility(mPagingLoadingNext ? View.VISIBLE : View.GONE);

            } else {
                // regular row item
                T item = getItem(pos);
                int type = getItemType(pos, item);
                if (ret == null) {
                    // new row
                    int resId = mIsRTL ? mRowItemsTypesMap.get(type).second : mRowItemsTypesMap.get(type).first;
                    ret = LayoutInflater.from(parent.getContext()).inflate(resId, null);
                    mDataSource.processNewRowType(ret, type);
                    // apply colors for the resource
                    LayoutApplier.getInstance().applyColors(ret);
                }

                mDataSource.bindRow(ret, type, item, pos, parent);

                // Example: with 20 rows and no paging row, getCount is 20, so positions 18 and 19
                // (greater than 17) call requestNext, which skips the call while a page is pending
                // or none remains.
                if (pos > getCount() - PAGING_AHEAD) {
                    requestNext();
                }
            }

            return ret;
        }
    }

    /**
     * Applies empty-view switches on a later message-loop turn, so they stay in the order they
     * were requested.
     */
    private Handler mEmptyViewsHandler;
    /**
     * Child indices in mEmptyContainer, left at VALUE_NOT_SET when the data source gave no such
     * view.
     */
    private int mEmptyLoadingViewPosition = VALUE_NOT_SET;
    private int mEmptyRetryViewPosition = VALUE_NOT_SET;
    private int mEmptyNoItemsViewPosition = VALUE_NOT_SET;

    private ViewFlipper mEmptyContainer;
    private AdapterView mAdapterView;
    private ViewFlipper mHeaderContainer;
    /**
     * Created at the end of the constructor, so earlier steps there must not rely on it.
     */
    protected ListGlobalAdapter mRowItemsAdapter;
    private AdapterDataSource<T> mDataSource;
    private IPageData.IPageFeedData mFeedData;
    private Map<Integer, Pair<Integer, Integer>> mRowItemsTypesMap;
    private boolean mHeaderWasSet;
    private int mFeedIndex;
    private boolean mCurrentlyRefreshing = false;
    private boolean isGrid = false;
    private View mRefreshPane;
    private boolean mIsRTL;
    /**
     * Whether the feed reported more pages; set by each load result.
     */
    private boolean mPagingHasMore;
    /**
     * True while a next-page request is pending; it also decides whether the paging row is
     * visible.
     */
    private boolean mPagingLoadingNext;
    /**
     * Null unless the list view supports pull-to-refresh, so trackRefresh only arrives when it was
     * created.
     */
    private AdapterController<T>.PullRefreshState mRefreshState = null;
    /**
     * How many slots of mHeaderPositions are filled; equals the header flipper's child count.
     */
    private int mHeaderOccupiedPositions = 0;
    private Map<Integer, Pair<Integer, Integer>> mHeaderTypesMap = null;
    /**
     * Header type held by each header flipper child, indexed by child position, so a type is
     * inflated only once.
     */
    private int[] mHeaderPositions = null;
    private TwoWayGridView mGridView;

    public static View createDefaultLoadingView(LayoutInflater li, ViewGroup parent) {
        return li.inflate(R.layout.page_empty_view, parent, false);
    }

    public AdapterController(LayoutInflater li, ViewGroup av, ViewFlipper empty, AdapterDataSource<T> ds, boolean isRTL) {
        this(li, av, empty, null, ds, isRTL);
    }

    /**
     * Steps run in order: pick the target view, set up or drop the empty container, prepare the
     * refresh pane, add the header flipper, then attach the adapter and click listener last.
     */
    public AdapterController(LayoutInflater li, ViewGroup av, ViewFlipper empty, View refresh, AdapterDataSource<T> ds, boolean isRTL) {
        mIsRTL = isRTL;
        mDataSource = ds;

        // Only one of mAdapterView and mGridView is set. isGrid decides which one the adapter
        // and click listener are attached to.
        if (av instanceof AdapterView) {
            mAdapterView = (AdapterView) av;
        } else if (av instanceof TwoWayGridView) {
            mGridView = (TwoWayGridView) av;
            isGrid = true;
        }

        mEmptyContainer = empty;
        if (mEmptyContainer != null) {
            // When no empty views are wanted, the container is detached from its parent and
            // forgotten.
            if (mDataSource.shouldHaveEmptyViews()) {
                buildEmptyViews(li);
            } else {
                try {
                    // If the parent is not a ViewGroup the cast fails and mEmptyContainer stays
                    // set, but no empty views are built.
                    ViewGroup emptyParent = (ViewGroup) mEmptyContainer.getParent();
                    if (emptyParent != null) {
                        emptyParent.removeView(mEmptyContainer);
                    }
                    mEmptyContainer = null;
                } catch (ClassCastException cce) {
                    //not a ViewGroup parent, clearly don't need to remove it
                }
            }
        }

        if (refresh != null) {
            mRefreshPane = refresh;
            // Set progress bar color from the layout's refresh color.
            int pbColor = LayoutApplier.getInstance().getDefaultBgColorForTag("clr_appHeaderAndroid_refresh");
            ProgressBar loadingBar1 = (ProgressBar) mRefreshPane.findViewById(R.id.loadingBar1);
            setProgressBarProgressColor(loadingBar1, pbColor);

            ProgressBar loadingBar2 = (ProgressBar) mRefreshPane.findViewById(R.id.loadingBar2);
            setProgressBarProgressColor(loadingBar2, pbColor);

            ProgressBar loadingBarIndeterminate = (ProgressBar) mRefreshPane.findViewById(R.id.loadingBarIndeterminate);
            setProgressBarProgressColor(loadingBarIndeterminate, pbColor);

            // The pane starts hidden until a pull or refresh shows it.
            hideRefreshPane();
            if (av instanceof IPullToRefreshView) {
                ((IPullToRefreshView) mAdapterView).setPullToRefreshListener(this);
                mRefreshState = new PullRefreshStateIdle();
                // Feeding the idle state VALUE_NOT_SET hides the pane and leaves it idle.
                mRefreshState = mRefreshState.handleRefreshValue(VALUE_NOT_SET);
            }
        }

        // The adapter does not exist yet here, so this only clears the pending-page flag.
        setPagingState(false);

        // Headers are only supported on a ListView, so other views keep no header types. The header
        // flipper is added as a non-selectable header view, which shifts every row position by one.
        mHeaderTypesMap = (mAdapterView instanceof ListView) ? mDataSource.getHeaderViewTypesMap() : null;
        if (mHeaderTypesMap != null) {
            // Each distinct header type needs one flipper slot, so the map's size bounds the slots
            // used.
            mHeaderPositions = new int[mHeaderTypesMap.size()];
            mHeaderOccupiedPositions = 0;

            mHeaderContainer = new ViewFlipper(li.getContext());
            mHeaderContainer.setMeasureAllChildren(false);
            // AbsListView layout params are needed because the flipper becomes a child of the
            // list.
            mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            ((ListView) mAdapterView).addHeaderView(mHeaderContainer, null, false);
        }

        mRowItemsTypesMap = mDataSource.getRowViewTypesMap();
        if (mRowItemsTypesMap != null && mRowItemsTypesMap.size() == 0) {
        }

        if (isGrid) {
            mRowItemsAdapter = new ListGlobalAdapter(mGridView.getContext());
            mGridView.setAdapter(mRowItemsAdapter);
            mGridView.setOnItemClickListener(this);
        } else {
            mRowItemsAdapter = new ListGlobalAdapter(mAdapterView.getContext());
            mAdapterView.setAdapter(mRowItemsAdapter);
            mAdapterView.setOnItemClickListener(this);
        }
    }

    private void setProgressBarProgressColor(ProgressBar progressBar, int pbColor) {
        if (progressBar != null) {
            // Change the determinate progress color
            Drawable progressDrawable = progressBar.getProgressDrawable();
            if (progressDrawable != null) {
                // MULTIPLY tints the drawable by the color instead of replacing its pixels.
                progressDrawable.setColorFilter(pbColor, PorterDuff.Mode.MULTIPLY);
            }
            // Change the indeterminate progress color
            Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
            if (indeterminateDrawable != null) {
                indeterminateDrawable.setColorFilter(pbColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    // each empty view is created here, and attached to the mEmptyContainer.
    private void buildEmptyViews(LayoutInflater li) {
        if (mEmptyContainer != null) {
            if (isGrid) {
                mGridView.setEmptyView(mEmptyContainer);
            } else {
                mAdapterView.setEmptyView(mEmptyContainer);
            }

            // Views are added in a fixed order, so loading is always child 0, retry follows if
            // present, then no-items. Example: with no retry view, no-items becomes child 1 and
            // the retry slot stays VALUE_NOT_SET.
            int displayPosition = 0;

            View loadingView = mDataSource.getLoadingView(li, mEmptyContainer);
            if (loadingView == null) {
                // The loading slot is never empty: a default layout fills in when the data source
                // returns none.
                loadingView = createDefaultLoadingView(li, mEmptyContainer);
            }
            mEmptyContainer.addView(
                    loadingView,
                    displayPosition++,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mEmptyLoadingViewPosition = displayPosition - 1;

            View retryView = mDataSource.getRetryView(li, mEmptyContainer);
            if (retryView != null) {
                mEmptyContainer.addView(
                        retryView,
                        displayPosition++,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mEmptyRetryViewPosition = displayPosition - 1;
            }
            View noItemsView = mDataSource.getNoItemsView(li, mEmptyContainer);
            if (noItemsView != null) {
                mEmptyContainer.addView(
                        noItemsView,
                        displayPosition++,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mEmptyNoItemsViewPosition = displayPosition - 1;
            }

            // The Handler binds to the calling thread's Looper, so the controller must be built on
            // a thread that has one.
            mEmptyViewsHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (mEmptyContainer != null) {
                        int displayPos = msg.what;
                        // Any value other than the no-items or retry index, including
                        // VALUE_NOT_SET for a view that was not built, falls back to the loading
                        // view.
                        if (displayPos == VALUE_NOT_SET || (displayPos != mEmptyNoItemsViewPosition && displayPos != mEmptyRetryViewPosition)) {
                            displayPos = mEmptyLoadingViewPosition;
                        }

                        mEmptyContainer.setDisplayedChild(displayPos);
                    }
                    return false;
                }
            });
            
            // Queues the first choice: the retry view if one was built, otherwise VALUE_NOT_SET,
            // which shows loading.
            switchEmptyView(mEmptyRetryViewPosition);
        }

    }

    /**
     * Keeps the pending-page flag and the adapter's paging row in step.
     */
    private void setPagingState(boolean isOnGoing) {
        mPagingLoadingNext = isOnGoing;
        if (mRowItemsAdapter != null) {
            mRowItemsAdapter.setIsLoading(isOnGoing);
        }
    }

    // sends a Message to the empty views handler
    private void switchEmptyView(int position) {
        if (mEmptyViewsHandler != null) {
            mEmptyViewsHandler.sendEmptyMessage(position);
        }
    }

    // ListView item click listener
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The header flipper is position 0 in the ListView, so row positions drop by one. Example:
        // tapping the first data row reports 1 and the data source receives 0.
        int dataPosition = mHeaderContainer != null ? position - 1 : position;
        mDataSource.onItemClicked(mFeedIndex, adapterView, view, dataPosition, id);
    }

    // GridView item click listener
    @Override
    public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
        // The grid never has a header, so positions pass through unchanged.
        mDataSource.onItemClicked(mFeedIndex, parent, view, position, id);
    }

    /**
     * Does nothing for a null feed. Otherwise it resets rows and paging, picks and binds the
     * header, then loads the first page asynchronously.
     */
    public void displayFeed(IPageData.IPageFeedData feedData, int feedIndex) {
        if (feedData != null) {
            mFeedData = feedData;
            mFeedIndex = feedIndex;

            switchEmptyView(mEmptyLoadingViewPosition);
            // Clearing first makes the adapter empty, so the loading empty view shows until the
            // first page arrives.
            mRowItemsAdapter.clear();

            // see if we need a header and what type
            final int headerType = mDataSource.getHeaderType(mFeedData);

            // if we can have header
            if (mHeaderTypesMap != null) {

                // if there is a new header
                if (headerType != VALUE_NOT_SET) {

                    // see if we have it already
                    int i = 0;
                    // Linear search for a flipper child already holding this header type.
                    for (; i < mHeaderOccupiedPositions; i++) {
                        if (mHeaderPositions[i] == headerType) {
                            break;
                        }
                    }

                    // if we don't have it
                    if (i == mHeaderOccupiedPositions) {
                        // inflate the new header
                        mHeaderPositions[mHeaderOccupiedPositions++] =
                                headerType;
                        int resId = mIsRTL ?
                                mHeaderTypesMap.get(headerType).second
                                :
                                mHeaderTypesMap.get(headerType).first;
                        View v = LayoutInflater.from(mAdapterView.getContext())
                                .inflate(resId, mHeaderContainer, false);
                        mHeaderContainer.addView(v, i, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ));

                        // apply the colors for the resource
                        LayoutApplier.getInstance().applyColors(v);
                    }

                    // display the required header
                    mHeaderContainer.setDisplayedChild(i);

                    // then set the data and show it
                    View displayedHeader = mHeaderContainer.getCurrentView();
                    // The result records whether binding succeeded; a false result is retried when
                    // items arrive.
                    mHeaderWasSet = mDataSource.bindHeaderView(displayedHeader, mFeedData, headerType);
                    mHeaderContainer.setVisibility(View.VISIBLE);

                } else {
                    // if there is to be no header
                    mHeaderWasSet = true;
                    mHeaderContainer.setVisibility(View.GONE);
                }
            }

            // Paging restarts for the new feed; this also makes a pending next-page callback
            // discard its result.
            mPagingHasMore = false;
            setPagingState(false);
            // get initial data
            mFeedData.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, T>() {
                @Override
                public void getFeedItemsResult(
                        Object feedData, List<T> theItems,
                        boolean hasMore) {
                    mPagingHasMore = hasMore;
                    // Null means the load failed and shows the retry view. An empty list shows the
                    // no-items view, and rows are kept only for a non-empty list.
                    if (theItems == null) {
                        switchEmptyView(mEmptyRetryViewPosition);
                    } else if (theItems.size() == 0) {
                        switchEmptyView(mEmptyNoItemsViewPosition);
                    } else {
                        if (mHeaderTypesMap != null && !mHeaderWasSet) {
                            // Uses the headerType captured when displayFeed ran, not any later
                            // value.
                            mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, headerType);
                            mHeaderWasSet = true;
                        }

                        // ArrayAdapter.addAll exists only from Honeycomb; older releases add items
                        // one at a time.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mRowItemsAdapter.addAll(theItems);
                        } else {
                            for (T item : theItems) {
                                mRowItemsAdapter.add(item);
                            }
                        }

                        openFirstIfNotSelected();
                    }
                }
            });
        }
    }

    public final void refreshData() {
        refreshData(true);
    }

    /**
     * Ignored while a refresh is running. With forceRefresh the old rows stay visible until a
     * non-empty result replaces them; without it they are cleared at once.
     */
    public final void refreshData(final boolean forceRefresh) {
        if (!mCurrentlyRefreshing) {
            mCurrentlyRefreshing = true;
            // Stopping paging makes any pending next-page result be dropped when it arrives.
            setPagingState(false);

            switchEmptyView(mEmptyLoadingViewPosition);
            if (!forceRefresh) {
                mRowItemsAdapter.clear();
            }
            if (mRefreshPane != null) {
                mRefreshPane.setVisibility(View.VISIBLE);
                mRefreshPane.findViewById(R.id.loadingBar1).setVisibility(View.GONE);
                mRefreshPane.findViewById(R.id.loadingBar2).setVisibility(View.GONE);
                // Only the indeterminate bar is shown while data is being fetched.
                mRefreshPane.findViewById(R.id.loadingBarIndeterminate).setVisibility(View.VISIBLE);
            }

            // pull fresh data
            mFeedData.refreshFeedItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, T>() {
                @Override
                public void getFeedItemsResult(
                        Object feedData, List<T> theItems,
                        boolean hasMore) {
                    mPagingHasMore = hasMore;
                    // Clears the guard before anything else so a later refresh can start.
                    mCurrentlyRefreshing = false;
                    if (mRefreshState != null) {
                        // A new idle state fed VALUE_NOT_SET hides the pane and ends the
                        // refreshing state, which would otherwise keep restarting refreshes.
                        mRefreshState = new PullRefreshStateIdle();
                        mRefreshState = mRefreshState.handleRefreshValue(VALUE_NOT_SET);
                    } else if (mRefreshPane != null) {
                        hideRefreshPane();
                    }

                    if (theItems == null) {
                        switchEmptyView(mEmptyRetryViewPosition);
                    } else if (theItems.size() == 0) {
                        switchEmptyView(mEmptyNoItemsViewPosition);
                    } else {
                        int type = VALUE_NOT_SET;
                        // Only a header on show is rebound: a feed without one hides the flipper.
                        if (mHeaderContainer != null && mHeaderContainer.getVisibility() == View.VISIBLE) {
                            int currentDisplay = mHeaderContainer.getDisplayedChild();
                            // The displayed child's index maps back to the header type through
                            // mHeaderPositions.
                            type = mHeaderPositions[currentDisplay];
                        }
                        if (type != VALUE_NOT_SET) {
                            View v = mHeaderContainer.getCurrentView();
                            mDataSource.bindHeaderView(v, mFeedData, type);
                        }

                        if (forceRefresh) {
                            // A forced refresh clears here, only on success, so a null or empty
                            // result leaves the previous rows in place.
                            mRowItemsAdapter.clear();
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mRowItemsAdapter.addAll(theItems);
                        } else {
                            for (T item : theItems) {
                                mRowItemsAdapter.add(item);
                            }
                        }

                        openFirstIfNotSelected();
                    }
                }
            });
        }
    }

    /**
     * Runs only when the feed has more pages and none is pending; setting the flag first blocks
     * further requests from getView.
     */
    private void requestNext() {
        if (mPagingHasMore && !mPagingLoadingNext) {
            setPagingState(true);
            mFeedData.getFeedNextItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, T>() {
                @Override
                public void getFeedItemsResult(
                        Object feedData, List<T> theItems,
                        boolean hasMore) {
                    // A reset of the flag by displayFeed or refreshData while this page was
                    // pending causes its result to be ignored.
                    if (mPagingLoadingNext) {
                        setPagingState(false);
                        mPagingHasMore = hasMore;
                        // A null page adds nothing but still records hasMore and removes the
                        // paging row.
                        if (theItems != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                mRowItemsAdapter.addAll(theItems);
                            } else {
                                for (T item : theItems) {
                                    mRowItemsAdapter.add(item);
                                }
                            }
                        }
                    }
                }
            });

        }
    }

    public ArrayAdapter<T> getAdapter() {
        return mRowItemsAdapter;
    }

    // delegates to the Data source.
    private void openFirstIfNotSelected() {
        // Grid views never reach the data source here, since mAdapterView is null for them.
        if (mAdapterView != null && mRowItemsAdapter != null && mRowItemsAdapter.getCount() > 0) {
            mDataSource.openFirstIfNotSelected(mFeedIndex, mAdapterView);
        }
    }

    public void refreshHeader() {
        if (mHeaderTypesMap != null) {
            // Rebinds the current flipper child using the header type the data source reports now
            // for the stored feed.
            mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, mDataSource.getHeaderType(mFeedData));
        }
    }

    @Override
    public void trackRefresh(int refreshTrack) {
        // Each state returns the state that handles the next value, which may be itself.
        mRefreshState = mRefreshState.handleRefreshValue(refreshTrack);
    }

    private void hideRefreshPane() {
        if (mRefreshPane != null) {
            // Passing null clears the refresh message shown by the page environment.
            Injector.getInstance().inject(IPageEnvironment.class).showRefreshState(null);
            mRefreshPane.setVisibility(View.GONE);
        }
    }

    private void updateRefreshPane(int refreshTrack) {
        if (mRefreshPane != null) {
            mRefreshPane.setVisibility(View.VISIBLE);
            Injector.getInstance().inject(IPageEnvironment.class).showRefreshState("Pull To Refresh");
            ProgressBar determinateBar = (ProgressBar) mRefreshPane.findViewById(R.id.loadingBar1);
            // A pull of 50 fills the bars; example: a pull of 25 with a bar maximum of 100 gives
            // progress 50.
            int progressVal = (int) ((refreshTrack / 50.0f) * determinateBar.getMax());
            determinateBar.setProgress(progressVal);
            determinateBar.setVisibility(View.VISIBLE);
            ProgressBar determinateBar2 = (ProgressBar) mRefreshPane.findViewById(R.id.loadingBar2);
            determinateBar2.setProgress(progressVal);
            determinateBar2.setIndeterminate(false);
            determinateBar2.setVisibility(View.VISIBLE);
            mRefreshPane.findViewById(R.id.loadingBarIndeterminate).setVisibility(View.GONE);
        }
    }

    private void startRefreshFromPane() {
        if (mRefreshPane != null) {
            Injector.getInstance().inject(IPageEnvironment.class).showRefreshState("Refreshing...");
            // Calls the forced refreshData, so rows stay on screen while new data loads.
            refreshData();
        }
    }

    private abstract class PullRefreshState {
        public abstract PullRefreshState handleRefreshValue(int refreshTrack);
    }

    private class PullRefreshStateRefreshing extends PullRefreshState {

        @Override
        public PullRefreshState handleRefreshValue(int refreshTrack) {
            startRefreshFromPane();
            return this;
        }
    }

    private class PullRefreshStateTracking extends PullRefreshState {

        @Override
        public PullRefreshState handleRefreshValue(int refreshTrack) {
            // Example: pulls of 10 and 30 show 20% and 60%, a pull of 55 switches to refreshing
            // and starts refreshData, and a negative value returns to idle and hides the pane.
            PullRefreshState ret = this;
            if (refreshTrack >= 50) {
                ret = new PullRefreshStateRefreshing();
                ret = ret.handleRefreshValue(refreshTrack);
            } else if (refreshTrack < 0) {
                ret = new PullRefreshStateIdle();
                ret = ret.handleRefreshValue(refreshTrack);
            } else {
                updateRefreshPane(refreshTrack);
            }
            return ret;
        }
    }

    private class PullRefreshStateIdle extends PullRefreshState {

        @Override
        public PullRefreshState handleRefreshValue(int refreshTrack) {
            PullRefreshState ret = this;
            // Any value of zero or more starts tracking and is handed straight to the new state so
            // its progress is drawn at once.
            if (refreshTrack >= 0) {
                ret = new PullRefreshStateTracking();
                ret = ret.handleRefreshValue(refreshTrack);
            } else {
                hideRefreshPane();
            }
            return ret;
        }
    }
}
