package com.zalnovio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.gcm.GCMIntentService;
import com.zalnovio.app.gcm.GCMListener;
import com.zalnovio.app.gcm.NotificationDialogFragment;
import com.zalnovio.app.gcm.NotificationHandler;
import com.zalnovio.app.gcm.RichPushObj;
import com.zalnovio.app.gcm.RichPushObj.RichPushAction;
import com.zalnovio.app.gcm.SimplePushObj;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.map.MapDisplayUtils;
import com.zalnovio.app.pages.map.MapPageActivity;
import com.zalnovio.app.views.SizeChangedListenerWebView;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The program: loads the application its server describes, then shows its header, its navigation
 * (tabs, a list or grid navigation page, or a side menu) and its pages.
 */
public class ConduitFragAct extends FragmentActivity implements AppEngine.AppEngineObserver, GCMListener {

	/**
	 * Added to webview_container in onCreate, before anything else shows, and returned by
	 * getWebViewFrag.
	 */
	private Fragment mWebViewFrag;

	/**
	 * Made on the first failed load and reused; it sits in app_content only while a retry is
	 * offered.
	 */
	private View mRetryView;

	/**
	 * Set by the first showApp, so a load that finishes again adds no second header, navigation or
	 * tabs.
	 */
	private boolean mAppShown;

	/** The indexes (in AppDataOld's pages) of the pages the navigation offers: those with a controller. */
	private final List<Integer> mOfferedPages = new ArrayList<Integer>();

	/** The tabs, one per offered page, when the navigation is by tabs. */
	private final List<View> mTabs = new ArrayList<View>();

	/**
	 * The label of the page shown now; showMap titles the map screen with it.
	 */
	private String mPageLabel;

	/**
	 * Set by showMap. selectPage clears it first, to learn whether the page it opens went to the
	 * map screen.
	 */
	private boolean mMapShown;

	/** The push actions the app was opened with, carried out once it shows. */
	private ArrayList<RichPushAction> mPushActions;

	/** Shows the dialog of a push that comes while the app is in front, and carries out its buttons' actions. */
	private final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (NotificationHandler.ACTION.equals(intent.getAction())) {
				// A broadcast without the flag counts as a simple push.
				final boolean isSimplePush = intent.getBooleanExtra(NotificationHandler.IsSimplePush, true);
				// The dialog has nothing to show for a rich push without an in-app part
				final RichPushObj richPushObj = RichPushObj.richPushObjFromJsonStr(getSharedPreferences((String) null, Context.MODE_PRIVATE).getString(NotificationHandler.RichPushObjectStrKey, ""));
				if (isSimplePush || (richPushObj != null && richPushObj.getPushDataObj().getInAppObj() != null)) {
					NotificationDialogFragment.newInstance(isSimplePush).show(getSupportFragmentManager(), NotificationHandler.ACTION);
				}
			} else {
				// The other action the filter admits, KEY_NOTIFICATION_ACTIONS, carries push
				// actions to run at once.
				runPushActions(intent.<RichPushAction>getParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The app builds its pages afresh from its server, so no saved page fragment is restored:
		// the page fragments take their controller in their constructors and can't be remade alone
		super.onCreate(null);
		setContentView(R.layout.main);
		// The image loader belongs to the process and outlives this activity, so it is set up only
		// on the first start.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		mWebViewFrag = new WebViewFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.webview_container, mWebViewFrag).commit();

		// The injector is set up before the engine, as the engine's callbacks lead to showApp,
		// which injects IAppData and INavigationProvider.
		Injector.getInstance().init(this);
		final AppEngine appEngine = AppEngine.getInstance();
		appEngine.initialAppEngine(getApplicationContext(), getString(R.string.app_version), getString(R.string.servicemap_url));
		// Its callbacks may come off the UI thread, so updateFinishUploadData and appLoadingFailed
		// both post to it.
		appEngine.registerObserver(this);
		appEngine.setAppId(getString(R.string.app_id));

		// A start from a push button brings that push's actions. They are kept until the app
		// shows, because no page exists yet.
		if (NotificationHandler.RichPushButtonActionsMainKey.equals(getIntent().getAction())) {
			mPushActions = getIntent().getParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS);
		}
		// Set before registering, so the result reaches registerSuccess or registerFail.
		GCMIntentService.setGCMListener(this);
		GCMRegistrar.register(this, getString(R.string.app_id));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pushes show in the app while it is in front, in the notification tray otherwise
		NotificationHandler.getInstance().setMainActivity(this);
		final IntentFilter filter = new IntentFilter(NotificationHandler.ACTION);
		filter.addAction(NotificationHandler.KEY_NOTIFICATION_ACTIONS);
		// From API 33 the receiver can be marked not exported, so other apps can't send to it; it
		// only takes the app's own broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPushReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPushReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		// Undoes onResume step for step: each pause removes the one registration its resume made.
		NotificationHandler.getInstance().setMainActivity(null);
		unregisterReceiver(mPushReceiver);
		super.onPause();
	}

