/*
 * Creates the events page's fragments and passes this controller to each. The list fragment and
 * the details fragment both read their data through it. Dual-pane display is allowed whatever page
 * fragment is passed in.
 */
package com.zalnovio.app.pages.events;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * Controller for Events page
 */
public class EventsController extends BaseCmsPageController implements IFragmentListController {

	public EventsController(BasePageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new EventsListFragment(this);
	}

	/**
	 * Returns true without looking at the fragment, so the events page allows dual pane for every
	 * page fragment.
	 */
	@Override
	protected boolean supportDualPaneDisplay(Fragment pageFragment) {
		return true;
	}

	@Override
	protected ItemData createItemData(int index) {
		return null;
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new EventsDetailsFragment(this);
	}
}
