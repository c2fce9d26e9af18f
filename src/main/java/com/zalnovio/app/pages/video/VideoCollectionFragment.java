/*
 * Binds video feed items into the cells of a single feed's grid, for both single- and multi-pane
 * layouts. processNewRowType looks up a new cell's child views once and stores them in a holder
 * under VIEW_HOLDER_TAG. bindRow reads that holder to fill image, title, description, view count,
 * age and duration. configureAdapterView picks the column count from orientation and pane mode and
 * stores it in mGridNumOfColumns, which bindRow reads to decide whether cells keep a fixed height.
 */
package com.zalnovio.app.pages.video;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.generic.BaseCollectionFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.Map;

public class VideoCollectionFragment extends BaseCollectionFragment<IVideoFeedItemData> {
	
	/**
	 * Stays 0 until configureAdapterView sees a portrait or landscape orientation; any value other
	 * than 1 keeps the fixed cell height in bindRow.
	 */
	private int mGridNumOfColumns = 0;
	
	public VideoCollectionFragment(IFragmentListController controller){
		super(controller);
	}
	
	@Override
	protected boolean shouldHaveOverlay() {
		return true;
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
    	HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
    	
    	// Only row type 0 is mapped, to a pair of layouts whose second is the RTL variant.
    	layouts.put(0, new Pair<Integer, Integer>(R.layout.video_page_grid_item, R.layout.video_page_grid_item_rtl));
    	
    	return layouts;
	}
    
    @Override
	public void processNewRowType(View view, int rowType) {
    	VideoViewHolder videoViewHolder = new VideoViewHolder();
    	
    	videoViewHolder.videoImage = (ImageView)view.findViewById(R.id.image);
    	videoViewHolder.title = (TextView)view.findViewById(R.id.title);
    	videoViewHolder.description = (TextView)view.findViewById(R.id.description);
    	videoViewHolder.numberOfViews = (TextView)view.findViewById(R.id.count);
    	videoViewHolder.time = (TextView)view.findViewById(R.id.time);
    	videoViewHolder.videoDuration = (TextView)view.findViewById(R.id.duration);
    	videoViewHolder.separator = view.findViewById(R.id.separator);
    	   		
		// The placeholder sits behind the image, so it shows whenever bindRow clears the image
		// drawable.
		videoViewHolder.videoImage.setBackgroundDrawable(mVideoImagePlaceholder);
		
		videoViewHolder.mQuery = new AQuery(view);
		
    	view.setTag(VIEW_HOLDER_TAG, videoViewHolder);
	}
    
