package com.zalnovio.app.pages.generic;

/**
 * A list that reports how far the user pulls it down from its top, so its owner can show and start a
 * refresh.
 */
public interface IPullToRefreshView {

	/**
	 * Receives the pull reports. Nothing is reported while the list is scrolled away from its top.
	 */
	public static interface PullToRefreshListener {
		/**
		 * Called while the list is pulled down from its top with the pull distance (0 and up, 50 being a
		 * full pull), and with a negative value once the pull is released or cancelled.
		 */
		public void trackRefresh(int refreshTrack);
	}

	/**
	 * Replaces any previous listener; passing null stops the reports.
	 */
	public void setPullToRefreshListener(PullToRefreshListener listener);
}
