/*
 * Base fragment for list pages. It picks the page layout from the pane mode and text direction,
 * and passes row taps to the controller. In multi-pane mode it keeps the tapped row per feed and
 * ignores a repeat tap on that same row. When the configuration changes, it sets the width ratio
 * between the list and detail panes for the new orientation. Grid taps are ignored.
 */
package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

/**
 * A base class for displaying generic list data in a ListView.
 *
 */
public abstract class BaseListFragment <T> extends BaseAdapterFragment<T> {

	protected static final int LAYOUT_BUBBLE = 0;
	protected static final int LAYOUT_CLASSIC = 1;
	
	/**
	 * The first weight of each pair goes to the list container and the second to the detail
	 * container: 0.55 to 0.45 in portrait, and 2 to 1 in landscape, where the list takes two
	 * thirds.
	 */
	private static final float DESC_PORT_WEIGHT = 0.55f;
    private static final float FEAT_PORT_WEIGHT = 0.45f;
    private static final int FEAT_LAND_WEIGHT = 1;
    private static final int DESC_LAND_WEIGHT = 2;

	public BaseListFragment(IFragmentListController controller) {
		super(controller);
	}

    /**
     * Multi-pane pages get an RTL or LTR pane layout. Single-pane pages get one layout whatever
     * the direction.
     */
    protected int getLayoutRes(){
    	int layout;
    	if(mIsMultiPane){
    		if (mIsRTL){
    			layout = R.layout.page_list_pane_view_rtl;
    		} else{
    			layout = R.layout.page_list_pane_view_ltr;
    		}
    	} else{
    		layout = R.layout.page_list_view;
    	}
    	return layout;
    }
	
	@Override
	protected int getStubId() {
		return R.layout.feed_display_list;
	}
	
	public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long id) {
		// A tap is ignored only when all of these hold: multi-pane mode, a selection array, a
		// non-null view, and a position equal to the stored one for that feed. For example, if
		// feed 0 has 3 stored, tapping 3 does nothing, while tapping 5 stores 5 and notifies the
		// controller.
		if(!mIsMultiPane || mSelectedItemPosition == null || (position != mSelectedItemPosition[feedIndex]) || view == null){
			// A negative position is clamped to 0 before it is stored and passed on.
			if(position < 0){
				position = 0;
			}
			if (mSelectedItemPosition != null){
				mSelectedItemPosition[feedIndex] = position;
			}
			mController.onItemClicked(getActivity(), position, true);
		} 
	}

	@Override
	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> adapterView, 	View view, int position, long id) {
		// do nothing // This is not a Grid
	}
	
	@Override
	public void setConfiguration(Configuration newConfig) {
		View root = getView();
		if(mIsMultiPane && newConfig != null && root != null){
			View listContainer = root.findViewById(R.id.page_list_container);
			View detailsContainer = root.findViewById(R.id.page_detail_container);
			float firstPartWeight = DESC_PORT_WEIGHT;
			float secondPartWeight = FEAT_PORT_WEIGHT;
			// Any orientation other than landscape keeps the portrait weights.
			switch(newConfig.orientation){
			case Configuration.ORIENTATION_LANDSCAPE:
				firstPartWeight = DESC_LAND_WEIGHT;
				secondPartWeight = FEAT_LAND_WEIGHT;
				break;
			}
			if(listContainer != null && detailsContainer != null && listContainer.getParent() != null && listContainer.getParent() instanceof LinearLayout){
				LinearLayout linear = (LinearLayout)listContainer.getParent();
				// Weights are applied only when both containers sit in the same LinearLayout. The
				// weight sum is the two weights added: 1.0 in portrait, 3 in landscape.
				if(linear == detailsContainer.getParent()){
					float weight = firstPartWeight + secondPartWeight;
					try{
						linear.setWeightSum(weight);
						((LinearLayout.LayoutParams)listContainer.getLayoutParams()).weight = firstPartWeight;
						((LinearLayout.LayoutParams)detailsContainer.getLayoutParams()).weight = secondPartWeight;
					} catch(ClassCastException e){
						// A cast failure leaves the child weights unchanged, though the weight sum
						// may already be set.
						Utils.Log.w(getClass().getSimpleName(), "Unable to change fragments ratio", e);
					}
				}
			}
		} 
	}
}
