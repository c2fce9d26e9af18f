/*
 * Supplies the layouts and binding for the base list. getHeaderType maps a feed to a key of
 * getHeaderViewTypesMap, and bindHeaderView fills that header. All rows share a single type.
 * processNewRowType stores a TwitterViewHolder on each new row under VIEW_HOLDER_TAG, and bindRow
 * reads it back, so bindRow depends on that holder having been stored first.
 */
package com.zalnovio.app.pages.twitter;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

import java.util.HashMap;
import java.util.Map;

/**
 * The tweets of one feed under its header: the account (picture, name, totals, Follow) of a user
 * feed, or the query of a search.
 */
public class TwitterListFragment extends BaseListFragment<ITwitterPageData.ITwitterFeedItemData> {

	/**
	 * The base class keeps this controller as mController, and bindRow casts it back to
	 * ITwitterController for the links in tweets, so it must be the page's twitter controller.
	 */
	public TwitterListFragment(ITwitterController controller) {
		super(controller);
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		// The header type is the feed type; the query header has no mirrored layout.
		Map<Integer, Pair<Integer, Integer>> typeToLayouts = new HashMap<Integer, Pair<Integer, Integer>>();
		typeToLayouts.put(ITwitterPageData.FEED_TYPE_USER, new Pair<Integer, Integer>(R.layout.twitter_user_list_header, R.layout.twitter_user_list_header_rtl));
		typeToLayouts.put(ITwitterPageData.FEED_TYPE_QUERY, new Pair<Integer, Integer>(R.layout.twitter_query_list_header, R.layout.twitter_query_list_header));
		return typeToLayouts;
	}

	@Override
	public int getHeaderType(IPageData.IPageFeedData feedData) {
		// The cast requires every feed of this list to be an ITwitterFeedData. The result,
		// FEED_TYPE_USER (0) or FEED_TYPE_QUERY (1), is a key of getHeaderViewTypesMap.
		return ((ITwitterPageData.ITwitterFeedData) feedData).getFeedType();
	}

