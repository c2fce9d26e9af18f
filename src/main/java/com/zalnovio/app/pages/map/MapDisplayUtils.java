/*
 * Builds the header bar for map screens. It inflates a direction-specific header into the given
 * root and shows either the app's header text or image. It then wires the back area and sizes the
 * header height and image width to the current orientation. setHeader must run first, because it
 * fills the HeaderViewHolder. The holder's views are then reused by configureHeaderHeight on
 * orientation changes and read by the back-click handler.
 */
package com.zalnovio.app.pages.map;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public final class MapDisplayUtils {
	private static final float HEADER_TEXT_SIZE = 20.f;

	/**
	 * Filled by setHeader. mOnBackListener is read at click time, so a listener set after
	 * setHeader still takes effect.
	 */
	public static class HeaderViewHolder {
	    private View mRoot;
	    private View mTitleView;
	    private View mBackArea;
	    private ImageView mBackIcon;
	    private TextView mPageTitle;
	    private View.OnClickListener mOnBackListener;
	    private View mAppIcon;
	    private boolean mIsRtl;
	    
	    public void setOnBackClickListener(View.OnClickListener listener){
	    	mOnBackListener = listener;
	    }
	}  
	
	public static final String PAGE_TITLE = "page_title";
    public static final String POINT_KEY_LAT = "location_lat";
    public static final String POINT_KEY_LON = "location_lon";
    public static final String POINT_TITLE_KEY = "title_key";
    public static final String POINT_ADDRESS_KEY = "address_key";
    public static final String FOOTER_AND_HEADER_SIZE_KEY = "dimensions";

	//The map scale is in micro degree. That is 1.E06 degree
	public static final double MAP_SCALE = 1.E06;
	
	public static HeaderViewHolder setHeader(ViewGroup rootView, String pageTitle) {
		final HeaderViewHolder viewHolder = new HeaderViewHolder();

		Context context = rootView.getContext();
		IAppData appData = Injector.getInstance().inject(
				IAppData.class);

		IAppData.IHeader appHeader = appData.getApplicationHeader();
        // The direction is kept in the holder because it later chooses the back icon and the
        // page-title gravity.
        boolean isRtl = viewHolder.mIsRtl = appData.isRtl();
        // inflate with attachToRoot true returns the root it was given, so mRoot is rootView
        // itself. configureHeaderHeight therefore sizes rootView.
        viewHolder.mRoot = LayoutInflater.from(context).inflate(
        		isRtl ? R.layout.header_action_rtl : R.layout.header_action_ltr, 
    			rootView, true);
        
        AQuery aq = new AQuery(viewHolder.mRoot);
		AQuery headerText = aq.find(R.id.header_text);
		AQuery headerImage = aq.find(R.id.header_img);
		// The actions container is hidden in every header mode.
		viewHolder.mRoot.findViewById(R.id.actions_container).setVisibility(View.GONE);
		View titleView = null;
		// Header type 1 shows an image; 0 and any other type (2, text and image, has its text too)
		// show the text.
		switch (appHeader.getType()) {
		case IAppData.IHeader.HEADER_TYPE_TEXT:
		default:{
			// custom text title
			headerImage.gone();
			headerText.visible().text(appHeader.getContent());
			headerText.textSize(HEADER_TEXT_SIZE);
			titleView = headerText.getView();
			break;
		}
		case IAppData.IHeader.HEADER_TYPE_IMAGE:{
			// custom image title
			headerText.gone();
			headerImage.visible();
			titleView = headerImage.getView();
			final ImageView headerIv = headerImage.getImageView();
			
			// The image loads asynchronously and is scaled to the portrait action-bar height. Its
			// width is then worked out again, because only now does the drawable's intrinsic width
			// exist.
			ImageLoader.getInstance().loadImage(appHeader
					.getImageUrl(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (loadedImage != null) {
						Resources res = headerIv.getResources();
						int height = res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
						Bitmap scaledImage = Utils.Images.scaleImage(
									loadedImage, -1 , height, true);
						headerIv.setImageBitmap(scaledImage);
						setHeaderImageWidth(res.getConfiguration(), viewHolder);
					}
				}
			});	
			break;
		}}
		
		switch (appHeader.getDisplay()) {
		case IAppData.IHeader.HEADER_DISPLAY_PAGE_TITLE:
			// page title with back area
			setPageTitleDisplay(viewHolder, titleView);
			setPageTitle(viewHolder, pageTitle);
			break;
		default:
			setAppHeaderDisplay(viewHolder, titleView);
			break;
		}
		// mTitleView is set in both display branches, since setAppHeaderDisplay calls
		// setPageTitleDisplay.
		configureHeaderHeight(viewHolder, 
				viewHolder.mTitleView.getResources().getConfiguration());

		// Colors are applied to the whole root after all header views are configured.
		LayoutApplier.getInstance().applyColors(rootView);

		return viewHolder;
	}	
	
	private static void setHeaderImageWidth(Configuration config, final HeaderViewHolder viewHolder){
		// Only image headers get a computed width; a text header keeps its layout width.
		if(viewHolder.mTitleView instanceof ImageView) {
			Rect display = new Rect(); 
			viewHolder.mRoot.getWindowVisibleDisplayFrame(display);

			// Before the image has loaded there is no drawable, so the visible display width is
			// used.
			int width = display.width();
			Drawable drawable = ((ImageView) viewHolder.mTitleView).getDrawable();
			if(drawable != null) {
				width = drawable.getIntrinsicWidth();
			}
			
			// In landscape the width shrinks by the ratio of the two bar heights. For example,
			// with a 40px landscape bar, a 48px portrait bar and a 240px-wide image, the scale is
			// about 0.833 and the width is 200.
			float scale = 1f;
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Resources res = viewHolder.mTitleView.getResources();
				scale = ((float) res.getDimensionPixelSize(R.dimen.action_bar_height_landscape))
							/ res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
			}
			
			viewHolder.mTitleView.getLayoutParams().width = (int) (width * scale);
		}
	}

	private static void setPageTitleDisplay(HeaderViewHolder viewHolder, View titleView) {
	    viewHolder.mRoot.findViewById(R.id.spinner_icon).setVisibility(View.GONE);
	    viewHolder.mRoot.findViewById(R.id.description).setVisibility(View.GONE);
	    
	    viewHolder.mTitleView = titleView;
	    viewHolder.mBackArea = viewHolder.mRoot.findViewById(R.id.back_area);
	    viewHolder.mPageTitle = (TextView) viewHolder.mRoot.findViewById(R.id.title);

	    viewHolder.mBackIcon = (ImageView) viewHolder.mBackArea.findViewById(R.id.back_icon);
	    viewHolder.mBackIcon.setImageResource(viewHolder.mIsRtl ? R.drawable.ic_action_back_rtl : R.drawable.ic_action_back_ltr);
	    
        viewHolder.mAppIcon = viewHolder.mBackArea.findViewById(R.id.icon);
        ((ImageView)viewHolder.mAppIcon).setImageResource(viewHolder.mRoot.getResources().getIdentifier("icon", "drawable", 
        		viewHolder.mRoot.getContext().getPackageName()));
        
        // Whether a listener exists is checked at each click, not when the handler is wired.
        viewHolder.mBackArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener a back key press and release are sent through the window to
				// the activity, as the hardware back button would.
				if(viewHolder.mOnBackListener != null) {
					viewHolder.mOnBackListener.onClick(view);
				} else {
					view.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					view.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			}
		});
	}
	
	private static void setTitleVisible(HeaderViewHolder viewHolder, boolean isVisible) {
		final int LOGO_VISIBLE = View.VISIBLE;
		final int LOGO_GONE = View.GONE;
		
		// The header title view is shown exactly when the app icon and page title are hidden, and
		// the reverse.
		viewHolder.mTitleView.setVisibility(isVisible ? LOGO_VISIBLE : LOGO_GONE);
        viewHolder.mAppIcon.setVisibility(isVisible ? LOGO_GONE : LOGO_VISIBLE);
        viewHolder.mPageTitle.setVisibility(isVisible ? LOGO_GONE : LOGO_VISIBLE);
	}
	
	private static void setPageTitle(HeaderViewHolder viewHolder, String pageTitle) {
		// Page-title mode hides the header text or image and shows the app icon with the page
		// title.
		setTitleVisible(viewHolder, false);
		
		// A null title keeps whatever text the layout already holds.
		if(pageTitle != null) {
			viewHolder.mPageTitle.setText(pageTitle);
		}
		// This cast requires the page title's parent to be a FrameLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)viewHolder.mPageTitle.getLayoutParams();
		params.gravity = (viewHolder.mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
		// Only page-title mode makes the back area clickable here.
		viewHolder.mBackArea.setClickable(true);
	}
	
	private static void setAppHeaderDisplay(HeaderViewHolder viewHolder, View titleView) {
		// App-header mode reuses the page-title setup so that the holder is filled, then hides the
		// app icon. The title view keeps the visibility that the header-type switch gave it.
		setPageTitleDisplay(viewHolder, titleView);
		viewHolder.mAppIcon.setVisibility(View.GONE);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)viewHolder.mPageTitle.getLayoutParams();
		params.gravity = (viewHolder.mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
	}
	
	public static void configureHeaderHeight(HeaderViewHolder viewHolder, Configuration config) {
		// The null check lets callers invoke this on an orientation change even when no header was
		// built.
		if(viewHolder == null || viewHolder.mRoot == null){
			return;
		}
		
		// Any orientation other than landscape uses the portrait height.
		final int dim = ( Configuration.ORIENTATION_LANDSCAPE == config.orientation ) 
				? R.dimen.action_bar_height_landscape : R.dimen.action_bar_height_portrait;

		viewHolder.mRoot.getLayoutParams().height = viewHolder.mRoot.getResources().getDimensionPixelSize(dim);
		// The image width is recomputed too, since its landscape scale depends on the orientation.
		setHeaderImageWidth(config, viewHolder);
	}
}
