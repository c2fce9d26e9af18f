package com.zalnovio.app.pages.video;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * The multi-pane video controller receives feed and item selections from page fragments.
 */
public interface IVideoController extends IFragmentListController {
	/**
	 * Called by a page fragment to indicate that a video feed has been selected
	 * and the appropriate fragment needs to be shown.
	 * This is used in multi pane layouts.
	 * @param activity
	 * @param feedIndex The index of the video feed that was selected
	 */
	public void onVideoFeedSelected(FragmentActivity activity, int feedIndex);
	
	/**
	 * Called by a page fragment to indicate that a video item has been selected
	 * and it needs to be played.
	 * This is used in multi pane layouts.
	 * @param activity
	 * @param videoIndex The index of the video in the current feed (this is not the feed index!)
	 */
	public void onVideoItemSelected(FragmentActivity activity, int videoIndex);
}
