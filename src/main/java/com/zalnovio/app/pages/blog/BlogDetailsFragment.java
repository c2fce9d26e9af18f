/*
 * Shows one blog feed item in full. onCreate reads an "item_index" from the fragment arguments and
 * looks that item up in the controller's active feed. onCreateView then fills the title, a
 * time-ago date, the HTML body in a WebView, an optional link to the original post, and map and
 * share controls. The item held in mBlogFeedItemData is shared by the view setup, the action
 * builder and the click handlers, so onCreate has to run before any of them. buildActions adds
 * page actions through the injected page environment for opening the original post and for
 * sharing.
 */
package com.zalnovio.app.pages.blog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.ArrayList;
import java.util.List;

public class BlogDetailsFragment extends ConduitFragment implements IMultiPaneSupport {

	/**
	 * Source of the active feed; setData reads the shown item through it.
	 */
	private IFragmentListController mController;
	/**
	 * Stays null until setData runs from onCreate.
	 */
	private IBlogPageData.IBlogFeedItemData mBlogFeedItemData = null;
	
	public BlogDetailsFragment(IFragmentListController inController) {
		mController = inController;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // getArguments must return a bundle here, or setData throws before any view is built.
	    setData(getArguments());
	}
	
	private void setData(Bundle data)
    {
	    // Bundle.getInt returns 0 when the key is absent, so a missing index shows the first item
	    // of the feed.
	    int index = data.getInt("item_index");
    	// The cast requires the active feed's items to implement IBlogFeedItemData; any other type
    	// throws ClassCastException.
    	mBlogFeedItemData = (IBlogPageData.IBlogFeedItemData) mController.getActiveFeed()
         .getFeedItem(index);
    }
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The right-to-left flag picks the layout here and is also passed to wrapHTMLWithStyle for
		// the body.
		boolean rtlMode = Injector.getInstance().inject(IAppData.class).isRtl();
		View retValue = inflater.inflate(rtlMode ? R.layout.blog_page_details_view_rtl : 
			R.layout.blog_page_details_view, container, false);
		
		AQuery aq = new AQuery(getActivity(), retValue);
		
		aq.id(R.id.blog_detail_page_title).text(mBlogFeedItemData.getTitle());
		aq.id(R.id.blog_detail_page_date).text(Utils.DateTime.toTimeAgo(mBlogFeedItemData.getDateTime()));

		WebView descriptionWebView = aq.id(R.id.blog_detail_page_description).getWebView();
		descriptionWebView.setHorizontalScrollBarEnabled(false);
    	// Cache and history are cleared each time the view is created, so the WebView starts empty
    	// for this item.
    	descriptionWebView.clearCache(true);
    	descriptionWebView.clearHistory();
    	WebSettings settings = descriptionWebView.getSettings();
    	settings.setFixedFontFamily("DroidSansHebrew.ttf");
    	// The text is enlarged to 120% only when isMultiPaneDisplay reports true.
    	if (isMultiPaneDisplay()) {
    		settings.setTextZoom(120);
    	}
    	// A null base URL with text/html and UTF-8 loads the item's manipulated HTML, wrapped in
    	// the app's styling, as an in-memory page.
    	descriptionWebView.loadDataWithBaseURL(null, Utils.UI.wrapHTMLWithStyle(getResources(), 
    			mBlogFeedItemData.getManipulatedHtml(), rtlMode, null, null), "text/html", "UTF-8", null);
    	descriptionWebView.setBackgroundColor(Color.TRANSPARENT);
    	// setLayerType exists only from API 11 on, so older devices skip it; the software layer is
    	// set on the whole inflated view, not just the WebView.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		retValue.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
    	
    	AQuery originalUrlLink = aq.id(R.id.blog_detail_page_url_link);
    	// The link row shows only for a non-blank http or https URL; buildActions applies the same
    	// test, so the row and the action appear together.
    	if (!Utils.Strings.isBlankString(mBlogFeedItemData.getLink()) && URLUtil.isNetworkUrl(mBlogFeedItemData.getLink())) {
    		String viewOriginalStr = LocalizationManager.getInstance().getTranslatedString("HtmlTextBlogViewOriginalPost", null);
            originalUrlLink.text(viewOriginalStr);
            originalUrlLink.clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOriginalPost(v.getContext(), mBlogFeedItemData);
                }
            });
	    } else {
	        originalUrlLink.gone();
	    }
    	
    	// The activity is cast to ConduitFragAct, so this fragment must be hosted by that activity
    	// type.
    	Utils.UI.addShowOnMap(mBlogFeedItemData.getGeo(), (ConduitFragAct)getActivity(), aq, mBlogFeedItemData.getTitle());

		Utils.UI.addShareButton(mBlogFeedItemData.getShareInfo(), aq, getActivity());
		
		// Actions are rebuilt on every view creation, using the environment taken from the
		// Injector.
		buildActions(Injector.getInstance().inject(IPageEnvironment.class));
		
		LayoutApplier.getInstance().applyColors(retValue);
		
		return retValue;
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment)
	{
		// Base class actions are added first; the blog actions follow in a single addActions call.
		super.buildActions(pageEnvironment);
		
		if (null != mBlogFeedItemData)
		{
			List<Action> actionList = new ArrayList<Action>();
            
            if (!Utils.Strings.isBlankString(mBlogFeedItemData.getLink())
                    && URLUtil.isNetworkUrl(mBlogFeedItemData.getLink())) {
				// The link action takes id 9 and priority 1, the share action id 3 and priority 4;
				// only the share action carries an icon.
				actionList.add(new Action.Builder()
						.setActionResponder(new Action.ActionResponder() {
							@Override
							public void onActionPressed(Action action) {
								openOriginalPost(getActivity(), mBlogFeedItemData);
							}
						})
						.setActionTitle("HtmlTextBlogViewOriginalPost")
						.setActionId(9)
						.setActionPriority(1)
						.build());
				}
			
			// Sharing is offered only when the item has share info; the dialog text is looked up
			// when the action is pressed, not when it is built.
			if (null != mBlogFeedItemData.getShareInfo())
			{
				actionList.add(new Action.Builder()
						.setActionResponder(new Action.ActionResponder() {
							@Override
							public void onActionPressed(Action action) {
								final String dialogMessage = LocalizationManager.getInstance()
										.getTranslatedString("HtmlTextShareButtonText", null);
								Utils.UI.openShareIntent(mBlogFeedItemData.getShareInfo(), dialogMessage, getActivity());
							}
						})
						.setActionTitle("HtmlTextShareButtonText")
						.setActionIcon(R.drawable.ic_action_share)
						.setActionId(3)
						.setActionPriority(4)
						.build());
			}
			
			// An empty list is still passed when the item has neither a usable link nor share
			// info.
			pageEnvironment.addActions(actionList);
		}
	}
	
	/**
	 * Both the link row and the link action end here, opening the item's link through the app's
	 * internal browser.
	 */
	private void openOriginalPost(Context context, IBlogPageData.IBlogFeedItemData item) {
    	Utils.Navigation.openInternalBrowser(context, item.getLink(), true);
	}

	/**
	 * Reports single-pane display regardless of what setMultiPaneDisplay was given.
	 */
	@Override
	public boolean isMultiPaneDisplay() {
		return false;
	}

	/**
	 * Multi-pane display turns off clearing of actions on resume; single-pane display turns it on.
	 */
	@Override
	public void setMultiPaneDisplay(boolean isDisplay) {
		setClearActionsOnResume(!isDisplay);
	}
}
