/*
 * Fills the video version of the multi-pane collection. Each list row gets a header with the
 * feed's title, video count and a see-more link, plus a grid run by an AdapterController that uses
 * this fragment as its data source, so processNewRowType and bindRow build and fill the grid
 * cells. List row positions become feed indexes through mIndexMap before they reach the
 * controller. The see-more click and a grid item click both set that feed as active first, then
 * ask the controller to show the whole feed or one video.
 */
package com.zalnovio.app.pages.video;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.Map;

public class VideoCollectionMultiPaneFragment extends CollectionMultiPaneFragment<IVideoFeedItemData> {

	/**
	 * The same object passed to the superclass, kept as its video type for the selection calls.
	 */
	IVideoController mVideoController;
	public VideoCollectionMultiPaneFragment(IVideoController controller) {
		super(controller);
		mVideoController = controller;
	}
	
	@Override
	public void setFeedHeader(View layout, final IPageFeedData feedData, final int position) {
		// Every feed on this page must be a video feed; any other type fails this cast.
		final IVideoFeedData videoFeedData = (IVideoFeedData) feedData;
		// The header views are looked up again on each bind, so a recycled header always shows the
		// current feed's values.
		final VideoFeedHeader videoHeader = new VideoFeedHeader();
		videoHeader.videoFeedTitle = ((TextView)(layout.findViewById(R.id.video_feed_title)));
		videoHeader.videoFeedVideosNumber = ((TextView)(layout.findViewById(R.id.video_feed_videos_number)));
		videoHeader.videoFeedSeeMore = (TextView)layout.findViewById(R.id.see_more_button_text);

		setValueIfNotEmpty(videoHeader.videoFeedTitle, videoFeedData.getTitle());

		// One variables map serves both the count text and the see-more text, so both get the
		// formatted video count.
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put("number", LocalizationManager.getInstance().formatNumber(videoFeedData.getFeedVideosNumber()));
		setValueIfNotEmpty(videoHeader.videoFeedVideosNumber, LocalizationManager.getInstance().getTranslatedString("HtmlTextVideoChannelItemsCount", variables));
		
		videoHeader.videoFeedSeeMore.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextVideoShowAllChannelItems", variables));
		// Each bind sets a new listener, replacing the one from the row's previous feed. position
		// is a list row, so it goes through mIndexMap to the feed index.
		videoHeader.videoFeedSeeMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVideoController.setActiveFeed(mIndexMap.get(position));
				mVideoController.onVideoFeedSelected(getActivity(), mIndexMap.get(position));
			}
		});
		
	}

	@Override
	public void setFeedAdapter(
			VideoMultiPaneViewHolder videoHolder, LayoutInflater inflater, ViewFlipper emptyContainer, TwoWayGridView gridView) {
		// The grid parameter is not used; the holder's grid is the same view getView passes in.
		// The holder keeps this controller for later displayFeed calls.
		videoHolder.feedsAdapter = new AdapterController<IVideoFeedItemData>(inflater, videoHolder.feedGridView, emptyContainer, this, false);

	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
    	HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
    	
    	layouts.put(0, new Pair<Integer, Integer>(R.layout.video_page_grid_item_tablet, R.layout.video_page_grid_item_tablet_rtl));
    	
    	return layouts;
	}

	@Override
	public void processNewRowType(View view, int rowType) {
    	VideoViewHolder videoViewHolder = new VideoViewHolder();
    	
    	videoViewHolder.videoImage = (ImageView)view.findViewById(R.id.image);
    	videoViewHolder.title = (TextView)view.findViewById(R.id.title);
    	videoViewHolder.numberOfViews = (TextView)view.findViewById(R.id.count);
    	videoViewHolder.time = (TextView)view.findViewById(R.id.time);
    	videoViewHolder.videoDuration = (TextView)view.findViewById(R.id.duration);
    	videoViewHolder.separator = view.findViewById(R.id.separator);
    	   		
		// Each new cell gets the placeholder as background, behind any loaded image.
		videoViewHolder.videoImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_image_placeholder));
		
		videoViewHolder.mQuery = new AQuery(view);
		
    	view.setTag(VIEW_HOLDER_TAG, videoViewHolder);
	}
	
	@Override
	public void bindRow(View view, int rowType,
			IVideoFeedItemData object, int position, ViewGroup parent) {

		VideoViewHolder videoViewHolder = (VideoViewHolder) view.getTag(VIEW_HOLDER_TAG);
		
		if(!Utils.Strings.isBlankString(object.getVideoImage())) {
			// Images load only when a URL is present. Otherwise the image is cleared, so the
			// placeholder background set in processNewRowType shows, not a recycled cell's image.
			videoViewHolder.mQuery.id(videoViewHolder.videoImage).image(object.getVideoImage(), false, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
		} else {
			videoViewHolder.videoImage.setImageDrawable(null);
		}
		setValueIfNotEmpty(videoViewHolder.title, object.getVideoTitle());
		LocalizationManager lm = LocalizationManager.getInstance();
		String views = null;
		if (object.getNumberOfViews() >= 0){
			HashMap<String, String> variables = new HashMap<String, String>();
			variables.put("number", lm.formatNumber(object.getNumberOfViews()));
			views = lm.getTranslatedString("HtmlTextYoutubeViewsCount", variables);
		}
		String times = null;
		if (object.getVideoTime() != 0)
			times = Utils.DateTime.toTimeAgo(object.getVideoTime());
		// A negative count and a zero time are left out, and the bullet goes before the age only
		// when both are present.
		if (times != null && views != null){
			times =  "\u2022 " + times;
		}
		setValueIfNotEmpty(videoViewHolder.numberOfViews, views);
		setValueIfNotEmpty(videoViewHolder.time, times);

		String duration = null;
		// The duration label shows only when the numeric duration is positive.
		if (object.getVideoDurationInt() > 0)
			duration = object.getVideoDuration();
		setValueIfNotEmpty(videoViewHolder.videoDuration, duration);
	}
	
	private static class VideoFeedHeader {
		
		TextView videoFeedTitle;
		TextView videoFeedVideosNumber;
		TextView videoFeedSeeMore;
	}

	protected static class VideoViewHolder {
		
		ImageView videoImage;
		TextView title;
		TextView numberOfViews;
		TextView time;
		TextView videoDuration;
		View separator;
		
		AQuery mQuery;
	}

	@Override
	public void onItemClicked(int feedItemIndex, TwoWayAdapterView< ? > adapterView,
			View view, int itemIndex, long rowId) {
		// feedItemIndex is a list row, so it is mapped to a feed index. The active feed is set
		// first because itemIndex counts within that feed.
		mVideoController.setActiveFeed(mIndexMap.get(feedItemIndex));
		mVideoController.onVideoItemSelected(getActivity(), itemIndex);
	}
}
