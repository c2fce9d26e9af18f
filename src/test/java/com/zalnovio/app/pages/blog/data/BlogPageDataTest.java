/*
 * Tests how blog page data is parsed and how a feed pages, without a server. The test registers
 * itself in the Injector as IServices, so each CMS_BLOG_GET call takes the next entry of mReplies
 * and records its params and override URL. It is also the feed callback: cb.success or cb.fail
 * runs inside executeService, and results are checked right after each feed call. tearDown removes
 * the injection so later tests do not reach this object.
 */
package com.zalnovio.app.pages.blog.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.pages.blog.data.IBlogPageData.IBlogFeedData;
import com.zalnovio.app.pages.blog.data.IBlogPageData.IBlogFeedItemData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The blog data's parsing rules, with the blog service answering from the test.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogPageDataTest implements IServices, IPageFeedCallback<Void, IBlogFeedItemData> {

	/** The next replies of the blog service; null makes the call fail. */
	private final List<String> mReplies = new ArrayList<String>();
	/**
	 * Params and override URL of each service call, in call order.
	 */
	private final List<JSONObject> mParams = new ArrayList<JSONObject>();
	private final List<String> mOverrideUrls = new ArrayList<String>();
	/**
	 * Last result passed to getFeedItemsResult; the tests expect null after a failed or itemless
	 * reply.
	 */
	private List<IBlogFeedItemData> mResult;
	private boolean mHasMore;

	@Before
	public void setUp() {
		Injector.getInstance().registerInjection(IServices.class, this);
	}

	@After
	public void tearDown() {
		Injector.getInstance().registerInjection(IServices.class, null);
	}

	@Override
	public void executeService(String serviceKey, JSONObject params, CallBack<JSONObject> cb, Object unused, int fetchPolicy, String overrideUrl) throws Exception {
		assertEquals("CMS_BLOG_GET", serviceKey);
		mParams.add(params);
		mOverrideUrls.add(overrideUrl);
		// Takes the next reply in order; a call with no reply queued fails with
		// IndexOutOfBoundsException.
		String reply = mReplies.remove(0);
		if (reply == null) {
			cb.fail("offline");
		} else {
			cb.success(new JSONObject(reply));
		}
	}

	@Override
	public void setOverrideServices(JSONArray overrideServices) {
	}

	@Override
	public void getFeedItemsResult(Void sender, List<IBlogFeedItemData> result, boolean hasMore) {
		mResult = result;
		mHasMore = hasMore;
	}

	private static IBlogFeedData feed() throws Exception {
		// Builds a blog page with layout 4 and two items, a real feed at position 0 with a URL and
		// nested params, and a plain string.
		IBlogPageData page = (IBlogPageData) PagesRegistery.getInstance().createPageData(new JSONObject(
				"{type:'blog', meta:{pageLayout:4, items:[{title:'News', params:{url:'http://x/feeds/news', params:{a:1}}}, 'no feed']}}"));
		assertEquals(4, page.getLayout());
		return page.getFeed(0);
	}

	@Test
	public void feedsKeepTheirPositionsAndAPageWithoutMetaHasNone() throws Exception {
		IBlogPageData page = (IBlogPageData) PagesRegistery.getInstance().createPageData(new JSONObject(
				"{type:'blog', meta:{items:['no feed', {title:'News'}]}}"));
		// With no pageLayout the layout is 0; the string item still takes position 0, so News
		// stays at position 1.
		assertEquals(0, page.getLayout());
		assertEquals(2, page.getFeeds().size());
		assertEquals("News", page.getFeed(1).getTitle());
		// A page without meta has an empty feed list.
		assertTrue(((IBlogPageData) PagesRegistery.getInstance().createPageData(new JSONObject("{type:'blog'}"))).getFeeds().isEmpty());
	}

	@Test
	public void postsAreParsedAndMissingFieldsFallBack() throws Exception {
		// Of the six items only the three objects become posts; the string, the number and the
		// null are skipped.
		mReplies.add("{data:{items:[{title:'Full', description:'Sum', time:1700000000, imageUrl:'http://x/i.png',"
				+ " content:'<p><img src=\"/img/a.png\"><a href=\"b.html\">b</a><a href=\"#top\">t</a><a href=\"http://y/c\">c</a></p>',"
				+ " link:'http://x/blog/post', geo:{lat:1.5, lng:2.5, address:'Here'}, socialInfo:{title:'Share me'}},"
				+ " 'not a post', 7, null,"
				+ " {content:'<p>Only <b>body</b></p>', link:'not a url', geo:{lat:1}},"
				+ " {description:'a < b'}]}}");
		feed().getFeedInitialItems(this);

		assertEquals(3, mResult.size());
		IBlogFeedItemData full = mResult.get(0);
		assertEquals("Full", full.getTitle());
		assertEquals("Sum", full.getDescription());
		assertEquals(1700000000L, full.getDateTime());
		assertEquals("http://x/i.png", full.getImageUrl());
		assertEquals("http://x/blog/post", full.getLink());
		// Relative src and href are resolved against the post's link, a root path against its host
		// and b.html against its directory, while #top and absolute links stay as they are.
		assertEquals("<p><img src=\"http://x/img/a.png\"><a href=\"http://x/blog/b.html\">b</a><a href=\"#top\">t</a><a href=\"http://y/c\">c</a></p>",
				full.getManipulatedHtml());
		assertEquals(2.5, full.getGeo().getLng(), 0);
		assertEquals("Here", full.getGeo().getAddress());
		assertEquals("Share me", full.getShareInfo().getTitle());

		IBlogFeedItemData bodyOnly = mResult.get(1);
		assertEquals("", bodyOnly.getTitle());
		// Without a description, the content with its tags removed is used.
		assertEquals("Only body", bodyOnly.getDescription());
		assertEquals("<p>Only <b>body</b></p>", bodyOnly.getManipulatedHtml());
		assertEquals("", bodyOnly.getImageUrl());
		assertEquals(0, bodyOnly.getDateTime());
		// A geo with lat alone gives no geo at all.
		assertNull(bodyOnly.getGeo());
		assertNull(bodyOnly.getShareInfo());

		IBlogFeedItemData summaryOnly = mResult.get(2);
		// With no link the link is null, and with no content the description is HTML-escaped to
		// become the body.
		assertNull(summaryOnly.getLink());
		assertEquals("a &lt; b", summaryOnly.getManipulatedHtml());
	}

	@Test
	public void pagesFollowTheNextUrlUntilTheReplyHasNone() throws Exception {
		IBlogFeedData feed = feed();
		mReplies.add("{data:{items:[{title:'1'}, {title:'2'}], paging:{next:'http://x/next'}}}");
		feed.getFeedInitialItems(this);
		assertTrue(mHasMore);
		// The first call sends the feed's URL, its params as a JSON string, and skip 0.
		assertEquals("http://x/feeds/news", mParams.get(0).getString("url"));
		assertEquals("{\"a\":1}", mParams.get(0).getString("params"));
		assertEquals(0, mParams.get(0).getInt("skip"));

		// the cache answers without asking
		feed.getFeedInitialItems(this);
		assertEquals(1, mParams.size());
		assertTrue(mHasMore);

		mReplies.add(null);
		// A failed next-page call keeps the two cached posts.
		feed.getFeedNextItems(this);
		assertNull(mResult);
		assertEquals(2, feed.getFeedItemsCount());

		mReplies.add("{data:{items:[{title:'3'}]}}");
		feed.getFeedNextItems(this);
		// The third call uses the paging next URL as its override and skip 2, the number of posts
		// held; a reply without paging sets hasMore to false.
		assertEquals("http://x/next", mOverrideUrls.get(2));
		assertEquals(2, mParams.get(2).getInt("skip"));
		assertFalse(mHasMore);
		assertEquals("3", feed.getFeedItem(2).getTitle());

		mReplies.add("{data:{items:[{title:'new'}], paging:{next:''}}}");
		// A refresh starts over with no override URL; an empty next also ends paging, and the
		// three old posts are replaced by the one new post.
		feed.refreshFeedItems(this);
		assertNull(mOverrideUrls.get(3));
		assertFalse(mHasMore);
		assertEquals(1, feed.getFeedItemsCount());
		assertEquals("new", feed.getFeedItem(0).getTitle());

		mReplies.add("{data:{}}");
		// A reply without items gives a null result and leaves the one cached post in place.
		feed.refreshFeedItems(this);
		assertNull(mResult);
		assertEquals(1, feed.getFeedItemsCount());
	}
}
