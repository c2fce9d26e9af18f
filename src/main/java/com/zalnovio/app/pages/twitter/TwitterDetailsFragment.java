/*
 * Shows one tweet in full. During onCreate the entry is looked up in the controller's active feed
 * by the item_index argument. onCreateView then fills the header, counters, linked description,
 * time, share button and retweeter line from that entry. buildActions adds share and follow
 * actions for the same entry, and setMultiPaneDisplay decides whether those actions are cleared on
 * resume. onCreate must have run, with arguments set, before the view or actions are built,
 * because both read the stored entry.
 */
package com.zalnovio.app.pages.twitter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

public class TwitterDetailsFragment extends ConduitFragment implements IMultiPaneSupport{
	
	private ITwitterPageData.ITwitterFeedItemData mEntry;
	private ITwitterController mController;

	/**
	 * Only a Twitter controller works here; any other controller type fails the cast at
	 * construction.
	 */
	public TwitterDetailsFragment(IController controller) {
		mController = (ITwitterController) controller;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		setData(args);
	}
	
	private void setData(final Bundle args){
		// A bundle without item_index yields 0, so the first item of the active feed is shown.
		int index = args.getInt("item_index");
		mEntry = ((ITwitterPageData.ITwitterFeedData) mController.getActiveFeed()).getFeedItem(index);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout;
		// The right-to-left layout is chosen from app-wide data fetched through the injector.
		if(Injector.getInstance().inject(IAppData.class).isRtl()){
			layout = R.layout.twitter_page_details_view_rtl;
		}else{
			layout = R.layout.twitter_page_details_view;
		}
		View root = inflater.inflate(layout, container, false);

		AQuery aq = new AQuery(getActivity(), root);
		
		ImageView imageView = (ImageView)root.findViewById(R.id.twitter_list_header_user_image);
		Utils.UI.setImage(imageView, mEntry.getUser().getImageUrl(), 4);
		
		aq.id(R.id.twitter_list_header_screen_name).text(mEntry.getUser().getName());
		aq.id(R.id.twitter_list_header_user_name).text("@" + mEntry.getUser().getAccountName());
		aq.id(R.id.twitter_list_header_user_follow_btn).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowButton", null))
		.clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TwitterUtils.onFollowPressed(getActivity(), mEntry.getUser().getAccountName());
			}
		});
		
		// A negative count hides both the number and its label. Zero and above show them, with the
		// number formatted by the localization manager.
		if(mEntry.getUser().getTotalStatuses() < 0){
			aq.id(R.id.twitter_list_header_tweets_number).gone();
			aq.id(R.id.twitter_list_header_tweets_string).gone();
		}
		else{
			aq.id(R.id.twitter_list_header_tweets_string).visible().text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterTweets", null));
			aq.id(R.id.twitter_list_header_tweets_number).visible().text(LocalizationManager.getInstance().formatNumber(mEntry.getUser().getTotalStatuses()));
		}
		
		if(mEntry.getUser().getTotalFollowers() < 0){
			aq.id(R.id.twitter_list_header_followers_number).gone();
			aq.id(R.id.twitter_list_header_followers_string).gone();
		}
		else{
			aq.id(R.id.twitter_list_header_followers_string).visible().text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowers", null));
			aq.id(R.id.twitter_list_header_followers_number).visible().text(LocalizationManager.getInstance().formatNumber(mEntry.getUser().getTotalFollowers()));
		}		
		
		TwitterUtils.setTextLinks(aq.id(R.id.twitter_details_page_description).getTextView(), mEntry.getDescription(), new TwitterUtils.TwitterLinkedText(getActivity(), mController), aq.id(R.id.twitter_description_container).getView());
		// The entry time is in milliseconds, while the time-ago helper gets seconds. For example,
		// 1,700,000 ms becomes 1700, with integer division dropping any remainder.
		aq.id(R.id.twitter_details_page_time).text(Utils.DateTime.toTimeAgo(mEntry.getTimeInMiliSeconds() / 1000));
		
		Utils.UI.addShareButton(mEntry.getShareInfo(), aq, getActivity());
		final String retwitter = mEntry.getRetweeterName();
		// The retweeter line appears only for a non-blank retweeter name. Clicking the name passes
		// it as an @-prefixed link to the Twitter link handler.
		if(!Utils.Strings.isBlankString(retwitter)){
			aq.id(R.id.twitter_details_retweeter_container).visible();
			aq.id(R.id.twitter_details_retweeter_text).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterRetweetDetails", null));
			aq.id(R.id.twitter_details_retweeter_name).text(retwitter).clicked(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					TwitterUtils.onLinkPressed(getActivity(), mController, "@"+retwitter);
				}
			});
		}
		// Colors are applied last so that every view set up above, including the retweeter views
		// made visible, gets them.
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);	
		// Actions are added only once an entry exists. The share action also needs share info,
		// while the follow action is added for any entry.
		if (mEntry != null) {
			if(mEntry.getShareInfo() != null){
				IPageEnvironment.Action shareButtonAction = new IPageEnvironment.Action.Builder().
											setActionResponder(new IPageEnvironment.Action.ActionResponder() {
																	
																	@Override
																	public void onActionPressed(IPageEnvironment.Action action) {
																		String title = LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", null);
																		Utils.UI.openShareIntent(mEntry.getShareInfo(), title, getActivity());
																	}
																}).
											setActionTitle("HtmlTextShareButtonText").
											setActionIcon(R.drawable.ic_action_share).
											setActionId(3).
											setActionPriority(4).build();
				pageEnvironment.addAction(shareButtonAction);
			}
			
			IPageEnvironment.Action followButtonAction = new IPageEnvironment.Action.Builder().
											setActionResponder(new IPageEnvironment.Action.ActionResponder() {
																	
																	@Override
																	public void onActionPressed(IPageEnvironment.Action action) {
																		TwitterUtils.onFollowPressed(getActivity(), mEntry.getUser().getAccountName());
																	}
																}).
											setActionTitle("HtmlTextTwitterFollowButton").
											setActionId(6).
											setActionPriority(5).build();
			pageEnvironment.addAction(followButtonAction);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void setMultiPaneDisplay(boolean isMultiPaneDisplay) {
		// In single-pane display the actions are cleared when the fragment resumes; in multi-pane
		// display they are kept.
		setClearActionsOnResume(!isMultiPaneDisplay);
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return false;
	}
}
