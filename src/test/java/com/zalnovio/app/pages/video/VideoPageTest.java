/*
 * Runs the whole app against the local data server and checks the video page in each of its
 * channel navigation modes, on normal and large screens and right to left. openVideos edits the
 * app JSON before start, setting isRtl and, when given, selectionType on the page at index
 * VIDEO_PAGE, then selects that page and calls load. load alternates main-looper idling with short
 * real sleeps, so answers arriving from the server's thread and delayed transitions both get
 * through. grid finds the grid on screen whether it lives in a pager page or stands alone as
 * adapter_view, and texts flattens the shown, non-empty texts of a view tree for comparing with a
 * list. tap sends a down and an up event to a cell's centre so the grid's own touch handling makes
 * the click.
 */
package com.zalnovio.app.pages.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.AppTestSupport;
import com.zalnovio.app.R;
import com.zalnovio.app.views.TabsView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The video page as a user meets it: ConduitFragAct against the stand-in, whose Newsroom channel
 * has 30 videos and whose Archive channel is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPageTest extends AppTestSupport {

	private static final String VIDEO_GET = "CMS_MEDIA_VIDEO_GET";
	/**
	 * Index of the video page both in the app JSON's pages array and for selectPage.
	 */
	private static final int VIDEO_PAGE = 4;

	/**
	 * Runs the app, its video page with the given selectionType (null keeps the pager), the app RTL
	 * or not, without the data files missing; opens the video page.
	 */
	private void openVideos(Integer selectionType, boolean rtl, String... missing) throws Exception {
		startApp(app -> {
			app.getJSONObject("meta").put("isRtl", rtl);
			if (selectionType != null) {
				// In these tests 1 gives tabs, 2 a channel spinner in the header and 0 no channel
				// navigation, while null keeps the layout's own value, which shows a pager.
				app.getJSONArray("pages").getJSONObject(VIDEO_PAGE).getJSONObject("meta").getJSONObject("layout").getJSONObject("meta").put("selectionType", selectionType);
			}
		}, missing);
		mActivity.selectPage(VIDEO_PAGE);
		load();
	}

	/** Runs the UI thread until the stand-in's answers and the transitions are in. */
	private void load() throws Exception {
		// Thirty rounds move the looper clock 1.5 seconds and sleep at least 0.3 seconds of real
		// time.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	private View view(int id) {
		return mActivity.findViewById(id);
	}

	/** The grid of the channel on screen. */
	private TwoWayGridView grid() {
		ViewPager pager = (ViewPager) view(R.id.pager);
		// Each pager page holds a grid tagged "PAGE" plus its index, so the current item picks the
		// grid on screen.
		return (TwoWayGridView) (pager == null ? view(R.id.adapter_view) : pager.findViewWithTag("PAGE" + pager.getCurrentItem()));
	}

	/** The texts shown in view and under it, in layout order. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Only shown views with text count; children follow in child order, depth first.
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	private void tap(ViewGroup grid, int child) throws Exception {
		View cell = grid.getChildAt(child);
		// The centre of the cell, in the grid's coordinates.
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down, which the grid takes as a tap, and load lets the
		// click's work run.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		load();
	}

	private List<Map<String, String>> requests() {
		return mServer.requests(VIDEO_GET);
	}

	@Test
	public void pagerShowsEachChannelAsAGridOfVideosOrSaysItIsEmpty() throws Exception {
		openVideos(null, false);
		assertEquals(List.of("Newsroom", "Archive"), texts(view(R.id.tabs_container)));
		List<String> cell = texts(grid().getChildAt(0));
		// The first three texts are duration, title and views; the fourth is the age, checked by
		// pattern.
		assertEquals(List.of("1:17", "Newsroom clip 1", "1,037 views"), cell.subList(0, 3));
		assertTrue(cell.get(3).matches("\u2022 \\d+ \\w+ ago"));
		Map<String, String> request = requests().get(0);
		assertEquals("http://example.com/feeds/video-newsroom", request.get("url"));
		assertEquals("0", request.get("skip"));
		// The first page starts at skip 0 and asks for 25 videos.
		assertEquals("25", request.get("take"));
		assertEquals("{\"isOpenSearch\":false}", request.get("params"));
		// The thumbnail arrives asynchronously, so the test waits for its drawable.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) grid().getChildAt(0).findViewById(R.id.image)).getDrawable() != null;
			}
		});

		// An empty channel says so
		((ViewPager) view(R.id.pager)).setCurrentItem(1);
		load();
		assertEquals("http://example.com/feeds/video-archive", requests().get(1).get("url"));
		// The empty flipper sits in the grid's parent page.
		View page = (View) grid().getParent();
		assertEquals(List.of("No results found"), texts(page.findViewById(R.id.empty_flipper)));
		assertFalse(grid().isShown());
	}

	@Test
	public void tabsSwitchChannels() throws Exception {
		openVideos(1, false);
		TabsView tabs = (TabsView) view(R.id.tabs_container);
		assertEquals(List.of("Newsroom", "Archive"), texts(tabs));
		((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
		load();
		assertTrue(texts(view(R.id.empty_flipper)).contains("No results found"));
		((ViewGroup) tabs.getChildAt(0)).getChildAt(0).performClick();
		load();
		assertEquals("Newsroom clip 1", texts(grid().getChildAt(0)).get(1));
	}

	@Test
	public void aSpinnerInTheHeaderSwitchesChannels() throws Exception {
		openVideos(2, false);
		assertNull(view(R.id.tabs_container));
		assertTrue(texts(view(R.id.header_container)).contains("Newsroom"));
		view(R.id.feed_selection_area).performClick();
		// The channel list opens in a popup window; item 1 is Archive.
		ListView feeds = (ListView) shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
		feeds.performItemClick(feeds.getAdapter().getView(1, null, feeds), 1, 0);
		load();
		assertTrue(texts(view(R.id.header_container)).contains("Archive"));
		assertTrue(texts(view(R.id.empty_flipper)).contains("No results found"));
	}

	@Test
	public void withoutNavigationTheFirstChannelShows() throws Exception {
		openVideos(0, false);
		assertNull(view(R.id.tabs_container));
		// With no navigation the channel title in the header does not react to clicks.
		assertFalse(view(R.id.feed_selection_area).isClickable());
		assertEquals("Newsroom clip 1", texts(grid().getChildAt(0)).get(1));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilTheLast() throws Exception {
		openVideos(null, false);
		// Selecting the 25th video, the last of the first page, loads the rest from skip 25,
		// making 30; selecting the 30th asks nothing more.
		grid().setSelection(24);
		load();
		assertEquals(30, grid().getAdapter().getCount());
		assertEquals("25", requests().get(requests().size() - 1).get("skip"));
		int asked = requests().size();
		grid().setSelection(29);
		load();
		assertEquals(asked, requests().size());
	}

	@Test
	public void theRefreshActionReloads() throws Exception {
		openVideos(null, false);
		int asked = requests().size();
		((ViewGroup) view(R.id.actions_container)).getChildAt(0).performClick();
		load();
		assertEquals(asked + 1, requests().size());
		assertEquals("0", requests().get(asked).get("skip"));
		assertEquals(25, grid().getAdapter().getCount());
	}

	@Test
	public void aFailedLoadOffersReloadAndReloadWorks() throws Exception {
		openVideos(null, false, "feeds/video-newsroom.json");
		View page = (View) grid().getParent();
		// With the Newsroom file held back, the empty flipper shows the error texts and a reload
		// button.
		assertEquals(List.of("Something went wrong", "Check your connection and try again.", "Reload"), texts(page.findViewById(R.id.empty_flipper)));
		restore("feeds/video-newsroom.json");
		page.findViewById(R.id.reload_btn).performClick();
		load();
		assertEquals("Newsroom clip 1", texts(grid().getChildAt(0)).get(1));
	}

	@Test
	public void aChannelWithANonObjectEntryStillShowsItsVideos() throws Exception {
		startApp(null);
		Path feed = new File(mData, "feeds/video-newsroom.json").toPath();
		// The first "[" in the file gets a null entry after it; clip 1 then sits in the grid's
		// second cell.
		Files.write(feed, new String(Files.readAllBytes(feed), "UTF-8").replaceFirst("\\[", "[null, ").getBytes("UTF-8"));
		mActivity.selectPage(VIDEO_PAGE);
		load();
		assertEquals("Newsroom clip 1", texts(grid().getChildAt(1)).get(1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aVideoOpensItsDetailsWhichPlayAndShare() throws Exception {
		openVideos(null, false);
		tap(grid(), 1);
		assertEquals(1, mActivity.getSupportFragmentManager().getBackStackEntryCount());
		View details = view(R.id.video);
		assertEquals(List.of("Newsroom clip 2", "2,037 views"), texts(details).subList(0, 2));
		assertTrue(texts(details).contains("Report 2 from the newsroom."));
		final ImageView image = (ImageView) details.findViewById(R.id.image);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return image.getDrawable() != null;
			}
		});
		// the play mark sits in the middle of the thumbnail
		load();
		Bitmap thumb = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(Color.WHITE, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));

		image.performClick();
		Intent play = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The play intent views the video's stream address.
		assertEquals("http://example.com/stream/v2.mp4", play.getDataString());

		ViewGroup actions = (ViewGroup) view(R.id.actions_container);
		// The details page has one action, share, whose chooser carries the title as subject and
		// the watch address as text.
		assertEquals(1, actions.getChildCount());
		actions.getChildAt(0).performClick();
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Newsroom clip 2", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://example.com/watch/v2", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreensShowChannelRowsWithSeeAllAndMoreFromTheChannel() throws Exception {
		openVideos(null, false);
		ListView rows = (ListView) view(android.R.id.list);
		// the empty Archive channel gets no row
		assertEquals(1, rows.getCount());
		View row = rows.getChildAt(0);
		assertEquals(List.of("Newsroom", "30 videos", "Show all 30"), texts(row).subList(0, 3));

		// Tapping a video in the row opens its details with more videos from that channel, 25 of
		// them.
		tap((ViewGroup) row.findViewById(R.id.grid_view_feed_collection), 0);
		assertEquals(List.of("More from Newsroom"), texts(view(R.id.more_text_container)));
		TwoWayGridView more = (TwoWayGridView) view(R.id.adapter_view);
		assertEquals(25, more.getAdapter().getCount());
		more.setSelection(1);
		load();
		tap(more, 0);
		assertEquals("Newsroom clip 2", texts(view(R.id.video)).get(0));
		mActivity.onBackPressed();
		load();

		row = ((ListView) view(android.R.id.list)).getChildAt(0);
		row.findViewById(R.id.see_more_button_text).performClick();
		load();
		// the channel's videos three to a row, with their descriptions
		assertEquals(grid().getChildAt(0).getTop(), grid().getChildAt(2).getTop());
		assertTrue(texts(grid().getChildAt(0)).contains("Report 1 from the newsroom."));
	}

	@Test
	@Config(qualifiers = "large")
	public void channelRowsKeepTheirChannelsWhenTheListComesBack() throws Exception {
		// The Archive feed's file is held back so its load fails; copying the Newsroom file in its
		// place gives it videos by the time the list is rebuilt on return.
		openVideos(null, false, "feeds/video-archive.json");
		ListView rows = (ListView) view(android.R.id.list);
		assertEquals(1, rows.getCount());
		// Archive failed to load; it has videos when the list comes back
		Files.copy(new File(mData, "feeds/video-newsroom.json").toPath(), new File(mData, "feeds/video-archive.json").toPath());
		tap((ViewGroup) rows.getChildAt(0).findViewById(R.id.grid_view_feed_collection), 0);
		mActivity.onBackPressed();
		load();
		rows = (ListView) view(android.R.id.list);
		assertEquals(2, rows.getCount());
		assertEquals("Newsroom", texts(rows.getChildAt(0)).get(0));
		assertEquals("Archive", texts(rows.getChildAt(1)).get(0));
	}

	@Test
	public void rightToLeftMirrorsChannelsAndRows() throws Exception {
		openVideos(null, true);
		// Right to left the tabs read in reverse, and the pager starts at item 1, which is
		// Newsroom.
		assertEquals(List.of("Archive", "Newsroom"), texts(view(R.id.tabs_container)));
		assertEquals(1, ((ViewPager) view(R.id.pager)).getCurrentItem());
		View duration = grid().getChildAt(0).findViewById(R.id.duration);
		// Right to left the duration badge sits at the bottom left.
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) duration.getLayoutParams()).gravity);
		tap(grid(), 0);
		// In the details the time view comes first in its row.
		assertEquals(R.id.time, ((ViewGroup) view(R.id.time_views_layout)).getChildAt(0).getId());
	}
}