	@Override
	public void bindRow(View view, int rowType, IVideoFeedItemData object, int position,
			ViewGroup parent) {
		VideoViewHolder videoViewHolder = (VideoViewHolder) view.getTag(VIEW_HOLDER_TAG);
		final CheckedLinearLayout videoListItemRoot = (CheckedLinearLayout) view.findViewById(R.id.video_list_item_root);
		ViewGroup.LayoutParams videoListItemRootParams = videoListItemRoot.getLayoutParams();
		final ImageView videoImage = (ImageView)view.findViewById(R.id.image);
		ViewGroup.LayoutParams videoImageParams = videoImage.getLayoutParams();
		int height = mHeight;
		videoImageParams.height = mParamsHeight;
		// A single column lets the cell wrap its content; with several columns every cell gets the
		// same fixed height. The image height is fixed in both cases.
		if(mGridNumOfColumns == 1) {
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} 
		videoListItemRootParams.height = height;
		
		if(!Utils.Strings.isBlankString(object.getVideoImage())) {
			videoViewHolder.mQuery.id(videoViewHolder.videoImage).image(object.getVideoImage(), false, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
		} else {
			videoViewHolder.videoImage.setImageDrawable(null);
		}
		
		setValueIfNotEmpty(videoViewHolder.title, object.getVideoTitle());
		LinearLayout.LayoutParams mainParams = (LinearLayout.LayoutParams)videoViewHolder.title.getLayoutParams();
		// By default the title takes the spare weight; in multi-pane, a non-blank description sets
		// it back to 0 so the title only takes its own height.
		mainParams.weight = 1;
		
		if(mIsMultiPane){
			//change text position and visibility in the multi pane layout
			mainParams.setMargins(0, 0, 0, 0);
			// Shown first because the single-pane branch can hide it on a recycled cell;
			// setValueIfNotEmpty hides it again if the description is blank.
			videoViewHolder.description.setVisibility(View.VISIBLE);
			setValueIfNotEmpty(videoViewHolder.description, object.getVideoDescription());
			
			if(!Utils.Strings.isBlankString(object.getVideoDescription())){
				mainParams.weight = 0;
			}
		} else {
			//Do not display description in the single pane layout
			videoViewHolder.description.setVisibility(View.GONE);
			mainParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(6));
		}
		LocalizationManager lm = LocalizationManager.getInstance();
		String views = null;
		// A negative count leaves the count out, while 0 still shows. A video time of 0 leaves the
		// age out.
		if (object.getNumberOfViews() >= 0){
			HashMap<String, String> variables = new HashMap<String, String>();
			variables.put("number", lm.formatNumber(object.getNumberOfViews()));
			views = lm.getTranslatedString("HtmlTextYoutubeViewsCount", variables);
		}
		String times = null;
		if (object.getVideoTime() != 0)
			times = Utils.DateTime.toTimeAgo(object.getVideoTime());
		// The bullet goes before the age only when the count is shown too. The separator hides
		// only when both are absent.
		if (times != null && views != null){
			times =  "\u2022 " + times;
		}
		setValueIfNotEmpty(videoViewHolder.numberOfViews, views);
		setValueIfNotEmpty(videoViewHolder.time, times);
		videoViewHolder.separator.setVisibility(times != null || views != null ? View.VISIBLE : View.GONE);

		String duration = null;
		// The duration label shows only when the numeric duration is positive, even if the
		// duration string is set.
		if (object.getVideoDurationInt() > 0){
			duration = object.getVideoDuration();
		}
		setValueIfNotEmpty(videoViewHolder.videoDuration, duration);
	}
	
	@Override
	protected void configureAdapterView(ViewGroup adapterView, Configuration config) {
		super.configureAdapterView(adapterView, config);
		// The grid is either the view passed in or the fragment's adapter_view; if neither is a
		// TwoWayGridView, nothing changes.
		TwoWayGridView grid = null;
		if (adapterView instanceof TwoWayGridView){
			grid = (TwoWayGridView)adapterView;
		} else {
			View fragmentAdapterView = getView().findViewById(R.id.adapter_view);
			if (fragmentAdapterView instanceof TwoWayGridView){
				grid = ((TwoWayGridView)fragmentAdapterView);
			}
		}
		if (grid == null) return;
		int padding = Utils.UI.convertDpToPx(6);
		grid.setPadding(padding , 0, padding, 0);
		// Portrait gives 3 columns in multi-pane and 1 otherwise; landscape gives 5 and 2. Other
		// orientations keep the last value.
		switch (config.orientation){
		case Configuration.ORIENTATION_PORTRAIT:
			if(mIsMultiPane) {
				mGridNumOfColumns = 3;
			} else {
				mGridNumOfColumns = 1;
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if(mIsMultiPane) {
				mGridNumOfColumns = 5;
			} else {
				mGridNumOfColumns = 2;	
			}
			break;
	    }
		
		grid.setNumColumns(mGridNumOfColumns);
	}
	
	private static class VideoViewHolder {
		
		ImageView videoImage;
		TextView title;
		TextView description;
		TextView numberOfViews;
		TextView time;
		TextView videoDuration;
		View separator;
		
		AQuery mQuery;
	}

	@Override
	public void setConfiguration(Configuration configuration) {}
	
	@Override
	protected int getStubId() {
		return R.layout.feed_display_grid;
	}
}
