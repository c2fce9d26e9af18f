/*
 * Supplies the blog page's list and detail fragments, each given this controller, and creates
 * every list item as a new BlogPageData.FeedData whatever its position.
 */
package com.zalnovio.app.pages.blog;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.generic.IFragmentListController;

public class BlogController extends BaseCmsPageController implements
		IFragmentListController {

	public BlogController(BasePageData pageData,
			Context context) {
		super(pageData, context);
	}

	@Override
	protected ItemData createItemData(int position) {
		return new BlogPageData.FeedData();
	}

	/**
	 * Returns true for any fragment passed in, so dual-pane display is always allowed for this
	 * page.
	 */
	@Override
    protected boolean supportDualPaneDisplay(Fragment inFragment) {
        return true;
    }

	@Override
	public Fragment getPageFragment() {
	    return new BlogListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
	    return new BlogDetailsFragment(this);
	}
}
