/*
 * Exercises the Facebook page's data layer with no UI. PagesRegistery turns the third page of
 * stubs/data/app.json into page data, and its first feed loads from the local server set up in
 * setUp. Result stores one callback and is also the condition waitFor polls, so each load returns
 * only after its callback has run. The tests check paging and keeping of posts, then a post's
 * comments, like count and comment count.
 */
package com.zalnovio.app.pages.facebook.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnovio.app.AppTestSupport;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookPageDataTest extends AppTestSupport {


	/** Takes one result of a feed call. */
	private static class Result<K> implements IPageFeedData.IPageFeedCallback<Void, K>, Callable<Boolean> {
		/**
		 * load makes a new Result for each call, so done never carries over from an earlier load.
		 */
		List<K> items;
		boolean hasMore;
		boolean done;

		@Override
		public void getFeedItemsResult(Void sender, List<K> result, boolean more) {
			items = result;
			hasMore = more;
			done = true;
		}

		@Override
		public Boolean call() {
			return done;
		}
	}

	@Before
	public void setUp() throws Exception {
		startServer(null);
		// The Injector is initialised and CMS_FACEBOOK_GET pointed at the local server before any
		// feed is created, so feeds built later call that URL.
		Injector.getInstance().init(RuntimeEnvironment.getApplication());
		Injector.getInstance().inject(IServiceMap.class).setServiceUrl("CMS_FACEBOOK_GET", "http://localhost:8642/CMS_FACEBOOK_GET");
	}

	private IFacebookFeedData createFeed() throws Exception {
		JSONObject app = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/app.json")), "UTF-8"));
		// Index 2 of the pages array must be Facebook page data, or the cast fails.
		IFacebookPageData page = (IFacebookPageData) PagesRegistery.getInstance().createPageData(app.getJSONArray("pages").getJSONObject(2));
		return page.getFeed(0);
	}

	private static <K> Result<K> load(int call, IPageFeedData<Void, K> feed) throws Exception {
		Result<K> result = new Result<K>();
		// call picks the method: 0 loads the initial items, 1 the next page, and anything else
		// refreshes.
		if (call == 0) {
			feed.getFeedInitialItems(result);
		} else if (call == 1) {
			feed.getFeedNextItems(result);
		} else {
			feed.refreshFeedItems(result);
		}
		waitFor(result);
		return result;
	}

	private int requests() {
		return mServer.requests("CMS_FACEBOOK_GET").size();
	}

	@Test
	public void postsArePagedKeptAndRefreshed() throws Exception {
		IFacebookFeedData feed = createFeed();
		Result<IFacebookFeedItemData> first = load(0, feed);
		assertEquals(10, first.items.size());
		assertTrue(first.hasMore);
		assertEquals("Zalnovio", feed.getHeader().getTitle());
		assertEquals(12840, feed.getHeader().getLikesCount());
		IFacebookFeedItemData video = feed.getFeedItem(1);
		assertEquals("http://example.com/watch/launch", video.getVideoUrl());
		assertEquals(1699827200000L, video.getTimeInMilliSeconds());

		Result<IFacebookFeedItemData> next = load(1, feed);
		assertEquals(2, next.items.size());
		assertFalse(next.hasMore);
		assertEquals(12, feed.getFeedItemsCount());
		// The second request starts at skip 10, after the ten posts already held.
		assertEquals("10", mServer.requests("CMS_FACEBOOK_GET").get(1).get("skip"));

		// What was loaded is kept; a refresh asks again and replaces it
		int asked = requests();
		// A second initial load returns all twelve kept posts without a request; a refresh asks
		// once more and keeps only the first ten.
		assertEquals(12, load(0, feed).items.size());
		assertEquals(asked, requests());
		assertEquals(10, load(2, feed).items.size());
		assertEquals(asked + 1, requests());
		assertEquals(10, feed.getFeedItemsCount());
	}

	@Test
	public void likesAndCommentsOfAPost() throws Exception {
		IFacebookFeedData feed = createFeed();
		load(0, feed);
		final IFacebookFeedItemData post = feed.getFeedItem(0);
		assertEquals(3, load(0, post).items.size());
		assertEquals("post-1", mServer.requests("CMS_FACEBOOK_GET").get(1).get("id"));

		// The like count follows the user's like, once per change
		post.setWasLike(true);
		// A repeated true is ignored: the count rises once, from 25 to 26, and false takes it back
		// to 25.
		post.setWasLike(true);
		assertEquals(26, post.getLikeCount());
		post.setWasLike(false);
		assertEquals(25, post.getLikeCount());

		// The server's count is kept before the callback reads it
		post.setWasLike(true);
		final int[] seen = {-1, -1};
		// The server's count, 25, is stored before the callback runs, so the callback reads 25
		// from the post even though the local like had raised it to 26.
		post.serviceGetLikesCount(new IFacebookFeedItemData.LikesCallback() {
			@Override
			public void updateLikes(int likesCount) {
				seen[0] = likesCount;
				seen[1] = post.getLikeCount();
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return seen[0] >= 0;
			}
		});
		assertEquals(25, seen[0]);
		assertEquals(25, seen[1]);

		// A new comment is counted and the comments are asked for again, not taken from a cache
		post.updateComment();
		// updateComment raises the count from 3 to 4 and empties the held comments, so the next
		// load makes a new request.
		assertEquals(4, post.getCommentsCount());
		assertEquals(0, post.getFeedItemsCount());
		int asked = requests();
		assertEquals(3, load(0, post).items.size());
		assertEquals(asked + 1, requests());
	}
}
