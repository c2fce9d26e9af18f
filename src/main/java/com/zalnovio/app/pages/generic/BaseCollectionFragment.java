package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.video.IVideoController;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

/**
 * A base class for displaying generic collection data in a grid.
 *
 */
public abstract class BaseCollectionFragment<T> extends BaseAdapterFragment<T> {

	/**
	 * The background of each cell's thumbnail until its image arrives.
	 */
	protected Drawable mVideoImagePlaceholder;
	/**
	 * The cell height in px for the current orientation, used when the grid has several columns.
	 */
	protected int mHeight;
	/**
	 * The thumbnail height in px for the current orientation.
	 */
	protected int mParamsHeight;

	public BaseCollectionFragment(IFragmentListController controller) {
		super(controller);
	}

	/**
	 * One full-width grid, multi-pane or not: the collection's details never open beside it.
	 */
	@Override
	protected int getLayoutRes() {
		return R.layout.page_grid_view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before the feed is shown, since new cells take it as they are made.
		mVideoImagePlaceholder = getResources().getDrawable(R.drawable.video_image_placeholder);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void configureAdapterView(ViewGroup adapterView, Configuration configuration) {
		// Heights depend only on this configuration's orientation, so they follow rotation.
		super.configureAdapterView(adapterView, configuration);
		// Any orientation other than landscape uses the portrait sizes.
		boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
		mHeight = getResources().getDimensionPixelSize(landscape ? R.dimen.video_item_layout_height_landscape
				: R.dimen.video_item_layout_height_portrait);
		mParamsHeight = getResources().getDimensionPixelSize(landscape ? R.dimen.video_image_view_height_landscape
				: R.dimen.video_image_view_height_portrait);
	}

	/**
	 * The grid reports clicks through the TwoWayAdapterView overload below.
	 */
	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long id) {
		// do nothing // This is not a List
	}

	@Override
	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> adapterView, View view, int position, long id) {
		// When no positions are tracked, the click is handled but not remembered.
		if (mSelectedItemPosition != null) {
			// One remembered position per feed, indexed by the feed.
			mSelectedItemPosition[feedIndex] = position;
		}
		// A video controller opens its items through onVideoItemSelected; its onItemClicked does nothing.
		if (mController instanceof IVideoController) {
			((IVideoController) mController).onVideoItemSelected(getActivity(), position);
		} else {
			mController.onItemClicked(getActivity(), position, true);
		}
	}
}
