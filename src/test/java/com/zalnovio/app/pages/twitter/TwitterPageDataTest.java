/*
 * Builds the twitter page from the app's data file through PagesRegistery and checks how its feeds
 * are created, cloned, loaded and refreshed over a local HTTP server. setUp initialises Injector,
 * points the CMS_TWITTER_GET service at that server, takes the page of type twitter from the pages
 * array and then starts the server through the support class. load turns a feed's callback into a
 * blocking call: it clears mDone, starts the initial load or the refresh, and polls with waitFor
 * until the callback has stored its list in mResult.
 */
package com.zalnovio.app.pages.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalnovio.app.AppTestSupport;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedItemData;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterPageDataTest extends AppTestSupport {

	private ITwitterPageData mPage;

	@Before
	public void setUp() throws Exception {
		Injector.getInstance().init(RuntimeEnvironment.getApplication());
		Injector.getInstance().inject(IServiceMap.class).setServiceUrl("CMS_TWITTER_GET", "http://localhost:8642/CMS_TWITTER_GET");
		// The whole file is read as UTF-8 JSON; if more than one page has type twitter the last
		// one wins, and with none mPage stays null.
		JSONArray pages = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/app.json").toPath()), "UTF-8")).getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			if ("twitter".equals(pages.getJSONObject(i).getString("type"))) {
				mPage = (ITwitterPageData) PagesRegistery.getInstance().createPageData(pages.getJSONObject(i));
			}
		}
		startServer(null);
	}

	@Test
	public void createFeedAndCloneLeaveThePageAsItWas() {
		assertEquals(2, mPage.getFeeds().size());
		assertEquals(ITwitterPageData.FEED_TYPE_USER, mPage.getFeed(0).getFeedType());
		assertEquals(ITwitterPageData.FEED_TYPE_QUERY, mPage.getFeed(1).getFeedType());

		// A user feed's title is the name with an @ prefix; it has no user and no items until it
		// loads.
		ITwitterFeedData user = mPage.createFeed(ITwitterPageData.FEED_TYPE_USER, "marta_dev");
		assertEquals("@marta_dev", user.getTitle());
		assertNull(user.getUser());
		assertEquals(0, user.getFeedItemsCount());
		ITwitterFeedData search = mPage.createFeed(ITwitterPageData.FEED_TYPE_QUERY, "#android");
		assertEquals("#android", search.getTitle());
		assertEquals("#android", search.getQuery());

		// The clone holds only the given feed, the same instance, with every page-level value
		// copied from the page, while the page itself keeps its two feeds.
		ITwitterPageData clone = mPage.cloneData(user);
		assertEquals(1, clone.getFeeds().size());
		assertSame(user, clone.getFeed(0));
		assertEquals(2, mPage.getFeeds().size());
		assertFalse(mPage.getFeeds().contains(user));
		assertEquals(mPage.getId(), clone.getId());
		assertEquals(mPage.getType(), clone.getType());
		assertEquals(mPage.getLabel(), clone.getLabel());
		assertEquals(mPage.getIcon(), clone.getIcon());
		assertEquals(mPage.getCustomBackground(), clone.getCustomBackground());
		assertEquals(mPage.getFeedsNavigation(), clone.getFeedsNavigation());
		assertEquals(mPage.getLayout(), clone.getLayout());
	}

	@Test
	public void searchUsersHaveNoTotalsAndALoadedFeedAnswersFromItsTweets() throws Exception {
		ITwitterFeedData search = mPage.getFeed(1);
		// The search feed has no query until its first load fills it in from the response.
		assertNull(search.getQuery());
		List<ITwitterFeedItemData> found = load(search, false);
		assertEquals("#zalnovio", search.getQuery());
		// Users found by a search carry -1 for the totals they lack.
		assertEquals(-1, found.get(0).getUser().getTotalStatuses());
		assertEquals(-1, found.get(0).getUser().getTotalFollowers());
		// A second load of a loaded feed answers from the tweets it holds, so the server's request
		// count stays the same.
		int requests = mServer.requests("CMS_TWITTER_GET").size();
		assertEquals(3, load(search, false).size());
		assertEquals(requests, mServer.requests("CMS_TWITTER_GET").size());

		// An unknown account fails, and a failed refresh keeps the tweets
		assertNull(load(mPage.createFeed(ITwitterPageData.FEED_TYPE_USER, "nobody"), false));
		mServer.stop();
		mServer = null;
		// With the server stopped the refresh fails with null, and the feed keeps its three
		// tweets.
		assertNull(load(search, true));
		assertEquals(3, search.getFeedItemsCount());
	}

	/**
	 * Written by the callback and read by load through waitFor.
	 */
	private List<ITwitterFeedItemData> mResult;
	private boolean mDone;

	/**
	 * Runs the initial load of feed, or its refresh, and waits for its result.
	 */
	private List<ITwitterFeedItemData> load(ITwitterFeedData feed, boolean refresh) throws Exception {
		// Cleared first so that an earlier load's true cannot end this wait at once.
		mDone = false;
		IPageData.IPageFeedData.IPageFeedCallback<Void, ITwitterFeedItemData> callback = new IPageData.IPageFeedData.IPageFeedCallback<Void, ITwitterFeedItemData>() {
			@Override
			public void getFeedItemsResult(Void sender, List<ITwitterFeedItemData> result, boolean hasMore) {
				mResult = result;
				mDone = true;
			}
		};
		if (refresh) {
			feed.refreshFeedItems(callback);
		} else {
			feed.getFeedInitialItems(callback);
		}
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mDone;
			}
		});
		// Null when the load failed.
		return mResult;
	}
}
