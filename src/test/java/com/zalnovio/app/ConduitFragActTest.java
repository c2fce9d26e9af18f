/*
 * Drives the main activity end to end against the served data. Each test edits app.json or removes
 * a file, starts the app, then works the navigation: bottom tabs, top tabs, the RTL list, the grid
 * and the large-screen sliding menu, plus header actions and back handling. The helpers read the
 * live UI and the page registry, so expected labels follow the data rather than being hard-coded.
 * useFragmentPage has to run after the app has started, because it swaps a controller inside
 * PagesManager's current list.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.map.MapDisplayUtils;
import com.zalnovio.app.pages.map.MapPageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start as a user meets it: ConduitFragAct against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConduitFragActTest extends AppTestSupport {

	/**
	 * The header environment the injector hands out; the tests add actions and back handlers to
	 * it.
	 */
	private static IPageEnvironment header() {
		return Injector.getInstance().inject(IPageEnvironment.class);
	}

	/** The labels of the pages whose type has a controller: those the navigation offers. */
	private List<String> offeredLabels() {
		final List<String> labels = new ArrayList<String>();
		for (BasePageData page : AppDataOld.getInstance().getPages()) {
			// A null controller means the page's type is not handled, and the navigation leaves
			// that page out.
			if (PagesRegistery.getInstance().createController(page, mActivity) != null) {
				labels.add(page.getLabel());
			}
		}
		return labels;
	}

	/** The texts of the views with the given id, in the order of container's children. */
	private static List<String> texts(ViewGroup container, int id) {
		// Each child must hold a TextView with the id; the result's order matches the children's
		// order, so it can be compared with offeredLabels.
		final List<String> texts = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			texts.add(((TextView) container.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private View view(int id) {
		return mActivity.findViewById(id);
	}

	private View tab(String label) {
		// The bottom tab bar is the container's first child.
		final ViewGroup tabs = (ViewGroup) ((ViewGroup) view(R.id.bottom_tabs_container)).getChildAt(0);
		return tabs.getChildAt(texts(tabs, R.id.page_tab_item_text).indexOf(label));
	}

	/**
	 * Makes the map page a page that shows a fragment of its own.
	 */
	private static BasePageController useFragmentPage() {
		// Reads the sixth page from the loaded data, so it must run after startApp. The tests then
		// open that page by its label, Find us.
		final BasePageData map = AppDataOld.getInstance().getPages().get(5);
		final BasePageController controller = new BasePageController(map, null) {
			@Override
			public Fragment getPageFragment() {
				return new Fragment();
			}
		};
		// Swaps the controller at index 5 in the manager's own list. Opening that page afterwards
		// then shows a plain Fragment in the activity instead of starting another screen.
		ReflectionHelpers.<List<BasePageController>>getField(PagesManager.getInstance(), "mControllers").set(5, controller);
		return controller;
	}

	private int backStack() {
		// Counts fragment back-stack entries, the measure the tests use for whether navigation
		// pushed a page.
		return mActivity.getSupportFragmentManager().getBackStackEntryCount();
	}

	@Test
	public void opensWithTextHeaderAndBottomTabsAndMailUsSendsMail() throws Exception {
		startApp(null);
		final TextView headerText = (TextView) view(R.id.header_text);
		assertTrue(headerText.isShown());
		assertEquals("Zalnovio Demo", headerText.getText().toString());
		// With bottom tabs in use, the top tab bar is hidden.
		assertEquals(View.GONE, view(R.id.top_tabs_container).getVisibility());
		assertEquals(offeredLabels(), texts((ViewGroup) ((ViewGroup) view(R.id.bottom_tabs_container)).getChildAt(0), R.id.page_tab_item_text));
		// The data has a Report page, but it has no controller, so it must not be offered.
		assertFalse(offeredLabels().contains("Report"));

		// Drains the activities started during launch, so the next call returns the one started by
		// the tap.
		while (shadowOf(mActivity).getNextStartedActivity() != null) {
		}
		tab("Contact").performClick();
		final Intent mail = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail intent carries the page's address as a one-element array.
		assertArrayEquals(new String[] {"contact@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Sending a mail shows no page of its own
		assertFalse(tab("Contact").isSelected());
	}

	@Test
	public void mapPageOpensTheMapScreenWithItsPointsAndPagesReportUsageAndLoadTabs() throws Exception {
		startApp(null);
		while (shadowOf(mActivity).getNextStartedActivity() != null) {
		}
		// Counts the reports made so far; after the tap, the first new report sits at index
		// reports.
		final int reports = mServer.requests("USAGE_REPORT").size();
		tab("Find us").performClick();
		final Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(MapPageActivity.class.getName(), intent.getComponent().getClassName());
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The report is sent asynchronously, so the test polls until the count grows.
				return mServer.requests("USAGE_REPORT").size() > reports;
			}
		});
		final Map<String, String> report = mServer.requests("USAGE_REPORT").get(reports);
		assertEquals("p-map", report.get("pageId"));
		assertEquals("Find us", report.get("pageLabel"));

		final MapPageActivity map = Robolectric.buildActivity(MapPageActivity.class, intent).setup().get();
		final ViewGroup markers = (ViewGroup) map.findViewById(R.id.mapview);
		// The test expects two children; the second holds the title and address of the data's
		// single location.
		assertEquals(2, markers.getChildCount());
		assertEquals("Zalnovio Studio", ((TextView) markers.getChildAt(1).findViewById(R.id.map_marker_title)).getText().toString());
		assertEquals("22 Mill Lane, Springfield", ((TextView) markers.getChildAt(1).findViewById(R.id.map_marker_text)).getText().toString());
		assertEquals("Zalnovio Demo", ((TextView) map.findViewById(R.id.header_text)).getText().toString());
		map.findViewById(R.id.back_area).performClick();
		// The map's back area finishes the map activity because no other back handling is set
		// there.
		assertTrue(map.isFinishing());

		// An old-model tab's first items come from its page type's service
		final ItemData tab = new ItemData();
		// Asks for page 0's first items by page id; the items land in tab from another thread,
		// hence the polling below.
		PagesManager.getInstance().requestPageInitialData(0, "p-blog", tab);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return tab.getSize() > 0;
			}
		});
		// The first blog request starts from the beginning of the list.
		assertEquals("0", mServer.requests("CMS_BLOG_GET").get(0).get("skip"));
		// The blog page, given new-model data and shown at start, asked for its tab's first items
		final ItemData blogTab = ((BaseCmsPageController) ReflectionHelpers.<List<BasePageController>>getField(PagesManager.getInstance(), "mControllers").get(0)).getTabData(0);
		AppTestSupport.waitFor(() -> blogTab.getSize() > 0);
	}

	@Test
	public void textImageHeaderShowsItsTextOnBothScreensAndTheMapBackAreaGoesBack() throws Exception {
		// Changes only the header type in app.json; everything else stays as in the data.
		startApp(app -> app.getJSONObject("meta").getJSONObject("header").put("type", 2));
		assertTrue(view(R.id.header_text).isShown());
		assertEquals("Zalnovio Demo", ((TextView) view(R.id.header_text)).getText().toString());
		while (shadowOf(mActivity).getNextStartedActivity() != null) {
		}
		tab("Find us").performClick();
		final MapPageActivity map = Robolectric.buildActivity(MapPageActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
		assertEquals("Zalnovio Demo", ((TextView) map.findViewById(R.id.header_text)).getText().toString());

		// Without a back listener the back area goes back as the back key does
		final FragmentActivity bare = Robolectric.setupActivity(FragmentActivity.class);
		// A null listener is the case being checked: the back area must still close the activity.
		MapDisplayUtils.setHeader((ViewGroup) bare.findViewById(android.R.id.content), null);
		bare.findViewById(R.id.back_area).performClick();
		assertTrue(bare.isFinishing());
	}

	@Test
	public void failedLoadShowsRetryAndRetryLoads() throws Exception {
		// Moves translations.json aside to a .off name, so the first load fails and the retry view
		// appears.
		startServer(null, "translations.json");
		mActivity = Robolectric.buildActivity(ConduitFragAct.class).setup().get();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mActivity.findViewById(R.id.reload_btn) != null;
			}
		});
		// Puts the file back before retrying, so the second load can succeed.
		restore("translations.json");
		view(R.id.reload_btn).performClick();
		// The retry view is removed as soon as it is clicked, before the load finishes.
		assertEquals(null, view(R.id.reload_btn));
		waitAndSettle(() -> ((ViewGroup) view(R.id.header_container)).getChildCount() > 0);
		assertEquals("Zalnovio Demo", ((TextView) view(R.id.header_text)).getText().toString());
	}

	@Test
	public void startingAgainInTheSameProcessShowsTheAppWithoutRetry() throws Exception {
		startApp(null);
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
		ShadowLog.clear();
		// AppEngine is reset only before each test, so this second launch reuses the data already
		// loaded in the process. The checks below expect no retry view and no log line naming
		// AMS_APP_GET, meaning the app data is not fetched again.
		launchApp(null);
		assertNull(ReflectionHelpers.getField(mActivity, "mRetryView"));
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("AMS_APP_GET"));
		}
	}

	@Test
	public void imageHeaderWithPageTitlesAndTopTabs() throws Exception {
		startApp(app -> {
			app.getJSONObject("layout").put("layoutType", 1);
			// Points the header at an image served by the local server; the test then polls until
			// the image has loaded.
			app.getJSONObject("meta").put("header", new JSONObject("{type: 1, content: 'http://localhost:8642/img/app.png', display: 1}"));
		});
		assertEquals(View.GONE, view(R.id.bottom_tabs_container).getVisibility());
		// The first page opened at start already shows its title in place of the image
		assertFalse(view(R.id.header_text).isShown());
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) mActivity.findViewById(R.id.header_img)).getDrawable() != null;
			}
		});

		useFragmentPage();
		// The top tab bar is the first child of its container, as the bottom one is.
		final ViewGroup tabs = (ViewGroup) ((ViewGroup) view(R.id.top_tabs_container)).getChildAt(0);
		tabs.getChildAt(texts(tabs, R.id.page_tab_item_text).indexOf("Find us")).performClick();
		// Runs the fragment transaction started by the tap before checking selection and title.
		settle();
		assertTrue(tabs.getChildAt(texts(tabs, R.id.page_tab_item_text).indexOf("Find us")).isSelected());
		assertEquals("Find us", ((TextView) view(R.id.title)).getText().toString());
		assertTrue(view(R.id.title).isShown());
		// Tabs switch pages without a back stack
		assertEquals(0, backStack());
	}

	@Test
	public void rtlListNavigationOpensPagesOntoTheBackStackAndBackAsksThePageFirst() throws Exception {
		startApp(app -> {
			// Switches to list navigation and right-to-left layout together.
			app.getJSONObject("layout").put("layoutType", 2);
			app.getJSONObject("meta").put("isRtl", true);
		});
		final AbsListView list = (AbsListView) view(R.id.list_content);
		assertEquals(offeredLabels(), texts(list, R.id.list_item_text));
		// RTL rows and header (header_action_rtl puts the actions first, the back area last)
		assertTrue(((ViewGroup) list.getChildAt(0)).getChildAt(0) instanceof TextView);
		final ViewGroup headerRow = (ViewGroup) view(R.id.actions_container).getParent();
		assertEquals(R.id.actions_container, headerRow.getChildAt(0).getId());
		assertEquals(R.id.back_area, headerRow.getChildAt(headerRow.getChildCount() - 1).getId());

		useFragmentPage();
		// Clicks by position with no row view; positions follow offeredLabels, as the check above
		// showed.
		list.performItemClick(null, offeredLabels().indexOf("Find us"), 0);
		settle();
		assertEquals(1, backStack());
		assertEquals(View.VISIBLE, view(R.id.back_icon).getVisibility());

		// Arrays let the anonymous handler below count calls and let the test change its answer
		// between presses.
		final int[] asked = new int[1];
		final boolean[] handles = {true};
		header().setBackHandler(new IPageEnvironment.BackListener() {
			@Override
			public boolean handleBackPressed() {
				asked[0]++;
				return handles[0];
			}

			@Override
			public boolean hasBackAction() {
				return handles[0];
			}
		});
		mActivity.onBackPressed();
		settle();
		// A handler that returns true consumes the back press, so the page stays on the back
		// stack.
		assertEquals(1, asked[0]);
		assertEquals(1, backStack());
		handles[0] = false;
		mActivity.onBackPressed();
		settle();
		assertEquals(2, asked[0]);
		// Once the handler declines, back pops the page and the list shows again, and the activity
		// keeps running.
		assertEquals(0, backStack());
		assertNotNull(view(R.id.list_content));
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void gridNavigationBackAreaReturnsToTheNavigationPage() throws Exception {
		startApp(app -> {
			app.getJSONObject("layout").put("layoutType", 3);
		});
		final AbsListView grid = (AbsListView) view(R.id.grid_view);
		assertEquals(offeredLabels(), texts(grid, R.id.list_item_text));
		useFragmentPage();
		grid.performItemClick(null, offeredLabels().indexOf("Find us"), 0);
		settle();
		assertEquals(1, backStack());
		// In grid navigation the header's back area pops the page, as the back key does.
		view(R.id.back_area).performClick();
		settle();
		assertEquals(0, backStack());
		assertNotNull(view(R.id.grid_view));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreensHaveTwoPanesAndTheSlidingMenuOpensFromTheHeader() throws Exception {
		// The app asks for bottom tabs; large screens always get the sliding menu
		startApp(null);
		assertEquals(View.GONE, view(R.id.bottom_tabs_container).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.detail_content).getVisibility());
		final View menu = view(R.id.slidingmenumain);
		assertFalse(menu.isShown());
		// On large screens the header's back area opens the sliding menu.
		view(R.id.back_area).performClick();
		assertTrue(menu.isShown());
		final AbsListView items = (AbsListView) view(R.id.list_content);
		settle();
		assertEquals(offeredLabels(), texts(items, R.id.list_item_text));
		// Back closes an open menu before doing anything else, so the activity stays open.
		mActivity.onBackPressed();
		assertFalse(menu.isShown());
		assertFalse(mActivity.isFinishing());

		useFragmentPage();
		view(R.id.back_area).performClick();
		// The menu is reopened first, then a page is chosen from it. The page replaces the
		// app_content pane without a back-stack entry, and the menu closes.
		items.performItemClick(null, offeredLabels().indexOf("Find us"), 0);
		settle();
		assertFalse(menu.isShown());
		assertNotNull(mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content));
		assertEquals(0, backStack());
	}

	@Test
	public void actionsSortIconsFirstByPriorityAndTheRestOverflow() throws Exception {
		startApp(null);
		final List<Integer> pressed = new ArrayList<Integer>();
		final IPageEnvironment.Action.ActionResponder responder = new IPageEnvironment.Action.ActionResponder() {
			@Override
			public void onActionPressed(IPageEnvironment.Action action) {
				pressed.add(action.getId());
			}
		};
		// id, priority, with an icon
		final int[][] actions = {{11, 5, 1}, {12, 3, 0}, {13, 4, 1}, {14, 1, 1}, {15, 0, 1}, {11, 5, 1}};
		for (int[] a : actions) {
			header().addAction(new IPageEnvironment.Action.Builder().setActionId(a[0]).setActionPriority(a[1])
					.setActionIcon(a[2] == 1 ? R.drawable.ic_action_back_ltr : 0).setActionTitle("A" + a[0]).setActionResponder(responder).build());
		}
		// Phone portrait: two icons inline, then the overflow button
		final ViewGroup bar = (ViewGroup) view(R.id.actions_container);
		// Icon actions come first, highest priority first: 11 (5), 13 (4), 14 (1), 15 (0), then
		// 12, which has no icon. The first two are shown inline, and the rest go behind the
		// overflow button as the third child.
		assertEquals(3, bar.getChildCount());
		bar.getChildAt(0).performClick();
		bar.getChildAt(1).performClick();
		assertEquals(R.drawable.ic_action_overflow, shadowOf(((ImageView) bar.getChildAt(2)).getDrawable()).getCreatedFromResId());
		bar.getChildAt(2).performClick();
		final AbsListView popup = (AbsListView) shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < popup.getAdapter().getCount(); i++) {
			popup.performItemClick(popup.getAdapter().getView(i, null, popup), i, 0);
		}
		// The inline clicks give 11 and 13, and the popup's rows give 14, 15 and 12 in overflow
		// order.
		assertEquals(java.util.Arrays.asList(11, 13, 14, 15, 12), pressed);

		header().removeAction(11);
		// With 11 gone, 13 and 14 move inline and the overflow button remains, so there are still
		// three children.
		assertEquals(3, bar.getChildCount());
		header().emptyActions();
		// Emptying the actions removes the overflow button as well.
		assertEquals(0, bar.getChildCount());
	}
}
