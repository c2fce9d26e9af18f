/*
 * Drives an AdapterController under Robolectric against dynamic proxies, so each test decides when
 * a feed answers and with what. setUp inflates the feed layout, fills its stub with a ListView,
 * builds the controller over a proxy data source and displays a proxy feed at index 0, which
 * leaves a getFeedInitialItems callback recorded in mAsked. answer replies to the newest recorded
 * callback of a method and then idles the main looper so the posted UI work lands before the
 * asserts. The proxy's answers read the shared mHeaders, mHeaderType and mPositions fields and
 * count header binds in mBound, so a test sets those before the controller asks for them.
 */
package com.zalnovio.app.pages.generic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.events.EventsListFragment;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the feed lists rest on: which empty view shows, when paging stops, and how far a pull
 * must go to refresh. The feed answers when the test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterControllerTest {

	/**
	 * Child indexes of the empty-view flipper, in the order the asserts compare them with
	 * getDisplayedChild.
	 */
	private static final int LOADING = 0, RETRY = 1, NO_ITEMS = 2;

	/** The callbacks the feed was given, by method name. */
	private final Map<String, List<IPageData.IPageFeedData.IPageFeedCallback<Object, String>>> mAsked = new HashMap<>();
	private ListView mList;
	private ViewFlipper mEmpty;
	private View mPane;
	private AdapterController<String> mController;
	private Activity mActivity;
	/** The data source's header types and the type it asks for; the headers it was asked to bind. */
	private Map<Integer, Pair<Integer, Integer>> mHeaders;
	/**
	 * Returned by getHeaderType; the header test sets 0 to ask for the one header type in mHeaders
	 * and -1 to show none.
	 */
	private int mHeaderType = -1;
	/**
	 * Counts bindHeaderView calls made through the proxy; a new test instance starts it at zero.
	 */
	private int mBound;
	/** The page controller's feed item positions; its active feed is 0. */
	private int[] mPositions;

	/**
	 * The page environment is registered with Injector before any controller is built, and the
	 * main looper is idled last so the work queued by displayFeed has run when a test begins.
	 */
	@Before
	@SuppressWarnings("unchecked")
	public void setUp() {
		Activity activity = mActivity = Robolectric.setupActivity(Activity.class);
		Injector.getInstance().registerInjection(IPageEnvironment.class, (IPageEnvironment) proxy(IPageEnvironment.class));
		View root = LayoutInflater.from(activity).inflate(R.layout.feed_view_none, null);
		ViewStub stub = (ViewStub) root.findViewById(R.id.adapter_stub);
		// The stub gets the list layout and the adapter_view id before inflating, so the ListView
		// that replaces it carries that id.
		stub.setLayoutResource(R.layout.feed_display_list);
		stub.setInflatedId(R.id.adapter_view);
		mList = (ListView) stub.inflate();
		mEmpty = (ViewFlipper) root.findViewById(R.id.empty_flipper);
		mPane = root.findViewById(R.id.refreshPane);
		activity.setContentView(root);
		mController = new AdapterController<String>(LayoutInflater.from(activity), mList, mEmpty, mPane,
				(AdapterController.AdapterDataSource<String>) proxy(AdapterController.AdapterDataSource.class), false);
		// Displaying the feed makes the controller ask for its first items; that recorded callback
		// is what a test answers as "getFeedInitialItems".
		mController.displayFeed((IPageData.IPageFeedData) proxy(IPageData.IPageFeedData.class), 0);
		idle();
	}

	/**
	 * A feed that keeps each callback it is given; a data source of one-line text rows with text
	 * retry, no-items and footer views; a page environment that does nothing.
	 */
	@SuppressWarnings("unchecked")
	private Object proxy(Class<?> type) {
		// One handler serves every interface by method name alone, so the feed, the data source
		// and the environment share these answers; any other method returns false where it returns
		// a primitive boolean and null otherwise.
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
			switch (method.getName()) {
			case "getFeedInitialItems":
			case "getFeedNextItems":
			case "refreshFeedItems":
				// Callbacks are kept per method in call order, so answer can reply to the latest
				// one and asked can count the calls.
				mAsked.computeIfAbsent(method.getName(), k -> new ArrayList<>()).add((IPageData.IPageFeedData.IPageFeedCallback<Object, String>) args[0]);
				return null;
			case "getRowViewTypesMap":
				return Collections.singletonMap(0, new Pair<>(android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1));
			case "bindRow":
				((TextView) args[0]).setText((String) args[2]);
				return null;
			case "getRetryView":
			case "getNoItemsView":
			case "getListLoadingView":
				return new TextView(((LayoutInflater) args[0]).getContext());
			case "shouldHaveEmptyViews":
			case "isRowEnabled":
				return true;
			case "getRowType":
			case "getActiveFeedIndex":
				return 0;
			case "getFeedItemPositions":
				return mPositions;
			case "getHeaderType":
				return mHeaderType;
			case "getHeaderViewTypesMap":
				return mHeaders;
			case "bindHeaderView":
				// Counts the bind and reports it done; mBound never falls below zero, so the
				// pre-incremented value is always above zero.
				return ++mBound > 0;
			}
			return method.getReturnType() == boolean.class ? false : null;
		});
	}

	/**
	 * If method was never asked, mAsked.get returns null and the call throws, failing the test.
	 */
	private void answer(String method, List<String> items, boolean hasMore) {
		List<IPageData.IPageFeedData.IPageFeedCallback<Object, String>> asked = mAsked.get(method);
		asked.get(asked.size() - 1).getFeedItemsResult(null, items, hasMore);
		idle();
	}

	private int asked(String method) {
		return mAsked.containsKey(method) ? mAsked.get(method).size() : 0;
	}

	/**
	 * Robolectric keeps the main looper paused, so posted work runs only here.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * For example rows(5, 5) gives "row 5" through "row 9", which lets a test check where a second
	 * page lands.
	 */
	private static List<String> rows(int from, int count) {
		List<String> rows = new ArrayList<String>();
		for (int i = from; i < from + count; i++) {
			rows.add("row " + i);
		}
		return rows;
	}

	@Test
	public void emptyViewFollowsTheFeedsAnswer() {
		assertEquals(LOADING, mEmpty.getDisplayedChild());
		// A null item list counts as a failed load, so the flipper moves from loading to retry.
		answer("getFeedInitialItems", null, false);
		assertEquals(RETRY, mEmpty.getDisplayedChild());

		mController.refreshData();
		idle();
		assertEquals(LOADING, mEmpty.getDisplayedChild());
		// An empty list, unlike null, shows the no-items child.
		answer("refreshFeedItems", new ArrayList<String>(), false);
		assertEquals(NO_ITEMS, mEmpty.getDisplayedChild());
		assertEquals(View.VISIBLE, mEmpty.getVisibility());

		mController.refreshData();
		// No idle is needed between refreshData and answer, because answer idles after replying.
		answer("refreshFeedItems", rows(0, 3), false);
		assertEquals(View.GONE, mEmpty.getVisibility());
		assertEquals(3, mList.getCount());

		// a failed refresh leaves the rows it had
		mController.refreshData();
		answer("refreshFeedItems", null, false);
		assertEquals(3, mList.getCount());
		assertEquals(View.VISIBLE, mList.getVisibility());
	}

	@Test
	public void pagingStopsWhenTheFeedHasNoMore() {
		// Five rows with more to come; selecting row 4, the last one, sets off one next-page
		// request.
		answer("getFeedInitialItems", rows(0, 5), true);
		mList.setSelection(4);
		idle();
		assertEquals(1, asked("getFeedNextItems"));
		// while the page loads the footer row shows; binding again asks no second time
		assertEquals(6, mList.getCount());
		mList.setSelection(5);
		idle();
		assertEquals(1, asked("getFeedNextItems"));

		// With hasMore false the footer goes, leaving ten rows, and selecting the last of them
		// asks for nothing.
		answer("getFeedNextItems", rows(5, 5), false);
		assertEquals("row 9", mList.getItemAtPosition(9));
		mList.setSelection(9);
		idle();
		assertEquals(1, asked("getFeedNextItems"));
		assertEquals(10, mList.getCount());
	}

	@Test
	public void aFullPullRefreshesOnce() {
		answer("getFeedInitialItems", rows(0, 5), false);
		ProgressBar bar = (ProgressBar) mPane.findViewById(R.id.loadingBar1);

		// A pull of 20 shows the pane at progress 40, twice the distance; one released at 49 ends
		// without a refresh.
		mController.trackRefresh(20);
		assertEquals(View.VISIBLE, mPane.getVisibility());
		assertEquals(40, bar.getProgress());
		mController.trackRefresh(49);
		// -1 marks the release of the pull.
		mController.trackRefresh(-1);
		assertEquals(View.GONE, mPane.getVisibility());
		assertEquals(0, asked("refreshFeedItems"));

		// This pull passes 50 and then 60 before its release, yet only one refresh is asked for.
		mController.trackRefresh(10);
		mController.trackRefresh(50);
		mController.trackRefresh(60);
		mController.trackRefresh(-1);
		assertEquals(1, asked("refreshFeedItems"));
		assertEquals(View.VISIBLE, mPane.findViewById(R.id.loadingBarIndeterminate).getVisibility());
		answer("refreshFeedItems", rows(10, 2), false);
		assertEquals(View.GONE, mPane.getVisibility());
		// The refresh replaces the rows: two, not the five already shown plus two.
		assertEquals(2, mList.getCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void headersShowOnlyInAListAndRebindOnlyWhileShown() {
		// Header type 0 inflates one text row, the same layout the data rows use.
		mHeaders = Collections.singletonMap(0, new Pair<>(android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1));
		AdapterController.AdapterDataSource<String> source = (AdapterController.AdapterDataSource<String>) proxy(AdapterController.AdapterDataSource.class);
		IPageData.IPageFeedData feed = (IPageData.IPageFeedData) proxy(IPageData.IPageFeedData.class);
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// Set after the proxies are made; the proxy reads the field at each call, so both
		// controllers below see 0.
		mHeaderType = 0;
		// a grid has no header row, so its feed shows without a header
		TwoWayGridView grid = new TwoWayGridView(mActivity, null);
		new AdapterController<String>(inflater, grid, null, source, false).displayFeed(feed, 0);
		answer("getFeedInitialItems", rows(0, 2), false);
		assertEquals(2, grid.getAdapter().getCount());
		// The grid's feed loaded two items and no header was bound.
		assertEquals(0, mBound);

		// a list feed that hides its header does not rebind it when a refresh brings items
		AdapterController<String> list = new AdapterController<String>(inflater, new ListView(mActivity), null, source, false);
		list.displayFeed(feed, 0);
		// Displaying the list feed with header type 0 binds its header once.
		assertEquals(1, mBound);
		mHeaderType = -1;
		// The feed is shown again with header type -1, so it hides its header; the refresh that
		// follows leaves the bind count at one.
		list.displayFeed(feed, 0);
		list.refreshData();
		answer("refreshFeedItems", rows(0, 2), false);
		assertEquals(1, mBound);
	}

	@Test
	public void aNeighbourFeedInMultiPaneOpensItsOwnFirstRow() {
		// the active feed 0 has its third row open; feed 1, loading beside it, has none open
		mPositions = new int[] {2, -1};
		// getFeedItemPositions returns mPositions through the proxy, and getActiveFeedIndex
		// returns 0.
		BaseAdapterFragment<?> fragment = new EventsListFragment((IFragmentListController) proxy(IFragmentListController.class));
		fragment.setMultiPaneDisplay(true);
		ListView feed1 = new ListView(mActivity);
		List<Integer> clicked = new ArrayList<Integer>();
		feed1.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
		// Feed 1's position is -1, so the fragment clicks that list's row 0, the only click
		// recorded.
		fragment.openFirstIfNotSelected(1, feed1);
		assertEquals(Collections.singletonList(0), clicked);
	}
}
