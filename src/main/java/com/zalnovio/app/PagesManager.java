package com.zalnovio.app;

import android.content.Context;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BasePageController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one controller per page of the loaded application, in the order of AppDataOld's pages, and
 * makes the page requests that are not a page's own: usage reports and the old model's tab data.
 */
public class PagesManager {

	private static final String USAGE_REPORT_KEY = "USAGE_REPORT";
	/**
	 * The first request fetches items 0 to 9 (skip 0, take 10).
	 */
	private static final int INITIAL_ITEMS_COUNT = 10;

	private static final PagesManager sInstance = new PagesManager();

	private final List<BasePageController> mControllers = new ArrayList<BasePageController>();

	public static PagesManager getInstance() {
		return sInstance;
	}

	/**
	 * Makes the controllers of the loaded application's pages, replacing those of an earlier load.
	 * A page of a type without a controller gets null. A page with new-model data gets it before
	 * any of its fragments is made.
	 */
	public synchronized void createControllers(Context context) {
		mControllers.clear();
		final IAppData appData = Injector.getInstance().inject(IAppData.class);
		for (BasePageData pageData : AppDataOld.getInstance().getPages()) {
			final BasePageController controller = PagesRegistery.getInstance().createController(pageData, context);
			if (controller != null) {
				// The pages come from AppDataOld and the new-model data from IAppData, matched by
				// page id.
				controller.setNewDataPage(appData.getPageData(pageData.getId()));
			}
			// Null is kept so that controller indexes stay equal to page indexes.
			mControllers.add(controller);
		}
	}

	public synchronized int getPagesCount() {
		return mControllers.size();
	}

	/**
	 * @return The controller of the page at pageIndex, or null when its type has none
	 */
	public synchronized BasePageController getController(int pageIndex) {
		// pageIndex must be below getPagesCount.
		return mControllers.get(pageIndex);
	}

	/**
	 * Tells the server that the page was opened.
	 */
	public void reportUsage(String pageId, String pageLabel) {
		// Failures, including a call that throws, are only logged.
		try {
			final JSONObject params = new JSONObject();
			params.put("pageId", pageId);
			params.put("pageLabel", pageLabel);
			Injector.getInstance().inject(IServices.class).executeService(USAGE_REPORT_KEY, params, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject result) {
				}

				@Override
				public void fail(String errorMsg) {
					Utils.Log.e(PagesManager.class.getName(), "Usage report failed: " + errorMsg);
				}
			}, null, IServices.FETCH_POLICY_NETWORK, null);
		} catch (Exception e) {
			Utils.Log.e(PagesManager.class.getName(), "Usage report failed", e);
		}
	}

	/**
	 * Fetches the first items of an old-model page's tab into the tab's ItemData, from the page
	 * type's CMS service (e.g. CMS_BLOG_GET) with the tab's feed parameters.
	 */
	public void requestPageInitialData(int tabIndex, String pageId, final ItemData into) {
		BasePageData page = null;
		for (BasePageData pageData : AppDataOld.getInstance().getPages()) {
			// The first page with that id is used.
			if (pageData.getId().equals(pageId)) {
				page = pageData;
				break;
			}
		}
		// An unknown id requests nothing and leaves into as it was.
		if (page == null) {
			return;
		}
		// For example, type "blog" gives CMS_BLOG_GET. Locale.US keeps the upper-casing the same
		// in every device language.
		final String serviceKey = "CMS_" + page.getType().toUpperCase(Locale.US) + "_GET";
		try {
			final JSONObject feedParams = page.getPageTabParams(tabIndex);
			final JSONObject params = new JSONObject();
			// Without feed parameters, only skip and take are sent.
			if (feedParams != null) {
				params.put("url", feedParams.optString("url"));
				// The params object is sent as JSON text; a missing one becomes "null".
				params.put("params", String.valueOf(feedParams.optJSONObject("params")));
			}
			params.put("skip", 0);
			params.put("take", INITIAL_ITEMS_COUNT);
			Injector.getInstance().inject(IServices.class).executeService(serviceKey, params, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject result) {
					final JSONObject data = (result != null) ? result.optJSONObject("data") : null;
					final JSONArray items = (data != null) ? data.optJSONArray("items") : null;
					final List<Object> list = new ArrayList<Object>();
					// A reply without data or items sets an empty list, not null.
					for (int i = 0; items != null && i < items.length(); i++) {
						list.add(items.opt(i));
					}
					into.setItems(list);
				}

				@Override
				public void fail(String errorMsg) {
					// into is left unchanged on failure.
					Utils.Log.e(PagesManager.class.getName(), "Failed to execute service " + serviceKey);
				}
			}, null, IServices.FETCH_POLICY_NETWORK, null);
		} catch (Exception e) {
			Utils.Log.e(PagesManager.class.getName(), "Error while trying to execute " + serviceKey, e);
		}
	}
}