	/**
	 * Hides the header until the feed knows its account or query; returns whether it was bound.
	 */
	@Override
	public boolean bindHeaderView(View headerView, IPageData.IPageFeedData feedData, int headerType) {
		ITwitterPageData.ITwitterFeedData feed = (ITwitterPageData.ITwitterFeedData) feedData;
		AQuery aq = new AQuery(headerView);
		// A search header shows only the query. For example, "#tag" is shown and returns true,
		// while a null or blank query hides the header and returns false.
		if (headerType == ITwitterPageData.FEED_TYPE_QUERY) {
			aq.id(R.id.twitter_list_header_query).text(feed.getQuery());
			headerView.setVisibility(Utils.Strings.isBlankString(feed.getQuery()) ? View.GONE : View.VISIBLE);
			return !Utils.Strings.isBlankString(feed.getQuery());
		}
		// A user feed has no account until it has loaded, so its header stays hidden and unbound
		// until then.
		final ITwitterPageData.ITwitterUser user = feed.getUser();
		if (user == null) {
			headerView.setVisibility(View.GONE);
			return false;
		}
		// Visibility is set back explicitly because an earlier bind may have hidden this header.
		headerView.setVisibility(View.VISIBLE);
		Utils.UI.setImage(aq.id(R.id.twitter_list_header_user_image).getImageView(), user.getImageUrl(), 4);
		aq.id(R.id.twitter_list_header_screen_name).text(user.getName());
		// The account name is shown with an "@" prefix, so "name" becomes "@name".
		aq.id(R.id.twitter_list_header_user_name).text("@" + user.getAccountName());
		// The follow button's caption is localized. A tap opens the follow page for the account
		// captured in user when the header was bound.
		aq.id(R.id.twitter_list_header_user_follow_btn).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowButton", null))
		.clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TwitterUtils.onFollowPressed(getActivity(), user.getAccountName());
			}
		});
		// A negative total is unknown: its number and label are hidden.
		bindTotal(aq, R.id.twitter_list_header_tweets_number, R.id.twitter_list_header_tweets_string, "HtmlTextTwitterTweets", user.getTotalStatuses());
		bindTotal(aq, R.id.twitter_list_header_followers_number, R.id.twitter_list_header_followers_string, "HtmlTextTwitterFollowers", user.getTotalFollowers());
		return true;
	}

	/**
	 * Hides both the number and its label, or shows both, so a label never appears without its
	 * total. Both views are made visible again explicitly because an earlier bind with an unknown
	 * total may have hidden them.
	 */
	private static void bindTotal(AQuery aq, int numberId, int labelId, String labelKey, int total) {
		if (total < 0) {
			aq.id(numberId).gone();
			aq.id(labelId).gone();
		} else {
			aq.id(labelId).visible().text(LocalizationManager.getInstance().getTranslatedString(labelKey, null));
			// The total goes through the localization manager's number formatting, so 1200 is
			// shown in the form the current locale uses.
			aq.id(numberId).visible().text(LocalizationManager.getInstance().formatNumber(total));
		}
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		Map<Integer, Pair<Integer, Integer>> typeToLayouts = new HashMap<Integer, Pair<Integer, Integer>>();
		// Every tweet uses row type 0; the pair holds the normal layout and its right-to-left
		// variant.
		typeToLayouts.put(0, new Pair<Integer, Integer>(R.layout.twitter_page_list_item, R.layout.twitter_page_list_item_rtl));
		return typeToLayouts;
	}

	/**
	 * Caches a row's child views so that binding a recycled row needs no further lookups.
	 */
	private static class TwitterViewHolder {
		ImageView icon;
		TextView name;
		TextView accountName;
		TextView description;
		TextView time;
		/**
		 * Wraps retweeterName and is hidden for tweets that are not retweets.
		 */
		View retweeterContainer;
		TextView retweeterName;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// Runs once for each newly inflated row, so later binds of a recycled row reuse these
		// lookups.
		TwitterViewHolder holder = new TwitterViewHolder();
		holder.icon = (ImageView) rowView.findViewById(R.id.twitter_list_item_icon);
		holder.name = (TextView) rowView.findViewById(R.id.twitter_list_item_screen_name);
		holder.accountName = (TextView) rowView.findViewById(R.id.twitter_list_item_user_name);
		holder.description = (TextView) rowView.findViewById(R.id.twitter_list_item_description);
		holder.time = (TextView) rowView.findViewById(R.id.twitter_list_item_time);
		holder.retweeterContainer = rowView.findViewById(R.id.retweeter_name_container);
		holder.retweeterName = (TextView) rowView.findViewById(R.id.retweeter_name);
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int rowType, ITwitterPageData.ITwitterFeedItemData tweet, int position, ViewGroup parent) {
		// Reads the holder that processNewRowType stored on this row.
		TwitterViewHolder holder = (TwitterViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		Utils.UI.setImage(holder.icon, tweet.getUser().getImageUrl(), 4);
		holder.name.setText(tweet.getUser().getName());
		holder.accountName.setText("@" + tweet.getUser().getAccountName());
		// The description view is also passed as the container, so a tweet with blank text hides
		// the text view itself.
		TwitterUtils.setTextLinks(holder.description, tweet.getDescription(),
				new TwitterUtils.TwitterLinkedText(getActivity(), (ITwitterController) mController), holder.description);
		// The tweet time is in milliseconds and toTimeAgo receives seconds, so 90000 ms is passed
		// as 90.
		holder.time.setText(Utils.DateTime.toTimeAgo(tweet.getTimeInMiliSeconds() / 1000));
		String retweeter = tweet.getRetweeterName();
		// A recycled row may have been hidden by a retweet shown earlier, so both branches set
		// visibility. A retweet shows the localized label, a space and the retweeter's name.
		if (Utils.Strings.isBlankString(retweeter)) {
			holder.retweeterContainer.setVisibility(View.GONE);
		} else {
			holder.retweeterContainer.setVisibility(View.VISIBLE);
			holder.retweeterName.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterRetweetDetails", null) + " " + retweeter);
		}
	}
}
