/*
 * Runs a Facebook page: a list fragment for the page's feed and a detail fragment for one post and
 * its comments. A click on a feed item stores that post in a shared inner controller and then goes
 * on to the base handler. The detail fragment takes the stored post from that inner controller as
 * its active feed. The inner controller holds a single post: every position gives that post, the
 * active index is 0, and there are no titles, positions or page data.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.List;

public class FacebookController extends BaseCmsPageController implements IFragmentListController {

    /**
     * Holds the selected post for FacebookCommentsFragment; onItemClicked does nothing.
     */
    private static class FacebookFeedItemController implements IFragmentListController {

        private IFacebookFeedItemData mFacebookItem;

        public void setFacebookItem(IFacebookFeedItemData facebookItem) {
            mFacebookItem = facebookItem;
        }

        public IFacebookFeedItemData getFacebookItem() {
            return mFacebookItem;
        }

        @Override
        public List<String> getFeedsTitle() {
            return null;
        }

        @Override
        public IPageFeedData setActiveFeed(int position) {
            return mFacebookItem;
        }

        @Override
        public int getActiveFeedIndex() {
            return 0;
        }

        @Override
        public IPageFeedData getActiveFeed() {
            return mFacebookItem;
        }

        @Override
        public int[] getFeedItemPositions() {
            return null;
        }

        @Override
        public void onItemClicked(FragmentActivity activity, int itemIndex, boolean addSelectedTab) {
        }

        @Override
        public IPageData getIPageData() {
            return null;
        }

    }

    /**
     * Created lazily by getPageDetailFragment or onItemClicked, whichever runs first, and then
     * shared. A detail fragment built earlier therefore sees a post set later.
     */
    private FacebookFeedItemController mItemController;

    @Override
    protected boolean supportDualPaneDisplay(Fragment fragment) {
        // Dual-pane display is allowed for every fragment.
        return true;
    }

    public FacebookController(BasePageData pageData, Context context) {
        super(pageData, context);
    }

    @Override
    public Fragment getPageFragment() {
            return new FacebookListFragment(this);
    }

    @Override
    public Fragment getPageDetailFragment() {
        if (null == mItemController)
            mItemController = new FacebookFeedItemController();
        return new FacebookCommentsFragment(mItemController);
    }

    @Override
    protected ItemData createItemData(int index) {
        // Returns null for every index.
        return null;
    }

    @Override
    public IFacebookPageData getIPageData() {
        return (IFacebookPageData) super.getIPageData();
    }

    @Override
    public void onItemClicked(FragmentActivity activity, int itemIndex, boolean addSelectedTab) {
        if (null == mItemController)
            mItemController = new FacebookFeedItemController();
        // The post is stored before the base handler runs. The cast requires each item of the
        // active feed to be Facebook post data.
        mItemController.setFacebookItem((IFacebookFeedItemData) getActiveFeed().getFeedItem(itemIndex));
        super.onItemClicked(activity, itemIndex, addSelectedTab);
    }

}
