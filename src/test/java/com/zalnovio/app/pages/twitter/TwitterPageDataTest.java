package com.zalnovio.app.pages.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnovio.app.AppTestSupport;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedItemData;
import com.zalnovio.stubs.CmsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterPageDataTest {

	private CmsServer mServer;
	private ITwitterPageData mPage;

	@Before
	public void setUp() throws Exception {
		Injector.getInstance().init(RuntimeEnvironment.getApplication());
		Injector.getInstance().inject(IServiceMap.class).setServiceUrl("CMS_TWITTER_GET", "http://localhost:8642/CMS_TWITTER_GET");
		JSONArray pages = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/app.json").toPath()), "UTF-8")).getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			if ("twitter".equals(pages.getJSONObject(i).getString("type"))) {
				mPage = (ITwitterPageData) PagesRegistery.getInstance().createPageData(pages.getJSONObject(i));
			}
		}
		mServer = CmsServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void createFeedAndCloneLeaveThePageAsItWas() {
		assertEquals(2, mPage.getFeeds().size());
		assertEquals(ITwitterPageData.FEED_TYPE_USER, mPage.getFeed(0).getFeedType());
		assertEquals(ITwitterPageData.FEED_TYPE_QUERY, mPage.getFeed(1).getFeedType());

		ITwitterFeedData user = mPage.createFeed(ITwitterPageData.FEED_TYPE_USER, "marta_dev");
		assertEquals("@marta_dev", user.getTitle());
		assertNull(user.getUser());
		assertEquals(0, user.getFeedItemsCount());
		ITwitterFeedData search = mPage.createFeed(ITwitterPageData.FEED_TYPE_QUERY, "#android");
		assertEquals("#android", search.getTitle());
		assertEquals("#android", search.getQuery());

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
	public void feedsLoadByUrlAccountOrQueryWithTheirHeaderData() throws Exception {
		// A created feed names its account; the reply's user carries the totals
		ITwitterFeedData user = mPage.createFeed(ITwitterPageData.FEED_TYPE_USER, "marta_dev");
		assertEquals(2, load(user, 0).size());
		assertEquals("marta_dev", last().get("screenName"));
		assertEquals("Marta Dev", user.getUser().getName());
		assertEquals(312, user.getUser().getTotalStatuses());
		assertEquals(95, user.getUser().getTotalFollowers());

		// A search's query comes from the reply; searched users have no totals
		ITwitterFeedData search = mPage.getFeed(1);
		assertNull(search.getQuery());
		List<ITwitterFeedItemData> found = load(search, 0);
		assertEquals("http://example.com/feeds/twitter-search", last().get("url"));
		assertEquals("#zalnovio", search.getQuery());
		assertEquals(-1, found.get(0).getUser().getTotalStatuses());
		assertEquals(-1, found.get(0).getUser().getTotalFollowers());

		// An unknown account fails
		assertNull(load(mPage.createFeed(ITwitterPageData.FEED_TYPE_USER, "nobody"), 0));
	}

	@Test
	public void timelinePagesCachesAndRefreshes() throws Exception {
		ITwitterFeedData timeline = mPage.getFeed(0);
		List<ITwitterFeedItemData> first = load(timeline, 0);
		assertEquals(10, first.size());
		assertTrue(mHasMore);
		assertEquals("", first.get(0).getRetweeterName());
		assertEquals("zalnovio", first.get(1).getRetweeterName());
		assertEquals("marta_dev", first.get(1).getUser().getAccountName());
		assertTrue(first.get(0).getTimeInMiliSeconds() > 1000000000000L);
		assertEquals("https://twitter.com/zalnovio/status/1", first.get(0).getShareInfo().getUrl());

		assertEquals(2, load(timeline, 1).size());
		assertFalse(mHasMore);
		assertEquals("10", last().get("skip"));
		assertEquals(12, timeline.getFeedItemsCount());

		// Opening again answers from the loaded tweets; a refresh asks again and starts over
		int requests = mServer.requests("CMS_TWITTER_GET").size();
		assertEquals(12, load(timeline, 0).size());
		assertEquals(requests, mServer.requests("CMS_TWITTER_GET").size());
		assertEquals(10, load(timeline, 2).size());
		assertEquals(requests + 1, mServer.requests("CMS_TWITTER_GET").size());
		assertEquals(10, timeline.getFeedItemsCount());
	}

	private List<ITwitterFeedItemData> mResult;
	private boolean mHasMore;
	private boolean mDone;

	/**
	 * Runs the initial (0), next (1) or refresh (2) load of feed and waits for its result.
	 */
	private List<ITwitterFeedItemData> load(ITwitterFeedData feed, int which) throws Exception {
		mDone = false;
		IPageData.IPageFeedData.IPageFeedCallback<Void, ITwitterFeedItemData> callback = new IPageData.IPageFeedData.IPageFeedCallback<Void, ITwitterFeedItemData>() {
			@Override
			public void getFeedItemsResult(Void sender, List<ITwitterFeedItemData> result, boolean hasMore) {
				mResult = result;
				mHasMore = hasMore;
				mDone = true;
			}
		};
		if (which == 0) {
			feed.getFeedInitialItems(callback);
		} else if (which == 1) {
			feed.getFeedNextItems(callback);
		} else {
			feed.refreshFeedItems(callback);
		}
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mDone;
			}
		});
		return mResult;
	}

	private Map<String, String> last() {
		List<Map<String, String>> requests = mServer.requests("CMS_TWITTER_GET");
		return requests.get(requests.size() - 1);
	}
}
