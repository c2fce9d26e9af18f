/*
 * Runs the whole app activity against the local data server and walks the twitter page as a user
 * would. openTwitter writes the rtl flag into the app JSON, holds back the named data files and
 * opens the page by its label. waitForTweets polls until the shared adapter_view list holds
 * exactly count tweet items below its headers, which also waits out the rows of the page or feed
 * shown before. row, links and tapLink read and press what the list shows, and lastRequest returns
 * the newest CMS_TWITTER_GET request the server recorded, so tests check which URL, skip,
 * screenName or query was asked for.
 */
package com.zalnovio.app.pages.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.AppTestSupport;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;
import com.zalnovio.stubs.CmsServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The twitter page as a user meets it: ConduitFragAct against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterPageTest extends AppTestSupport {

	/** Runs the app, right to left when rtl, without the data files missing; opens its twitter page. */
	private void openTwitter(boolean rtl, String... missing) throws Exception {
		// The lambda edits the app JSON before the app starts, setting meta.isRtl.
		startApp(app -> app.getJSONObject("meta").put("isRtl", rtl), missing);
		openPage("Twitter");
	}

	/** Waits for the list on screen to show count tweets (not another page's rows) and returns it. */
	private ListView waitForTweets(final int count) throws Exception {
		waitAndSettle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) mActivity.findViewById(R.id.adapter_view);
				// Header rows are left out of the count, and the first item below them must be
				// tweet data, so another list that happens to have count rows does not end the
				// wait.
				return list != null && list.getCount() - list.getHeaderViewsCount() == count
						&& list.getItemAtPosition(list.getHeaderViewsCount()) instanceof ITwitterPageData.ITwitterFeedItemData;
			}
		});
		// Looked up again here because the predicate's list is local to it.
		return (ListView) mActivity.findViewById(R.id.adapter_view);
	}

	/** The row at the position as the list shows it, scrolled to its top. */
	private View row(ListView list, int position) {
		// Selecting scrolls the row to the top and settle lays it out; the child index is its
		// adapter position minus the first visible position.
		list.setSelection(list.getHeaderViewsCount() + position);
		settle();
		return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
	}

	private Map<String, String> lastRequest() {
		List<Map<String, String>> requests = mServer.requests("CMS_TWITTER_GET");
		// Throws when the server has recorded no request for the service.
		return requests.get(requests.size() - 1);
	}

	/** Taps the link in a tweet's text. */
	private static void tapLink(TextView text, String link) {
		Spanned spanned = (Spanned) text.getText();
		// The first occurrence of link is used; getSpans at that one offset returns the spans
		// covering it, and [0] throws if none is clickable there.
		int start = spanned.toString().indexOf(link);
		spanned.getSpans(start, start, ClickableSpan.class)[0].onClick(text);
	}

	private static List<String> links(TextView text) {
		Spanned spanned = (Spanned) text.getText();
		List<String> links = new ArrayList<String>();
		// The links come back in the order getSpans returns them.
		for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
			links.add(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
		}
		return links;
	}

	@Test
	public void tweetsListUnderTheAccountHeaderPageAndFollowOpensTwitter() throws Exception {
		openTwitter(false);
		ListView list = waitForTweets(10);
		assertEquals("http://example.com/feeds/twitter-user", lastRequest().get("url"));
		View header = mActivity.findViewById(R.id.twitter_list_header_root);
		assertTrue(header.isShown());
		assertEquals("Zalnovio", text(header, R.id.twitter_list_header_screen_name));
		assertEquals("@zalnovio", text(header, R.id.twitter_list_header_user_name));
		// Counts show with a grouping separator, so 1240 reads as "1,240".
		assertEquals("1,240", text(header, R.id.twitter_list_header_tweets_number));
		assertEquals("Followers", text(header, R.id.twitter_list_header_followers_string));
		assertEquals("8,800", text(header, R.id.twitter_list_header_followers_number));
		assertEquals("Marta Dev", text(row(list, 1), R.id.twitter_list_item_screen_name));
		assertEquals("Retweeted by zalnovio", text(row(list, 1), R.id.retweeter_name));
		// Tweet 0 is not a retweet, so its retweeter line is hidden.
		assertFalse(row(list, 0).findViewById(R.id.retweeter_name_container).isShown());

		header.findViewById(R.id.twitter_list_header_user_follow_btn).performClick();
		Intent follow = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, follow.getAction());
		assertEquals("https://twitter.com/intent/follow?screen_name=zalnovio", follow.getDataString());

		// Near the end the next page loads
		list.setSelection(9);
		waitForTweets(12);
		assertEquals("10", lastRequest().get("skip"));

		// The search feed shows its query in its header
		((ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.tabs_container)).getChildAt(0)).getChildAt(1).performClick();
		waitForTweets(3);
		assertEquals("#zalnovio", ((TextView) mActivity.findViewById(R.id.twitter_list_header_query)).getText().toString());
	}

	@Test
	public void tweetDetailsShowTheTweetAndItsRetweeterAndShare() throws Exception {
		openTwitter(false);
		ListView list = waitForTweets(10);
		// Item positions count the header rows, so tweet 1 sits at the header count plus one.
		list.performItemClick(row(list, 1), list.getHeaderViewsCount() + 1, 0);
		settle();
		Fragment details = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
		assertTrue(details instanceof TwitterDetailsFragment);
		View view = details.getView();
		assertEquals("Marta Dev", text(view, R.id.twitter_list_header_screen_name));
		assertEquals("312", text(view, R.id.twitter_list_header_tweets_number));
		assertEquals("The new build is out, try it today #zalnovio", text(view, R.id.twitter_details_page_description));
		assertTrue(text(view, R.id.twitter_details_page_time).endsWith("ago"));
		assertTrue(view.findViewById(R.id.twitter_details_retweeter_container).isShown());
		assertEquals("Retweeted by", text(view, R.id.twitter_details_retweeter_text));

		view.findViewById(R.id.share_button_container).performClick();
		Intent share = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The share chooser wraps the send intent, whose text carries the tweet's status address.
		assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("https://twitter.com/marta_dev/status/2"));

		// The retweeter's name opens that account's tweets
		view.findViewById(R.id.twitter_details_retweeter_name).performClick();
		settle();
		waitForTweets(1);
		assertEquals("zalnovio", lastRequest().get("screenName"));

		// A process restored from the details starts the app afresh
		list = waitForTweets(1);
		list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
		settle();
		Bundle state = new Bundle();
		// onSaveInstanceState is protected, so it is called through reflection to fill the bundle.
		ReflectionHelpers.callInstanceMethod(mActivity, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, state));
		// A new activity is built from that bundle, and the test waits for its header container to
		// fill before opening the page again.
		mActivity = Robolectric.buildActivity(ConduitFragAct.class).setup(state).get();
		waitAndSettle(() -> ((ViewGroup) mActivity.findViewById(R.id.header_container)).getChildCount() > 0);
		openPage("Twitter");
		waitForTweets(10);
	}

	@Test
	public void linksInATweetOpenTheirFeedOnTheBackStackOrTheBrowser() throws Exception {
		openTwitter(false);
		ListView list = waitForTweets(10);
		TextView tweet = (TextView) row(list, 0).findViewById(R.id.twitter_list_item_description);
		// A mention, a hashtag and a plain address in the text each become a clickable link.
		assertEquals("[@marta_dev, #android, https://example.com/notes]", links(tweet).toString());

		// A plain address opens outside the app.
		tapLink(tweet, "https://example.com/notes");
		assertEquals("https://example.com/notes", shadowOf(mActivity).getNextStartedActivity().getDataString());

		// A mention pushes that account's feed onto the back stack, one entry, with two tweets.
		tapLink(tweet, "@marta_dev");
		list = waitForTweets(2);
		assertEquals(1, mActivity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals("marta_dev", lastRequest().get("screenName"));
		assertEquals("Marta Dev", ((TextView) mActivity.findViewById(R.id.twitter_list_header_screen_name)).getText().toString());

		// A hashtag from that feed's second row opens a query feed with the tag as its query.
		tapLink((TextView) row(list, 1).findViewById(R.id.twitter_list_item_description), "#android");
		waitForTweets(2);
		assertEquals("#android", lastRequest().get("query"));
		assertEquals("#android", ((TextView) mActivity.findViewById(R.id.twitter_list_header_query)).getText().toString());

		// Two back presses unwind both feeds to the first account's list with an empty back stack.
		mActivity.onBackPressed();
		mActivity.onBackPressed();
		waitForTweets(10);
		assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals("@zalnovio", ((TextView) mActivity.findViewById(R.id.twitter_list_header_user_name)).getText().toString());
	}

	@Test
	public void failedFeedOffersRetryAndRefreshAsksAgain() throws Exception {
		// With the user feed's file held back, the first load fails and the retry button shows.
		openTwitter(false, "feeds/twitter-user.json");
		waitAndSettle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View retry = mActivity.findViewById(R.id.reload_btn);
				return retry != null && retry.isShown();
			}
		});
		restore("feeds/twitter-user.json");
		// Once the file is back, the retry button loads the ten tweets.
		mActivity.findViewById(R.id.reload_btn).performClick();
		waitForTweets(10);

		// The first view in actions_container is pressed as the refresh; the test waits for a
		// request beyond this count, then for the ten tweets again.
		int requests = mServer.requests("CMS_TWITTER_GET").size();
		((ViewGroup) mActivity.findViewById(R.id.actions_container)).getChildAt(0).performClick();
		waitAndSettle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mServer.requests("CMS_TWITTER_GET").size() > requests;
			}
		});
		waitForTweets(10);
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenRightToLeftShowsTheFirstTweetBesideTheList() throws Exception {
		// Right to left on a large screen.
		openTwitter(true);
		ListView list = waitForTweets(10);
		ViewGroup row = (ViewGroup) row(list, 0);
		// Right to left, the icon is the last child of the row.
		assertEquals(R.id.twitter_list_item_icon, row.getChildAt(row.getChildCount() - 1).getId());
		// On a large screen the first tweet's details sit in detail_content beside the list.
		Fragment details = mActivity.getSupportFragmentManager().findFragmentById(R.id.detail_content);
		assertTrue(details instanceof TwitterDetailsFragment);
		assertNotNull(details.getView().findViewById(R.id.twitter_details_page_description));
		assertTrue(text(details.getView(), R.id.twitter_details_page_description).startsWith("Thanks @marta_dev"));
	}
}
