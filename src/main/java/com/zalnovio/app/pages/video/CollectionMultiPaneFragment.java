/*
 * Shows one list row per page feed that has initial items, each row holding a header and a grid of
 * that feed's items. onCreateView asks every feed in the controller's page data for its initial
 * items. For each callback with a non-empty result it appends the feed to the list adapter and
 * records in mIndexMap which feed index that row stands for. getView reads mIndexMap to find a
 * row's feed and hands the grid and header to the abstract setFeedAdapter and setFeedHeader.
 * onConfigurationChanged sets how many grid rows each list row shows, and needs the adapter that
 * onCreateView builds.
 */
package com.zalnovio.app.pages.video;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CollectionMultiPaneFragment<T> extends ConduitFragment implements AdapterController.AdapterDataSource<T>{

	@SuppressWarnings("rawtypes")
	private CollectionFeedsAdapter mCollectionAdapter;
	
	//feed index map for showing right feeds on right pages when pressing see more
	protected HashMap<Integer, Integer> mIndexMap;

	IFragmentListController mController;
	/**
	 * Taken once in the constructor; getView and the feed callbacks both index this same list, so
	 * mIndexMap values only hold against it.
	 */
	List<IPageFeedData> mFeeds;
	/**
	 * This is the next free row position. It starts at 0 with each new view and only rises while
	 * callbacks deliver non-empty feeds, so it stays equal to the number of rows added so far.
	 */
	private int counter = 0;
	private boolean mIsRtl;

	protected static final int VIEW_HOLDER_TAG = R.id.view_holder;

	@SuppressWarnings("unchecked")
	public CollectionMultiPaneFragment(IFragmentListController controller) {
		mController = controller;
		mIndexMap = new HashMap<Integer, Integer>();
		mFeeds = mController.getIPageData().getFeeds();
		
		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View root = inflater.inflate(R.layout.collection_list_layout, container, false);
		mCollectionAdapter = new CollectionFeedsAdapter(getActivity(), android.R.layout.simple_list_item_1);
		ListView list = (ListView)root.findViewById(android.R.id.list);
		list.setAdapter(mCollectionAdapter);
		// A recreated view (e.g. back from the back stack) gives out its rows from 0 again
		mIndexMap.clear();
		counter = 0;
		for (int i=0; i<mFeeds.size(); i++){
			final int index = i;
			// index is a final copy, so each callback adds the feed it was asked for, whatever
			// order the callbacks run in. A null or empty result gives no row and no map entry.
			mFeeds.get(i).getFeedInitialItems(new IPageFeedCallback() {
				@Override
				public void getFeedItemsResult(Object header, List data, boolean hasMore) {
					if (data != null && data.size()>0) {
						mIndexMap.put(counter,index);
						counter++;
						// The map entry and the adapter item are added together, so adapter
						// position n always has key n in mIndexMap.
						mCollectionAdapter.add(mFeeds.get(index));
					}
				}
			});
		}
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Applies the row count for the current orientation once the view exists. onCreateView has
		// run by now, so mCollectionAdapter is set.
		onConfigurationChanged(getResources().getConfiguration());
	}
	
	@Override
	public void onConfigurationChanged(
			Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait gives two grid rows and landscape one; any other orientation keeps the previous
		// value, which starts at 0.
		Configuration config = getResources().getConfiguration();
        switch (config.orientation){
		case Configuration.ORIENTATION_PORTRAIT:
			mCollectionAdapter.mRowNumbers = 2;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			mCollectionAdapter.mRowNumbers = 1;
			break;
	    }
	}

	private class CollectionFeedsAdapter extends ArrayAdapter<IPageFeedData> {

		private int mRowNumbers;
		public CollectionFeedsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A fresh holder is made on each call, but it is only kept when a new row view is
			// inflated; recycled views swap in the holder stored under VIEW_HOLDER_TAG.
			VideoMultiPaneViewHolder videoHolder = new VideoMultiPaneViewHolder();
			IPageFeedData feedData = mFeeds.get(mIndexMap.get(position));
			if(rowView == null){
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.collection_feeds_list_item, null);
				videoHolder.collectionHeaderStub = ((ViewStub)(rowView.findViewById(R.id.collection_header_stub)));
				videoHolder.feedGridView = (TwoWayGridView)rowView.findViewById(R.id.grid_view_feed_collection);
				ViewFlipper emptyContainer = (ViewFlipper)rowView.findViewById(R.id.empty_flipper);
				// The subclass must set holder.feedsAdapter here, since every later call uses it
				// for displayFeed.
				setFeedAdapter(videoHolder,LayoutInflater.from(rowView.getContext()), emptyContainer, videoHolder.feedGridView);
				int headerLayout = mIsRtl ? R.layout.video_collection_header_rtl : R.layout.video_collection_header;
	    		videoHolder.collectionHeaderStub.setLayoutResource(headerLayout);
	    		// The stub is inflated once per row view; recycled rows keep this header and only
	    		// get new content from setFeedHeader.
	    		videoHolder.collectionHeader = videoHolder.collectionHeaderStub.inflate();

				LayoutApplier.getInstance().applyColors(rowView);
				rowView.setTag(VIEW_HOLDER_TAG, videoHolder);
			} else {
				videoHolder = (VideoMultiPaneViewHolder) rowView.getTag(VIEW_HOLDER_TAG);	
			}
			videoHolder.feedGridView.setNumRows(mRowNumbers);
			// Set on every call, recycled rows included, so rows follow orientation changes. In
			// portrait the height is 2 × 214 dp, 428 dp in pixels.
			videoHolder.feedGridView.getLayoutParams().height = Utils.UI.convertDpToPx(214) * mRowNumbers;
			
			if (feedData != null){
				videoHolder.feedsAdapter.displayFeed(feedData, position);
				setFeedHeader(videoHolder.collectionHeader, feedData, position);
			}

			return rowView;
		}
	}

	protected class VideoMultiPaneViewHolder {
		View collectionHeader;
		ViewStub collectionHeaderStub;
		AdapterController<T> feedsAdapter;
		TwoWayGridView feedGridView;
	}

	/**
	 * Fill collection header with the content
	 * @param layout
	 * @param feedData
	 * @param position
	 */
	public abstract void setFeedHeader(View layout, IPageFeedData feedData, int position);

	/**
	 * set video adapter to responsible multi pane or two pane grid
	 * @param holder
	 * @param inflater 
	 * @param emptyContainer 
	 * @param gridView 
	 */
	public abstract void setFeedAdapter(
			VideoMultiPaneViewHolder holder, LayoutInflater inflater, ViewFlipper emptyContainer, TwoWayGridView gridView);	

	/**
	 * A null view returns null with no change. Blank text hides the view and returns null.
	 * Otherwise the view is shown, gets the text only if it is a TextView, and is returned.
	 */
	protected View setValueIfNotEmpty(View view, String text) {
		if (view == null)
			return null;

		if (Utils.Strings.isBlankString(text)){
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			if (view instanceof TextView)
				((TextView)view).setText(text);
			return view;
		}
		return null;
	}
	
	/**
	 * The remaining data-source methods give fixed answers: default loading views, no retry or
	 * no-items view, no header types, row type 0, every row enabled, and empty click and
	 * open-first hooks.
	 */
	@Override
	public boolean shouldHaveEmptyViews() {
		return true;
	}
	
	@Override
	public View getLoadingView(LayoutInflater inflater, ViewGroup parent) {
		return AdapterController.createDefaultLoadingView(inflater, parent);
	}

	@Override
	public View getRetryView(LayoutInflater inflater, ViewGroup parent) {
		return null;
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		return null;
	}

	@Override
	public View getListLoadingView(LayoutInflater inflater, ViewGroup parent) {
		return AdapterController.createDefaultLoadingView(inflater, parent);
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		return null;
	}
	
	@Override
	public int getHeaderType(IPageFeedData curFeed) {
		return AdapterController.VALUE_NOT_SET;
	}
	
	@Override
	public boolean bindHeaderView(View view, IPageFeedData curFeed, int headerType) {
		return false;
	}

	@Override
	public int getRowType(T object, int position) {
		return 0;
	}
	
	@Override
	public boolean isRowEnabled(int position) {
		return true;
	}

	@Override
	public void onItemClicked(int feedItemIndex, AdapterView< ? > adapterView, View view, int itemIndex, long rowId) {}

	@Override
	public void openFirstIfNotSelected(int feedItemIndex, AdapterView adapterView) {}
}
