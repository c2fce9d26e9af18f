/*
 * Runs the blog page inside the app against the test server and checks what a user sees. That
 * covers the list rows, retry after a failed feed, paging and refresh, a post's detail with its
 * link, share and map actions, the two-pane layout on large screens, and right-to-left layouts.
 * blog builds an edit for the first page's meta that is applied before the app starts. The small
 * helpers find views in mActivity, build rows through the list's adapter and read the started
 * intents, and waitForPosts polls until the adapter holds a given count.
 */
package com.zalnovio.app.pages.blog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.AppTestSupport;
import com.zalnovio.app.InternalBrowserActivity;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.map.MapDisplayUtils;
import com.zalnovio.app.pages.map.MapPageActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The blog page as a user meets it: ConduitFragAct against the stand-in, whose first page is the
 * blog with the twelve posts of stubs/data/feeds/blog-news.json.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogPageTest extends AppTestSupport {

	/**
	 * Title of the first post, checked on the list row, the detail page and the map extra.
	 */
	private static final String FIRST = "Harbour festival opens this weekend";

	private static AppEdit blog(String key, Object value) {
		// Returns an edit that sets one key in the meta of page 0, the blog page.
		return app -> app.getJSONArray("pages").getJSONObject(0).getJSONObject("meta").put(key, value);
	}

	private View view(int id) {
		return mActivity.findViewById(id);
	}

	private ListView list() {
		return (ListView) view(R.id.adapter_view);
	}

	private void waitForPosts(int count) throws Exception {
		waitAndSettle(() -> list() != null && list().getAdapter() != null && list().getAdapter().getCount() == count);
	}

	/** The row the list's adapter makes for a post. */
	private View row(int position) {
		// Builds a new row on each call, passing no convertView, so rows that are off screen can
		// be checked too.
		return list().getAdapter().getView(position, null, list());
	}

	private void tap(int position) {
		// performItemClick gets the position as the id as well, and settle lets the opened detail
		// come up.
		list().performItemClick(row(position), position, position);
		settle();
	}

	private Intent started() {
		// Consumes the next started activity, so each call returns a newer one.
		return shadowOf(mActivity).getNextStartedActivity();
	}

	private List<Map<String, String>> blogRequests() {
		return mServer.requests("CMS_BLOG_GET");
	}

	@Test
	public void listsThePostsInThePagesLayoutFeaturingTheFirstForLayout0() throws Exception {
		startApp(blog("pageLayout", 0));
		// The first page holds ten of the twelve posts.
		waitForPosts(10);
		// row 0 is the featured layout 2 (image above), the others layout 0 (image beside)
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) ((ViewGroup) row(0)).getChildAt(0)).getOrientation());
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) ((ViewGroup) row(1)).getChildAt(0)).getOrientation());
		assertEquals(FIRST, text(row(0), R.id.blog_item_title));
		assertEquals("Summary of post 2: new ferry timetable.", text(row(1), R.id.blog_item_description));
		// The expected text comes from the same toTimeAgo call, so the check does not depend on
		// the current time.
		assertEquals(Utils.DateTime.toTimeAgo(1699827200), text(row(1), R.id.blog_item_date));
		// post 3 has no image
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.blog_item_image).getVisibility());
		assertEquals(View.GONE, row(2).findViewById(R.id.blog_item_image).getVisibility());
	}

	@Test
	public void retryThenPagingThenRefresh() throws Exception {
		// The feed file fails on the first load, so the page shows its reload button.
		startApp(null, "feeds/blog-news.json");
		waitAndSettle(() -> view(R.id.reload_btn) != null && view(R.id.reload_btn).isShown());
		// The file is served again before the reload click, so the retry gets the ten posts.
		restore("feeds/blog-news.json");
		view(R.id.reload_btn).performClick();
		waitForPosts(10);

		// Selecting the last loaded row asks for the next page: the request carries skip 10, and
		// the list grows to twelve posts.
		list().setSelection(9);
		waitForPosts(12);
		assertEquals("10", blogRequests().get(blogRequests().size() - 1).get("skip"));
		assertEquals("Winter shelter needs helpers", text(row(11), R.id.blog_item_title));

		// The request count before the refresh, used to show the refresh sends exactly one new
		// request.
		int asked = blogRequests().size();
		// the Refresh action
		((ViewGroup) view(R.id.actions_container)).getChildAt(0).performClick();
		// The refresh drops the paged posts and loads again from skip 0, back to ten posts.
		waitForPosts(10);
		assertEquals(asked + 1, blogRequests().size());
		assertEquals("0", blogRequests().get(asked).get("skip"));
	}

	@Test
	public void aPostOpensWithItsBodyOriginalShareAndMap() throws Exception {
		startApp(null);
		waitForPosts(10);
		tap(0);
		assertEquals(FIRST, text(mActivity.getWindow().getDecorView(), R.id.blog_detail_page_title));
		assertEquals(Utils.DateTime.toTimeAgo(1699913600), text(view(R.id.app_content), R.id.blog_detail_page_date));
		// The post body reaches the WebView through loadDataWithBaseURL, wrapped with dir="ltr"
		// because the app is not right-to-left.
		String html = shadowOf((WebView) view(R.id.blog_detail_page_description)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("dir=\"ltr\"") && html.contains("<p>" + FIRST + ".</p>"));

		view(R.id.blog_detail_page_url_link).performClick();
		Intent browser = started();
		assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
		// Starts the browser activity from the recorded intent to check the URL it loads.
		WebView page = (WebView) Robolectric.buildActivity(InternalBrowserActivity.class, browser).setup().get()
				.findViewById(R.id.internal_browser_webView);
		assertEquals("http://example.com/blog/b1", shadowOf(page).getLastLoadedUrl());

		view(R.id.share_button_container).performClick();
		// Sharing starts a chooser, and the ACTION_SEND intent travels inside it as EXTRA_INTENT.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://example.com/blog/b1"));

		assertEquals("Show on map", text(view(R.id.app_content), R.id.show_on_map_button_text));
		view(R.id.show_on_map_button_container).performClick();
		Intent map = started();
		assertEquals(MapPageActivity.class.getName(), map.getComponent().getClassName());
		// One point, with the post's latitude and title; a delta of 0 demands an exact match.
		assertArrayEquals(new double[] {40.7128}, map.getDoubleArrayExtra(MapDisplayUtils.POINT_KEY_LAT), 0);
		assertArrayEquals(new String[] {FIRST}, map.getStringArrayExtra(MapDisplayUtils.POINT_TITLE_KEY));

		// Back returns to the list; post 2 has no link, share info or location
		mActivity.onBackPressed();
		waitForPosts(10);
		tap(1);
		assertEquals("New ferry timetable", text(view(R.id.app_content), R.id.blog_detail_page_title));
		assertEquals(View.GONE, view(R.id.blog_detail_page_url_link).getVisibility());
		// Without share info, the share container is not in the layout at all, while the link and
		// map views are only GONE.
		assertNull(view(R.id.share_button_container));
		assertEquals(View.GONE, view(R.id.show_on_map_button_container).getVisibility());
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTheFirstPostOpensBesideTheList() throws Exception {
		startApp(null);
		waitForPosts(10);
		// The detail is waited for separately because it can appear after the list already has its
		// posts.
		waitAndSettle(() -> view(R.id.blog_detail_page_title) != null);
		assertTrue(list().isShown());
		assertEquals(FIRST, text(view(R.id.page_detail_container), R.id.blog_detail_page_title));

		tap(2);
		assertTrue(list().isShown());
		assertEquals("Library extends its opening hours", text(view(R.id.page_detail_container), R.id.blog_detail_page_title));
		// In two-pane mode a tap replaces the detail in place and adds nothing to the back stack.
		assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void rightToLeftUsesTheRtlLayouts() throws Exception {
		startApp(app -> app.getJSONObject("meta").put("isRtl", true));
		waitForPosts(10);
		TextView title = (TextView) row(0).findViewById(R.id.blog_item_title);
		// The vertical gravity bits are masked off, so only the horizontal alignment is compared.
		assertEquals(Gravity.RIGHT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		tap(0);
		title = (TextView) view(R.id.blog_detail_page_title);
		assertEquals(Gravity.RIGHT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		String html = shadowOf((WebView) view(R.id.blog_detail_page_description)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("dir=\"rtl\""));
	}
}
