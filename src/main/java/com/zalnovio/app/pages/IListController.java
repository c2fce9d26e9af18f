package com.zalnovio.app.pages;

import android.support.v4.app.FragmentActivity;

/**
 * A controller of a page that lists items.
 */
public interface IListController extends IController {
	/**
	 * Called when an item of the list is clicked, to open its details.
	 * @param activity The activity hosting the list
	 * @param itemIndex The index of the clicked item
	 * @param addSelectedTab Whether the selected tab is passed to the details
	 */
	public void onItemClicked(FragmentActivity activity, int itemIndex, boolean addSelectedTab);
}
