/*
 * Shows one video from the active feed (image, title, description, view count and age) next to a
 * grid of that feed's videos; tapping a grid item swaps the shown video in place. Layouts are
 * chosen by the isMultipane flag and RTL, and setConfiguration rearranges views and the grid for
 * each orientation. onCreateView reads item_index from the arguments and fills the details;
 * onViewCreated then, on multi-pane only, selects that grid item, applies the orientation layout
 * and sets the "more from" caption. Grid rows are bound through a VideoDetailsHolder stored as a
 * view tag, and a share action is added to the page environment when the shown item has social
 * info.
 */
package com.zalnovio.app.pages.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;
import com.zalnovio.app.views.CheckedFrameLayout;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.Map;

public class VideoDetailsFragment extends BaseAdapterFragment<IVideoFeedItemData> {
	/**
	 * Gives access to the active feed, which supplies both the shown video and the grid items.
	 */
	private IVideoController mController;
	private AQuery mQuery;
	/**
	 * Kept so setActiveVideoItem can find the detail views again when a grid tap switches videos.
	 */
	private View root;
	/**
	 * Index of the shown video in the active feed, used to select the matching grid cell.
	 */
	private int mCurrentVideoIndex;
	/**
	 * Written only in getLayoutRes; onCreateView, onViewCreated, buildActions and setConfiguration
	 * all branch on it and see false until that method has run.
	 */
	private boolean mIsMulti;
	/**
	 * Held in a field so the image click listener and buildActions read whichever video is current
	 * at the time they run.
	 */
	private IVideoFeedItemData mVideoItemData;

	public VideoDetailsFragment(IVideoController controller){
		super(controller);
		mController = controller;
	}

	@Override
	protected int getLayoutRes(){
		// Stored as a side effect because later layout code must match the layout variant picked
		// here.
		mIsMulti = getResources().getBoolean(R.bool.isMultipane);

		// Four variants: for example a multi-pane RTL screen gets
		// video_details_fragment_tablet_rtl, and a single-pane LTR screen gets
		// video_details_fragment.
		return mIsMulti ? (mIsRTL ? R.layout.video_details_fragment_tablet_rtl : R.layout.video_details_fragment_tablet) : 
			(mIsRTL ? R.layout.video_details_fragment_rtl : R.layout.video_details_fragment);
	}

	protected int getStubId(){
		return R.layout.feed_display_grid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// root and mQuery must be set before setActiveVideoItem, which looks up views in root and
		// loads the image through mQuery.
		root = super.onCreateView(inflater, container, savedInstanceState);
		mQuery = new AQuery(root);
		// Falls back to 0, the first video, when the arguments have no item_index.
		mCurrentVideoIndex = getArguments().getInt("item_index", 0);
		setActiveVideoItem(mCurrentVideoIndex);

		// Colors are applied here only for single-pane.
		if (!mIsMulti){
			LayoutApplier.getInstance().applyColors(root);
		}
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(mIsMulti){
			TwoWayGridView gridView = (TwoWayGridView) getView().findViewById(R.id.adapter_view);
			// Highlights the grid cell of the video shown in the details.
			gridView.setSelection(mCurrentVideoIndex);
			
			// Applies the arrangement for the orientation in effect when the view is created.
			setConfiguration(getResources().getConfiguration());

			HashMap<String, String> params =  new HashMap<String, String>();
			// The active feed's title is substituted into the translated "more from" caption.
			params.put("title", mController.getActiveFeed().getTitle());
			
			TextView moreFrom = (TextView) getView().findViewById(R.id.more_text);
			moreFrom.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextVideoMoreFromChannelTitle", params));
		}
	}