	@Override
	public void registerSuccess(String regId) {
		try {
			final JSONObject params = new JSONObject();
			params.put("registrationId", regId);
			// A failed registration is only logged; nothing retries it.
			Injector.getInstance().inject(IServices.class).executeService("PUSH_REGISTER", params, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject result) {
				}

				@Override
				public void fail(String errorMsg) {
					Utils.Log.e("ConduitFragAct", "Push registration failed: " + errorMsg);
				}
			}, null, IServices.FETCH_POLICY_NETWORK, null);
		} catch (Exception e) {
			Utils.Log.e("ConduitFragAct", "Error while trying to execute PUSH_REGISTER service", e);
		}
	}

	@Override
	public void registerFail() {
		Utils.Log.e("ConduitFragAct", "GCM registration failed");
	}

	@Override
	public void unregisterSuccess() {
	}

	@Override
	public void unregisterFail() {
	}

	@Override
	public void handleNotif(SimplePushObj notifObj) {
	}

	/**
	 * Carries out push actions: each opens a page of the app (by its id) or a URL.
	 */
	private void runPushActions(List<RichPushAction> actions) {
		// A null list does nothing.
		for (int i = 0; actions != null && i < actions.size(); i++) {
			final RichPushAction action = actions.get(i);
			if (RichPushAction.TYPE_URL.equals(action.getType())) {
				Utils.Navigation.openInternalBrowser(this, action.getValue(), true);
			} else if (RichPushAction.TYPE_PAGE.equals(action.getType())) {
				// Only offered pages can be opened by id; an id that matches none of them is
				// ignored.
				for (final int pageIndex : mOfferedPages) {
					if (getPage(pageIndex).getId().equals(action.getValue())) {
						selectPage(pageIndex);
					}
				}
			}
		}
	}

	@Override
	public void updateFinishUploadData() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showApp();
				// Cleared so the start's actions run once, even if the load finishes again.
				runPushActions(mPushActions);
				mPushActions = null;
			}
		});
	}

	@Override
	public void appLoadingFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showRetry();
			}
		});
	}

	private void showRetry() {
		final ViewGroup content = (ViewGroup) findViewById(R.id.app_content);
		// Made once. Its button takes it out and starts the engine's retry.
		if (mRetryView == null) {
			mRetryView = getLayoutInflater().inflate(R.layout.reload_list, content, false);
			mRetryView.findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					content.removeView(mRetryView);
					AppEngine.getInstance().startRetryProcess();
				}
			});
		}
		// Several of the parallel requests may fail; one retry serves them all.
		if (mRetryView.getParent() == null) {
			content.addView(mRetryView);
		}
	}

	/**
	 * Adds the header, builds the navigation and shows the first page, once per start.
	 */
	private void showApp() {
		if (mAppShown) {
			return;
		}
		mAppShown = true;
		final FragmentManager fm = getSupportFragmentManager();
		final HeaderFragment header = new HeaderFragment();
		fm.beginTransaction().add(R.id.header_container, header).commit();
		// Runs the header's transaction now, so the header is attached before the sliding menu
		// below sets its home listener.
		fm.executePendingTransactions();
		// Null means the application's background image, or none.
		displayCustomBackground(null);

		// Controllers come first, because a page is offered only when it has one.
		PagesManager.getInstance().createControllers(this);
		for (int i = 0; i < PagesManager.getInstance().getPagesCount(); i++) {
			if (PagesManager.getInstance().getController(i) != null) {
				// Kept in page order. Tab, menu and grid positions map back to page indexes
				// through this list.
				mOfferedPages.add(i);
			}
		}
		final boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		final int navType = Injector.getInstance().inject(INavigationProvider.class).getNavigationType();
		switch (navType) {
		case INavigationProvider.NAV_LIST:
		case INavigationProvider.NAV_GRID:
			// Here the navigation page is the content and no page is chosen until the user taps
			// one, hence return instead of break.
			fm.beginTransaction().replace(R.id.app_content, new NavigationFragment()).commit();
			return;
		case INavigationProvider.NAV_SLIDING_MENU:
			final ViewGroup menuContainer = (ViewGroup) findViewById(R.id.slidingmenumain);
			final AbsListView menu = (AbsListView) getLayoutInflater().inflate(R.layout.sliding_menu_list_layout, menuContainer, false);
			menu.setAdapter(new PagesAdapter(isRtl ? R.layout.sliding_menu_list_item_view_rtl : R.layout.sliding_menu_list_item_view_ltr));
			menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					menuContainer.setVisibility(View.GONE);
					selectPage(mOfferedPages.get(position));
				}
			});
			// The menu opens at the reading start: right for RTL, left otherwise.
			menuContainer.addView(menu);
			((FrameLayout.LayoutParams) menuContainer.getLayoutParams()).gravity = isRtl ? Gravity.RIGHT : Gravity.LEFT;
			LayoutApplier.getInstance().applyColors(menuContainer);
			header.setHomeClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The home button toggles the menu; picking a page or Back closes it.
					menuContainer.setVisibility(menuContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});
			break;
		default:
			// Tabs: on top for NAV_TOP_TAB, at the bottom otherwise
			final ViewGroup tabsContainer = (ViewGroup) findViewById(navType == INavigationProvider.NAV_TOP_TAB ? R.id.top_tabs_container : R.id.bottom_tabs_container);
			final ViewGroup tabs = (ViewGroup) getLayoutInflater().inflate(R.layout.page_tabs, tabsContainer, false);
			for (final int pageIndex : mOfferedPages) {
				final View tab = getLayoutInflater().inflate(R.layout.page_tab_item, tabs, false);
				((TextView) tab.findViewById(R.id.page_tab_item_text)).setText(getPage(pageIndex).getLabel());
				tab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectPage(pageIndex);
					}
				});
				// The first page sits at the reading start
				tabs.addView(tab, isRtl ? 0 : tabs.getChildCount());
				// mTabs keeps mOfferedPages' order whatever the placement, so tab i is offered
				// page i in selectPage.
				mTabs.add(tab);
			}
			tabsContainer.addView(tabs);
			tabsContainer.setVisibility(View.VISIBLE);
			LayoutApplier.getInstance().applyColors(tabsContainer);
			break;
		}
		// With no offered page nothing is selected and the content stays empty.
		if (!mOfferedPages.isEmpty()) {
			selectPage(mOfferedPages.get(0));
		}
	}

	private static BasePageData getPage(int pageIndex) {
		return AppDataOld.getInstance().getPages().get(pageIndex);
	}

	/**
	 * Shows a page through its controller. A page that opens another screen (the map) or nothing
	 * of its own (mail-us sends a mail) leaves the current page selected.
	 */
	public void selectPage(int pageIndex) {
		final FragmentManager fm = getSupportFragmentManager();
		// The detail pane shows the details of the page shown before
		final Fragment detail = fm.findFragmentById(R.id.detail_content);
		if (detail != null) {
			fm.beginTransaction().remove(detail).commit();
		}
		// Put back when the page doesn't stay shown, so the label stays that of the page still on
		// screen.
		final String previousLabel = mPageLabel;
		mPageLabel = getPage(pageIndex).getLabel();
		// Only a showMap made during this selection counts.
		mMapShown = false;
		// pageIndex must be an offered page's, so its controller is not null. A false result or
		// the map screen leaves the page environment and the tabs untouched.
		if (PagesManager.getInstance().getController(pageIndex).selectPage(this, -1) && !mMapShown) {
			Injector.getInstance().inject(IPageEnvironment.class).onPageChanged(mPageLabel);
			for (int i = 0; i < mTabs.size(); i++) {
				mTabs.get(i).setSelected(mOfferedPages.get(i) == pageIndex);
			}
		} else {
			mPageLabel = previousLabel;
		}
	}

	@Override
	public void onBackPressed() {
		final View menu = findViewById(R.id.slidingmenumain);
		// An open side menu takes Back first.
		if (menu.getVisibility() == View.VISIBLE) {
			menu.setVisibility(View.GONE);
			return;
		}
		// The page's own back levels come before the back stack
		final IPageEnvironment pageEnv = Injector.getInstance().inject(IPageEnvironment.class);
		if (pageEnv != null && pageEnv.handleBackAction()) {
			return;
		}
		super.onBackPressed();
	}

	public void hideInputBox() {
		final View inputBox = findViewById(R.id.input_box_container);
		inputBox.setVisibility(View.GONE);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
	}

	public Fragment getWebViewFrag() {
		return mWebViewFrag;
	}

	/**
	 * @param imageUrl The page's background image, or null to show the application's
	 */
	public void displayCustomBackground(String imageUrl) {
		// A blank URL counts as none.
		final String url = Utils.Strings.isBlankString(imageUrl) ? Injector.getInstance().inject(IAppData.class).getBackgroundImage() : imageUrl;
		final ImageView background = (ImageView) findViewById(R.id.custom_page_background);
		if (Utils.Strings.isBlankString(url)) {
			background.setVisibility(View.GONE);
		} else {
			background.setVisibility(View.VISIBLE);
			new AQuery(background).image(url);
		}
	}

	/**
	 * Opens the map screen with the points, titled with the page being shown.
	 * @return true, as the map screen was started
	 */
	public boolean showMap(double[] lat, double[] lon, String[] titles, String[] addresses) {
		final Intent intent = new Intent(this, MapPageActivity.class);
		intent.putExtra(MapDisplayUtils.PAGE_TITLE, mPageLabel);
		intent.putExtra(MapDisplayUtils.POINT_KEY_LAT, lat);
		intent.putExtra(MapDisplayUtils.POINT_KEY_LON, lon);
		intent.putExtra(MapDisplayUtils.POINT_TITLE_KEY, titles);
		intent.putExtra(MapDisplayUtils.POINT_ADDRESS_KEY, addresses);
		startActivity(intent);
		// Read by selectPage, which may be running this call, so the current page stays selected.
		mMapShown = true;
		return true;
	}

	/**
	 * The offered pages, as rows of the given layout (list_item_img, list_item_text).
	 */
	private class PagesAdapter extends BaseAdapter {
		private final int mItemLayout;

		PagesAdapter(int itemLayout) {
			mItemLayout = itemLayout;
		}

		@Override
		public int getCount() {
			return mOfferedPages.size();
		}

		@Override
		public Object getItem(int position) {
			return getPage(mOfferedPages.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Colours are applied only to new rows; a recycled row already has them.
				view = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
				LayoutApplier.getInstance().applyColors(view);
			}
			final BasePageData page = (BasePageData) getItem(position);
			final AQuery aq = new AQuery(view);
			aq.id(R.id.list_item_text).text(page.getLabel());
			// Cached in memory and on file. The app's "icon" drawable, found by name, shows when
			// the icon can't load.
			aq.id(R.id.list_item_img).image(page.getIcon(), true, true, 0, getResources().getIdentifier("icon", "drawable", getPackageName()));
			return view;
		}
	}

	/**
	 * The navigation page of the list and grid navigation types; pages open over it onto the back
	 * stack, and Back returns to it.
	 */
	public static class NavigationFragment extends ConduitFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Only ConduitFragAct hosts this fragment; the adapter and the offered pages belong to
			// the activity.
			final ConduitFragAct activity = (ConduitFragAct) getActivity();
			final boolean isGrid = Injector.getInstance().inject(INavigationProvider.class).getNavigationType() == INavigationProvider.NAV_GRID;
			final boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
			final AbsListView pages = (AbsListView) inflater.inflate(isGrid ? R.layout.grid_layout : R.layout.list_layout, container, false);
			pages.setAdapter(activity.new PagesAdapter(isGrid ? R.layout.grid_item_view : (isRtl ? R.layout.list_item_view_rtl : R.layout.list_item_view_ltr)));
			pages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					activity.selectPage(activity.mOfferedPages.get(position));
				}
			});
			return pages;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Runs each time the navigation page shows again, including on Back from a page.
			Injector.getInstance().inject(IPageEnvironment.class).onNavigationPageDisplaying();
		}
	}

	/**
	 * Holds the web view of the webview_container, hidden while pages show.
	 */
	public static class WebViewFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new SizeChangedListenerWebView(getActivity());
		}
	}
}
