/*
 * Drives the events page end to end under Robolectric. Each test sets the default time zone and
 * the app's isRtl flag through startApp, and may drop or edit feed files first. It then opens the
 * page through openEvents and checks rows, the details view, started intents and the requests
 * mServer recorded. The default time zone is JVM-wide state, so it is captured per test instance
 * and put back after each test. Row and detail dates are rendered in whatever zone was set before
 * the app started.
 */
package com.zalnovio.app.pages.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.AppTestSupport;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.pages.map.MapDisplayUtils;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The events page as a user meets it: ConduitFragAct against the stand-in serving a copy of
 * stubs/data (events feeds: feeds/events-*.json), then the date and venue rules its rows rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsPageTest extends AppTestSupport {

	/**
	 * Read when JUnit builds the instance for a test, before that test changes the zone, so it
	 * holds the zone in force when the test began.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void restoreTimeZone() {
		// Without this, a zone set by one test, such as Pacific/Auckland, would stay in force for
		// later tests and shift their expected days and hours.
		TimeZone.setDefault(mZone);
	}

	/** Runs the app in the time zone, RTL when asked, without the data files missing. */
	private void startApp(String timeZone, boolean rtl, String... missing) throws Exception {
		// Set before the app starts, so the app's date formatting already sees this zone.
		TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
		// The missing names pass straight to the inherited startApp; the lambda sets isRtl in
		// app.json's meta object before launch.
		startApp(app -> app.getJSONObject("meta").put("isRtl", rtl), missing);
	}

	/** A view of the page (or, on large screens, the details pane). */
	private View view(int id) {
		return mActivity.findViewById(R.id.app_content).findViewById(id);
	}

	/** Opens the events page from its tab (large screens: as their menu does) and waits for rows or retry. */
	private ListView openEvents() throws Exception {
		// page_tabs_container is null when the layout has no tab strip; the page is then chosen by
		// index, matching pages of type "events" rather than a tab label.
		ViewGroup tabs = (ViewGroup) mActivity.findViewById(R.id.page_tabs_container);
		if (tabs == null) {
			for (int i = 0; i < AppDataOld.getInstance().getPages().size(); i++) {
				if ("events".equals(AppDataOld.getInstance().getPages().get(i).getType())) {
					// If several pages had that type, each would be selected in turn and the last
					// one would stay.
					mActivity.selectPage(i);
				}
			}
		}
		// With tabs, the match is on the visible label "Events"; the null test in the loop
		// condition skips this loop when the branch above ran.
		for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
			if ("Events".equals(text(tabs.getChildAt(i), R.id.page_tab_item_text))) {
				tabs.getChildAt(i).performClick();
			}
		}
		// Ends on either a row title or a shown retry button, so the same helper serves tests
		// whose feed loads and tests whose feed is missing.
		waitAndSettle(() -> view(R.id.item_title) != null || view(R.id.reload_btn).isShown());
		return (ListView) view(R.id.adapter_view);
	}

	/** A row as the list makes it. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row for that position, independent
		// of what the ListView has laid out or scrolled.
		return list.getAdapter().getView(position, null, list);
	}

	private Intent nextStarted() {
		// Each call takes the next recorded started activity and returns null when none is left,
		// which the last test uses to show no map was opened.
		return shadowOf(mActivity).getNextStartedActivity();
	}

	@Test
	public void listShowsDateTitleDescriptionAndTicketAndLocationMarks() throws Exception {
		startApp("UTC", false);
		// The second event has no image
		editData("feeds/events-upcoming.json", feed -> feed.getJSONArray("items").getJSONObject(1).remove("imageUrl"));
		ListView list = openEvents();
		View first = row(list, 0);
		// With UTC as the zone, the event's stored time falls on the day shown, split into day,
		// month abbreviation and year fields.
		assertEquals("14", text(first, R.id.item_day));
		assertEquals("Mar", text(first, R.id.item_month));
		assertEquals("2026", text(first, R.id.item_year));
		assertEquals("Spring concert", text(first, R.id.item_title));
		assertEquals("Spring concert at Harbour Hall.", text(first, R.id.item_description));
		// The first event has a ticket link and a venue with coordinates, as the intents in the
		// details test confirm, so both marks are visible.
		assertEquals(View.VISIBLE, first.findViewById(R.id.item_ticket_image).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.item_location_image).getVisibility());
		// No tickets, and a venue without coordinates
		View second = row(list, 1);
		assertEquals(View.GONE, second.findViewById(R.id.item_ticket_image).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.item_location_image).getVisibility());
		// The first row, its image in, then bound to the second event shows the empty image
		ImageView image = (ImageView) first.findViewById(R.id.item_image);
		// Waits until the loader has replaced the empty-URL picture in the first row, so the
		// rebind below must reset it rather than leave it unchanged.
		waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.image_for_empty_url);
		// Rebinds the recycled first row to the second event, which lost its imageUrl above; the
		// old picture must not survive the recycling.
		list.getAdapter().getView(1, first, list);
		assertEquals(R.drawable.image_for_empty_url, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void emptyFeedShowsNoEventsWithItsIcon() throws Exception {
		startApp("UTC", false);
		openEvents();
		((ViewGroup) ((ViewGroup) view(R.id.tabs_container)).getChildAt(0)).getChildAt(1).performClick();
		// The clicked child shows a feed with no items; waiting on the icon's visibility makes
		// sure the empty_flipper has switched before its title is read.
		waitFor(() -> view(R.id.icon).isShown());
		assertEquals("No upcoming events", text(view(R.id.empty_flipper), R.id.title));
		assertEquals(R.drawable.event_not_events_display, shadowOf(((ImageView) view(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tapOpensDetailsWhereTicketMapAndShareWork() throws Exception {
		startApp("UTC", false);
		ListView list = openEvents();
		// On a normal-size screen the item click pushes a details fragment, so the back stack
		// grows from 0 to 1.
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		assertEquals(1, mActivity.getSupportFragmentManager().getBackStackEntryCount());
		ViewGroup rows = (ViewGroup) view(R.id.buttons_layout);
		assertEquals("Spring concert", ((TextView) view(R.id.title)).getText().toString());
		assertEquals("Spring concert at Harbour Hall.", ((TextView) view(R.id.descriptionHTML)).getText().toString());
		// Date and hour come from the same event time formatted in UTC: 19:30 shows as 7:30 PM.
		assertEquals("14 Mar 2026", text(rows, R.id.days_text));
		assertEquals("7:30 PM", text(rows, R.id.hours_text));
		// date, venue, tickets
		assertEquals(3, rows.getChildCount());
		// Child 1 is the venue row, between the date row at 0 and the ticket row at 2.
		View venue = rows.getChildAt(1);
		assertEquals("Harbour Hall", text(venue, R.id.name));
		assertEquals("1 Harbour Street, Springfield", text(venue, R.id.description));

		// A venue with coordinates starts a map activity whose extras are parallel arrays of
		// latitudes, longitudes and titles, one entry per point; here there is one point.
		venue.performClick();
		Intent map = nextStarted();
		assertEquals(40.7128, map.getDoubleArrayExtra(MapDisplayUtils.POINT_KEY_LAT)[0], 0);
		assertEquals(-74.006, map.getDoubleArrayExtra(MapDisplayUtils.POINT_KEY_LON)[0], 0);
		assertEquals("Harbour Hall", map.getStringArrayExtra(MapDisplayUtils.POINT_TITLE_KEY)[0]);

		// The ticket row opens its link with ACTION_VIEW.
		rows.getChildAt(2).performClick();
		Intent ticket = nextStarted();
		assertEquals(Intent.ACTION_VIEW, ticket.getAction());
		assertEquals("http://example.com/tickets/e1", ticket.getDataString());

		// Action 3 starts a chooser; the shared link sits in the intent the chooser wraps under
		// EXTRA_INTENT.
		action(3).getResponder().onActionPressed(action(3));
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://example.com/events/e1", share.getStringExtra(Intent.EXTRA_TEXT));

		// Back pops the details fragment and the list is shown again.
		mActivity.onBackPressed();
		settle();
		assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(view(R.id.adapter_view).isShown());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndRefreshReloadsTheFirst() throws Exception {
		startApp("UTC", false);
		ListView list = openEvents();
		// Selecting position 9, the last of the first ten rows, loads the next page; its request
		// carries skip 10 and the adapter then holds 12 rows.
		list.setSelection(9);
		waitFor(() -> mServer.requests("CMS_EVENTS_GET").size() == 2 && list.getAdapter().getCount() == 12);
		assertEquals("10", mServer.requests("CMS_EVENTS_GET").get(1).get("skip"));
		assertEquals("Winter gala", text(row(list, 11), R.id.item_title));

		// Action 2 refreshes: a third request with skip 0 replaces the twelve rows, so the count
		// drops.
		action(2).getResponder().onActionPressed(action(2));
		waitFor(() -> mServer.requests("CMS_EVENTS_GET").size() == 3 && list.getAdapter().getCount() <= 11);
		assertEquals("0", mServer.requests("CMS_EVENTS_GET").get(2).get("skip"));
	}

	@Test
	public void failedFeedShowsRetryAndRetryLoads() throws Exception {
		// The events-upcoming feed file is withheld, so the first load fails and the retry button
		// appears instead of rows.
		startApp("UTC", false, "feeds/events-upcoming.json");
		openEvents();
		assertNull(view(R.id.item_title));
		// The file must be back before the retry click, or the reload would fail again.
		restore("feeds/events-upcoming.json");
		view(R.id.reload_btn).performClick();
		waitFor(() -> view(R.id.item_title) != null);
		assertEquals("Spring concert", text(view(R.id.adapter_view), R.id.item_title));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreensShowTheFirstEventBesideTheList() throws Exception {
		startApp("UTC", false);
		ListView list = openEvents();
		// On large screens the first event fills the detail pane without a click, and a tap
		// replaces it in place without adding to the back stack.
		View pane = mActivity.findViewById(R.id.detail_content);
		waitFor(() -> pane.findViewById(R.id.buttons_layout) != null);
		assertEquals("Spring concert", text(pane, R.id.title));
		list.performItemClick(list.getChildAt(2), 2, 0);
		settle();
		assertEquals("Open-air cinema", text(pane, R.id.title));
		assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void rtlAppMirrorsRowsAndDetails() throws Exception {
		startApp("UTC", true);
		ListView list = openEvents();
		// In RTL mode the row's icon bar is mirrored, so the location mark becomes its first
		// child; in the details, the venue's icon moves to the last child.
		ViewGroup bar = (ViewGroup) row(list, 0).findViewById(R.id.item_location_image).getParent();
		assertEquals(R.id.item_location_image, bar.getChildAt(0).getId());
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		ViewGroup venue = (ViewGroup) ((ViewGroup) view(R.id.buttons_layout)).getChildAt(1);
		assertEquals(R.id.icon, venue.getChildAt(venue.getChildCount() - 1).getId());
	}

	@Test
	public void datesFollowTheDeviceTimeZoneAndOnlyVenuesWithCoordinatesOpenTheMap() throws Exception {
		// Auckland is thirteen hours ahead of UTC for these events: the second event's 19:30 UTC
		// reads as 8:30 AM the following day, which also crosses into the next month.
		startApp("Pacific/Auckland", false);
		ListView list = openEvents();
		// 19:30 UTC on 31 March is the morning of 1 April there; the month key is one-based
		View second = row(list, 1);
		assertEquals("1", text(second, R.id.item_day));
		assertEquals("Apr", text(second, R.id.item_month));
		assertEquals("2026", text(second, R.id.item_year));
		// No venue: no location mark
		assertEquals(View.GONE, row(list, 3).findViewById(R.id.item_location_image).getVisibility());

		list.performItemClick(list.getChildAt(1), 1, 0);
		settle();
		ViewGroup rows = (ViewGroup) view(R.id.buttons_layout);
		assertEquals("1 Apr 2026", text(rows, R.id.days_text));
		assertEquals("8:30 AM", text(rows, R.id.hours_text));
		// date and venue, no tickets; a venue without coordinates shows no map
		assertEquals(2, rows.getChildCount());
		// The venue row still shows the events_venue icon; only its click does nothing, so
		// nextStarted returns null.
		assertEquals(R.drawable.events_venue, shadowOf(((ImageView) rows.getChildAt(1).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		rows.getChildAt(1).performClick();
		assertNull(nextStarted());
	}
}