	/**
	 * Sets the data of the video into the view
	 * @param position index of video in the list of videos to display
	 */
	private void setActiveVideoItem(int position) {
		// The cast requires the active feed to be a video feed; position indexes into its items.
		IVideoFeedData videoFeedData = (IVideoFeedData) mController.getActiveFeed();

		mVideoItemData = videoFeedData.getFeedItem(position);

		CheckedLinearLayout videoLinearLayout = (CheckedLinearLayout) root.findViewById(R.id.video);
		ImageView imageView = (ImageView) videoLinearLayout.findViewById(R.id.image);
		TextView titleView = (TextView) videoLinearLayout.findViewById(R.id.title);
		TextView descriptionView = (TextView) videoLinearLayout.findViewById(R.id.description);
		TextView countView = (TextView) videoLinearLayout.findViewById(R.id.count);
		TextView timeView = (TextView) videoLinearLayout.findViewById(R.id.time);
		videoLinearLayout.findViewById(R.id.separator);
		
		//Set the placeholder image
		imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_image_placeholder));
		
		//Image url is not blank
		if (!Utils.Strings.isBlankString(mVideoItemData.getVideoImage())){
			// The image loads asynchronously, and the callback draws a play icon onto the bitmap
			// before showing it.
			mQuery.id(imageView).image(mVideoItemData.getVideoImage(), false, true, 0, 0, new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status)  {
					iv.setImageBitmap(Utils.UI.drawPlayOnBitmap(bm));
				}				
			});
		} else {
			// No image: the placeholder shows, not the previous video's
			imageView.setImageDrawable(null);
		}
		
		//If the image is clicked open the video url in a new intent
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a blank video URL the tap does nothing; otherwise the URL opens through an
				// ACTION_VIEW intent.
				if (!Utils.Strings.isBlankString(mVideoItemData.getVideoUrl())){
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoItemData.getVideoUrl()));
					startActivity(browserIntent);
				}
			}
		});

		//Sets the title, description, time and view count
		setValueIfNotEmpty(titleView, mVideoItemData.getVideoTitle());
		setValueIfNotEmpty(descriptionView, mVideoItemData.getVideoDescription());
		LocalizationManager lm = LocalizationManager.getInstance();
		String views = null;
		// A count of 0 is still shown; only a negative count leaves views null, so the count label
		// gets nothing.
		if(mVideoItemData.getNumberOfViews() >= 0)
		{
			HashMap<String, String> params =  new HashMap<String, String>();
			params.put("number", lm.formatNumber(mVideoItemData.getNumberOfViews()));
			views = lm.getTranslatedString("HtmlTextYoutubeViewsCount", params);
		}
		String times = null;
		// A time of 0 means no age text.
		if(mVideoItemData.getVideoTime() != 0)
		{
			times = Utils.DateTime.toTimeAgo(mVideoItemData.getVideoTime());
		}

		// The bullet separator is added only when both labels have text; for example, a time "X"
		// becomes "• X" only if a view count is also shown.
		if (times != null && views != null){
			times = "\u2022 " + times;
		}
		setValueIfNotEmpty(countView, views);
		setValueIfNotEmpty(timeView, times);

		// The responder captures this item's SocialInfo, so Share shares the video that was active
		// when the action was added; it runs on every video switch, not only at creation.
		if (mVideoItemData.getSocialInfo() != null){
			final SocialInfo info = mVideoItemData.getSocialInfo();
			Injector.getInstance().inject(IPageEnvironment.class).addAction(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
				@Override
				public void onActionPressed(IPageEnvironment.Action action) {
					Utils.UI.openShareIntent(info, null, getActivity());

				}
			}).setActionTitle("HtmlTextShareButtonText")
				.setActionIcon(R.drawable.ic_action_share)
				.setActionId(3)
				.setActionPriority(4)
				.build());
		}
	}

	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		// Base actions are built first. On single-pane they are then cleared, so only the share
		// action can remain.
		super.buildActions(pageEnvironment);
		if(!mIsMulti)
		{	
			pageEnvironment.emptyActions();
		}

		// The null check covers calls made before setActiveVideoItem has set an item.
		if (mVideoItemData != null && mVideoItemData.getSocialInfo() != null){
			final SocialInfo info = mVideoItemData.getSocialInfo();
			Injector.getInstance().inject(IPageEnvironment.class).addAction(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
				@Override
				public void onActionPressed(IPageEnvironment.Action action) {
					Utils.UI.openShareIntent(info, null, getActivity());
				}
			}).setActionTitle("HtmlTextShareButtonText")
				.setActionIcon(R.drawable.ic_action_share)
				.setActionId(3)
				.setActionPriority(4)
				.build());
		}
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		// Grid rows use one type, 0, whose pair holds the LTR and RTL row layouts.
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>(); 
		layouts.put(0, new Pair<Integer, Integer>(R.layout.video_details_page_grid_item, R.layout.video_details_page_grid_item_rtl));

		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
			// Runs once per newly inflated row, so views are looked up once and later binds reuse
			// the tagged holder.
			VideoDetailsHolder videoDetailsHolder = new VideoDetailsHolder();
			videoDetailsHolder.image = (ImageView) rowView.findViewById(R.id.image);
			videoDetailsHolder.title = (TextView) rowView.findViewById(R.id.title);
			videoDetailsHolder.count = (TextView) rowView.findViewById(R.id.count);
			videoDetailsHolder.time = (TextView) rowView.findViewById(R.id.time);
			videoDetailsHolder.description = (TextView) rowView.findViewById(R.id.description);
			videoDetailsHolder.videoDuration = (TextView) rowView.findViewById(R.id.duration);
			videoDetailsHolder.mQuery = new AQuery(rowView);
			rowView.setTag(VIEW_HOLDER_TAG, videoDetailsHolder);		
			// The placeholder is a background, so it shows until a loaded image is drawn over it.
			videoDetailsHolder.image.setBackgroundResource(R.drawable.video_image_placeholder);
	}

	/**
	 * Sets the data of a video row in the list of videos
	 * @param rowView This is either a recycled view or a newly inflated view
	 * @param rowType The row type of the view
	 * @param object The video item to display
	 * @param position The index in the list of videos
	 * @param viewGroup The parent view
	 */
	@Override
	public void bindRow(View rowView, int rowType, IVideoFeedItemData object, int position, ViewGroup viewGroup) {

		// Relies on processNewRowType having tagged this view; a recycled row keeps its holder.
		VideoDetailsHolder videoDetailsHolder = (VideoDetailsHolder) rowView.getTag(VIEW_HOLDER_TAG);

		//Image url is not blank
		if (!Utils.Strings.isBlankString(object.getVideoImage())){
			// The image fades in only when it is fetched from the network.
			videoDetailsHolder.mQuery.id(videoDetailsHolder.image).image(object.getVideoImage(), false, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
		} else {
			// Rows with a blank image URL show the placeholder, not the recycled view's last image
			videoDetailsHolder.image.setImageDrawable(null);
		}
		
		//Sets the title
		setValueIfNotEmpty(videoDetailsHolder.title, object.getVideoTitle());
		// Layout is recomputed on every bind because a recycled row may still carry the other
		// orientation's sizes, visibility and child order.
		Configuration config = getResources().getConfiguration();

		CheckedLinearLayout rootLinearLayout = (CheckedLinearLayout) rowView.findViewById(R.id.video_list_item_root);
		CheckedFrameLayout paddingLayout = (CheckedFrameLayout) rowView.findViewById(R.id.video_list_item_padding_layout);
		// A 12dp gap between grid cells, placed on the leading side in portrait and around the
		// cell in landscape.
		int padding = Utils.UI.convertDpToPx(12);
	
		//Initialize the sizes for portrait and landscape modes
		int portraitHeight = Utils.UI.convertDpToPx(262);
		int portraitWidth = Utils.UI.convertDpToPx(241);

		int imageHeightLandscape = Utils.UI.convertDpToPx(78);
		int landscapeWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		
		int portraitImageHeight = Utils.UI.convertDpToPx(136);
		int videoDescriptionsMarginBottom = Utils.UI.convertDpToPx(9);
		int videoDescriptionsMarginTop = Utils.UI.convertDpToPx(5);

		// These LayoutParams objects are changed in place by the orientation branches below.
		ViewGroup.LayoutParams params = rootLinearLayout.getLayoutParams();
		CheckedFrameLayout imageContainer = (CheckedFrameLayout) rowView.findViewById(R.id.image_container);
		ViewGroup.LayoutParams imageContainerParams = imageContainer.getLayoutParams();

		TextView videoDescription = (TextView) rowView.findViewById(R.id.description);
		LinearLayout.LayoutParams videoDescriptionsParams = (LinearLayout.LayoutParams) videoDescription.getLayoutParams();
		View countTimeDeviderView = rowView.findViewById(R.id.count_time_devider);

		CheckedLinearLayout textContainer = (CheckedLinearLayout) rowView.findViewById(R.id.text_container);

		//Set certain values according to the mode
		LocalizationManager lm = LocalizationManager.getInstance();
		// Any orientation other than portrait or landscape leaves the row's layout as it was.
		switch(config.orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:

			if(mIsRTL)	{
				// bringChildToFront moves the text container to the end of the child list,
				// changing its place in the row's order.
				rootLinearLayout.bringChildToFront(textContainer);
				// The gap goes on the right for RTL and on the left for LTR.
				paddingLayout.setPadding(0, 0, padding, 0);
			}
			else {
				paddingLayout.setPadding(padding, 0, 0, 0);
			}
			// Portrait cells stack image over text in a 241 by 262dp card with a 136dp-high image.
			rootLinearLayout.setOrientation(LinearLayout.VERTICAL);

			//Set Layout Params
			//Cell size
			params.height = portraitHeight;
			params.width = portraitWidth;

			//Image size
			imageContainerParams.height = portraitImageHeight;
			imageContainerParams.width = portraitWidth;

			videoDescriptionsParams.setMargins(0, 0, 0, videoDescriptionsMarginBottom);
			videoDetailsHolder.description.setVisibility(View.VISIBLE);
			videoDetailsHolder.time.setVisibility(View.VISIBLE);

			//Set time ago and multiple view double dot; a zero (unknown) time leaves the label unset
			setValueIfNotEmpty(videoDetailsHolder.time, object.getVideoTime() != 0 ? "\u00b7  " + Utils.DateTime.toTimeAgo(object.getVideoTime()) : null);
			// The description and time labels are shown only in portrait.
			setValueIfNotEmpty(videoDetailsHolder.description, object.getVideoDescription());
			countTimeDeviderView.setVisibility(View.VISIBLE);

			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// For RTL, the image container is moved to the end of the child list.
			if(mIsRTL)	{
				rootLinearLayout.bringChildToFront(imageContainer);
			}
			// Landscape cells are full-width horizontal rows with side and bottom padding.
			paddingLayout.setPadding(padding, 0, padding, padding);
			rootLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			//Set layout params
			//Cell size
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78, getResources().getDisplayMetrics());
			params.width = landscapeWidth;

			//Image size
			imageContainerParams.height = imageHeightLandscape;
			// The landscape image is 140 by 78dp, beside the text.
			imageContainerParams.width = Utils.UI.convertDpToPx(140);
			
			videoDescriptionsParams.setMargins(0, videoDescriptionsMarginTop, 0, 0);
			
			// Description, time and the count/time divider are hidden, so landscape rows show only
			// title, count and duration.
			videoDetailsHolder.description.setVisibility(View.GONE);
			videoDetailsHolder.time.setVisibility(View.GONE);
			countTimeDeviderView.setVisibility(View.GONE);

			break;
		}

		// Set views and the item duration
		HashMap<String, String> translationParams =  new HashMap<String, String>();
		// The view count, title and duration are set for both orientations.
		translationParams.put("number", lm.formatNumber(object.getNumberOfViews()));
		setValueIfNotEmpty(videoDetailsHolder.count, lm.getTranslatedString("HtmlTextYoutubeViewsCount", translationParams));
		setValueIfNotEmpty(videoDetailsHolder.title, object.getVideoTitle());
		setValueIfNotEmpty(videoDetailsHolder.videoDuration, object.getVideoDuration());
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view,
			int itemIndex, long id) {
	}

	/**
	 * Called when a video from the list of videos is selected
	 * @param itemIndex the index in the gridview
	 */
	@Override
	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> adapterView,
			View view, int itemIndex, long id) {
		// A grid tap refreshes the details in place instead of opening a new fragment.
		mCurrentVideoIndex = itemIndex;
		setActiveVideoItem(itemIndex);
	}

	/**
	 * Changes the layout according to whether it is a tablet, and if so what
	 * orientation
	 * @param configuration The orientation of the view
	 */
	@Override
	public void setConfiguration(Configuration configuration) {
		// Multi-pane only: details, a divider and the "more" grid are arranged for the
		// orientation; single-pane only resizes the image.
		if(mIsMulti){
			CheckedRelativeLayout moreLayout = (CheckedRelativeLayout) getView().findViewById(R.id.more);
			ScrollView scrollViewVideoDetailsView = (ScrollView) getView().findViewById(R.id.scroll_view_video_details);
			View videoDetailsDeviderHorizontalView = getView().findViewById(R.id.video_details_devider_horizontal);
			CheckedRelativeLayout moreLayoutView = (CheckedRelativeLayout) getView().findViewById(R.id.more);
			CheckedLinearLayout mainLayout = ((CheckedLinearLayout)getView().findViewById(R.id.main_video_details));
			LinearLayout.LayoutParams moreLayoutParams = (LinearLayout.LayoutParams) moreLayout.getLayoutParams();
			TwoWayGridView gridView = (TwoWayGridView) getView().findViewById(R.id.adapter_view);
			// Grid padding is cleared for both orientations.
			gridView.setPadding(0, 0, 0, 0);
			View horizontalDivider = getView().findViewById(R.id.video_details_devider_horizontal);
			View verticalDivider = getView().findViewById(R.id.video_details_devider_vertical);
			CheckedLinearLayout countTimeVideoDetailsLayout = (CheckedLinearLayout) getView().findViewById(R.id.count_time_video_details);
			LinearLayout.LayoutParams countTimeVideoDetailsParams = (LinearLayout.LayoutParams) countTimeVideoDetailsLayout.getLayoutParams();

			FrameLayout moreTextLayout = (FrameLayout) getView().findViewById(R.id.more_text_container);			
			RelativeLayout.LayoutParams moreTextLayoutParams = (RelativeLayout.LayoutParams) moreTextLayout.getLayoutParams();
			
			switch(configuration.orientation)
			{
			case Configuration.ORIENTATION_PORTRAIT:
				if(mIsRTL){
					// For RTL portrait, the children are rebuilt top to bottom: details scroll
					// view, horizontal divider, then the "more" section.
					mainLayout.removeAllViewsInLayout();
					mainLayout.addView(scrollViewVideoDetailsView, 0);
					mainLayout.addView(videoDetailsDeviderHorizontalView, 1);
					mainLayout.addView(moreLayoutView, 2);
					
					int twelveDps = Utils.UI.convertDpToPx(12);
					int fourDps = Utils.UI.convertDpToPx(4);
					// The caption's 12dp side margin is on the right for RTL and on the left for
					// LTR.
					moreTextLayoutParams.setMargins(0, 0, twelveDps, fourDps);
				}
				else{
					int twelveDps = Utils.UI.convertDpToPx(12);
					int fourDps = Utils.UI.convertDpToPx(4);
					moreTextLayoutParams.setMargins(twelveDps, 0, 0, fourDps);
				}
				
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				
				int bottomPadding = Utils.UI.convertDpToPx(12);
				
				//Set the bottom padding for the whole view
				mainLayout.setPadding(0, 0, 0, bottomPadding);
				
				//Clear the margins of the more layout
				moreLayoutParams.setMargins(0,0,0, 0);
				
				//Set the gridview to be a single row and portrait orientation
				gridView.setScrollDirectionPortrait(TwoWayGridView.SCROLL_HORIZONTAL);
				gridView.setNumRows(1);
				
				//Set the dividers
				horizontalDivider.setVisibility(View.VISIBLE);
				verticalDivider.setVisibility(View.GONE);
				
				int eightBottomDps = Utils.UI.convertDpToPx(8);
				
				//Set the bottom margin for the count and time labels
				countTimeVideoDetailsParams.setMargins(0, 0, 0, eightBottomDps);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				gridView.setVerticalFadingEdgeEnabled(true);
				if(mIsRTL){
					// For RTL landscape, the order is reversed: "more" section, divider, then the
					// details scroll view.
					mainLayout.removeAllViewsInLayout();
					mainLayout.addView(moreLayoutView, 0);
					mainLayout.addView(videoDetailsDeviderHorizontalView, 1);
					mainLayout.addView(scrollViewVideoDetailsView, 2);
					
					int twelveDps = Utils.UI.convertDpToPx(12);
					int fourDps = Utils.UI.convertDpToPx(4);
					int sixDps = Utils.UI.convertDpToPx(6);
					
					moreTextLayoutParams.setMargins(0, fourDps, twelveDps, sixDps);
				}
				else{
					int twelveDps = Utils.UI.convertDpToPx(12);
					int fourDps = Utils.UI.convertDpToPx(4);
					int sixDps = Utils.UI.convertDpToPx(6);
					
					moreTextLayoutParams.setMargins(twelveDps, fourDps, 0, sixDps);
				}
				
				//Set the gridview to be a single column and landscape orientation
				gridView.setScrollDirectionLandscape(TwoWayGridView.SCROLL_VERTICAL);
				gridView.setNumColumns(1);
				
				//Set the dividers
				horizontalDivider.setVisibility(View.GONE);
				verticalDivider.setVisibility(View.VISIBLE);
				
				// Landscape puts the sections side by side with no padding and a 1dp top margin on
				// the "more" section.
				mainLayout.setOrientation(LinearLayout.HORIZONTAL);
				
				//Set the padding of the main layout to 0
				mainLayout.setPadding(0, 0, 0, 0);
				
				int oneDp = Utils.UI.convertDpToPx(1);
				moreLayoutParams.setMargins(0, oneDp, 0, 0);
				
				int twoDp = Utils.UI.convertDpToPx(2);
				
				//Set the bottom margin for the count and time labels
				countTimeVideoDetailsParams.setMargins(0, 0, 0, twoDp);
				break;
			}
		}
		else{
			//Single pane 
			ImageView videoImage = (ImageView) getView().findViewById(R.id.image);
			ViewGroup.LayoutParams videoImageParams = videoImage.getLayoutParams();
			CheckedLinearLayout timeViewsLayout = (CheckedLinearLayout) getView().findViewById(R.id.time_views_layout);
			LinearLayout.LayoutParams timeViewLayoutParams = (LinearLayout.LayoutParams) timeViewsLayout.getLayoutParams();

			switch(configuration.orientation)
			{
			case Configuration.ORIENTATION_PORTRAIT:

				int sizeImageHeightDps = Utils.UI.convertDpToPx(165);
				int marginBottomDps = Utils.UI.convertDpToPx(3);
				int marginTopDps = Utils.UI.convertDpToPx(1);
				
				videoImageParams.height = sizeImageHeightDps;
				timeViewLayoutParams.setMargins(0, marginTopDps, 0, marginBottomDps);
				
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				sizeImageHeightDps = Utils.UI.convertDpToPx(135);
				marginBottomDps = Utils.UI.convertDpToPx(3);
				marginTopDps = Utils.UI.convertDpToPx(1);
				
				videoImageParams.height = sizeImageHeightDps;
				timeViewLayoutParams.setMargins(0, marginTopDps, 0, marginBottomDps);
				
				break;
			}
		}
	}

	/**
	 * Caches one grid row's views and its own AQuery, set once in processNewRowType and read back
	 * in bindRow through VIEW_HOLDER_TAG.
	 */
	public static class VideoDetailsHolder{
		ImageView image;
		TextView count;
		TextView title;
		TextView time;
		TextView description;
		TextView videoDuration;
		AQuery mQuery;
	}

	@Override
	public FeedNavigationController getFeedNavigation(int state) {
		// Always uses no feed switcher, whatever state is passed.
		return super.getFeedNavigation(IPageData.FEED_NAVIGATION_NONE);
	}
}
