package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base implementation of {@link IPageData.IPageFeedData} for a feed read from a service a page
 * of TAKE items at a time and kept. The first items come from what is kept when there is any, a
 * refresh asks the server again and replaces them, and the next page is asked for at the last
 * reply's next-page URL.
 */
public abstract class PageFeedDataImpl<K> implements IPageData.IPageFeedData<Void, K> {

	/**
	 * Number of items asked for per page
	 */
	protected static final int TAKE = 10;
	
	private static final String PARAMS_KEY = "params";
	
	private final String mServiceName;
	/**
	 * Every item loaded so far, first page first. Only a first-page reply with items, or drop,
	 * clears it.
	 */
	private final List<K> mFeedItems = new ArrayList<K>();
	/**
	 * Null when the last reply had no next page; this also decides hasMore.
	 */
	private String mNextUrl;
	private String mTitle;
	private String mUrl;
	/**
	 * Never null: it is an empty object unless the entry has params.params.
	 */
	private JSONObject mParams = new JSONObject();
	/**
	 * Set by drop and cleared by the next first-page reply that has items.
	 */
	private boolean mDropped;

	/**
	 * Creates a feed from its entry in the page meta
	 * @param serviceName the key of the service the feed is read from
	 * @param feedJson the entry: its "title", "params.url" and "params.params", or null for an
	 * empty feed
	 */
	protected PageFeedDataImpl(String serviceName, JSONObject feedJson) {
		// A null entry gives an empty title.
		this(serviceName, ParseUtils.getStringValueNotNull(feedJson, "title", PageDataImpl.EMPTY_STRING));
		JSONObject paramsJson = feedJson == null ? null : feedJson.optJSONObject(PARAMS_KEY);
		if (paramsJson != null) {
			mUrl = ParseUtils.getStringValueNotNull(paramsJson, "url", null);
			JSONObject params = paramsJson.optJSONObject(PARAMS_KEY);
			if (params != null) {
				mParams = params;
			}
		}
	}
	
	/**
	 * Creates a feed that names itself through {@link #putFeedParams(JSONObject)} alone
	 * @param serviceName the key of the service the feed is read from
	 * @param title the feed's title
	 */
	protected PageFeedDataImpl(String serviceName, String title) {
		mServiceName = serviceName;
		mTitle = title;
	}
	
	/**
	 * Creates one item from its entry in a reply's "items"
	 * @param itemJson the item's JSON object, never null
	 * @return the item
	 */
	protected abstract K createFeedItem(JSONObject itemJson);
	
	/**
	 * Puts the parameters that are the feed's own into a request, beside take, skip and url.
	 * <br>Puts none by default.
	 * @param params the request parameters
	 */
	protected void putFeedParams(JSONObject params) throws JSONException {
	}
	
	/**
	 * Reads what a reply's data holds beside its items, such as the feed's header; called for
	 * every reply with data, with items or not.
	 * <br>Reads nothing by default.
	 * @param data the reply's data
	 */
	protected void onFeedReply(JSONObject data) {
	}
	
	/**
	 * Get the nested params of the feed's entry ("params.params")
	 * @return the params, an empty object when the entry has none
	 */
	protected JSONObject getFeedParams() {
		return mParams;
	}
	
	@Override
	public void getFeedInitialItems(IPageFeedCallback<Void, K> callback) {
		// Cached items are returned without a network call; hasMore then depends on the next-page
		// URL from the last fetch.
		if (mFeedItems.size() > 0) {
			// This passes the whole cached list, while a fetch passes only the items of its own
			// reply.
			callback.getFeedItemsResult(null, mFeedItems, mNextUrl != null);
		} else {
			// After a drop the server is asked again, not the services' cache of replies
			fetch(callback, 0, mDropped, false);
		}
	}

	@Override
	public void refreshFeedItems(IPageFeedCallback<Void, K> callback) {
		// Always asks the server. The cache is replaced only when a reply with items arrives, so a
		// failed refresh keeps the old items.
		fetch(callback, 0, true, false);
	}

	@Override
	public void getFeedNextItems(IPageFeedCallback<Void, K> callback) {
		// Skip counts what is cached. With 20 items loaded, the request asks for take 10 and skip
		// 20, at the next-page URL if there is one, otherwise at the service's own URL.
		fetch(callback, mFeedItems.size(), true, true);
	}
	
	@Override
	public int getFeedItemsCount() {
		return mFeedItems.size();
	}

	@Override
	public K getFeedItem(int index) {
		return mFeedItems.get(index);
	}

	@Override
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Forgets the loaded items, so the next first load asks the server.
	 */
	public void drop() {
		mFeedItems.clear();
		mNextUrl = null;
		mDropped = true;
	}

	/**
	 * Asks for the take items after the first skip; a first page replaces the cache, a next page
	 * (asked at the next-page URL) is appended to it. A failed fetch keeps the cache and calls
	 * back with null.
	 */
	private void fetch(final IPageFeedCallback<Void, K> callback, int skip, boolean forceNetwork, final boolean next) {
		// a failure here is only logged and the service is still called
		JSONObject executionParams = new JSONObject();
		try {
			// Feed params go in first, so any take, skip or url key a subclass puts is
			// overwritten.
			putFeedParams(executionParams);
			executionParams.put("take", TAKE);
			executionParams.put("skip", skip);
			// A null value leaves the parameter out.
			executionParams.put("url", mUrl);
		} catch (JSONException e) {
			Utils.Log.e(getClass().getName(), "Error: service execution params Json");
		}
		
		request(mServiceName, executionParams, forceNetwork, next ? mNextUrl : null, new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				JSONObject data = result.optJSONObject("data");
				// A reply without data, or without items, changes no cached item and calls back
				// with null items. Paging found in data is still read.
				List<K> feedItemsList = data == null ? null : parseFeedsResult(data);
				if (feedItemsList != null) {
					if (!next) {
						mFeedItems.clear();
						mDropped = false;
					}
					mFeedItems.addAll(feedItemsList);
				}
				// hasMore reflects the paging just read. For a next page, only that page's items
				// are passed.
				callback.getFeedItemsResult(null, feedItemsList, mNextUrl != null);
			}

			@Override
			public void fail(String errorMsg) {
				// A failure leaves both the cache and the next-page URL as they were.
				callback.getFeedItemsResult(null, null, false);
			}
		});
	}
	
	/**
	 * Sets mNextUrl from the reply's "paging" (none ends the paging) and reads its other fields
	 * through {@link #onFeedReply(JSONObject)}; returns null when "items" is missing. Entries that
	 * are not objects are left out.
	 */
	private List<K> parseFeedsResult(JSONObject resultJson) {
		// Read before the items, so a reply without items still updates or ends the paging.
		mNextUrl = ParseUtils.getStringValueNotNull(resultJson.optJSONObject("paging"), "next", null);
		onFeedReply(resultJson);
		
		List<K> feedItemsList = null;
		JSONArray itemsJsonArray = resultJson.optJSONArray("items");
		if (itemsJsonArray != null) {
			feedItemsList = new ArrayList<K>();
			for (int i = 0; i < itemsJsonArray.length(); ++i) {
				JSONObject itemJson = itemsJsonArray.optJSONObject(i);
				// Non-object entries are skipped, so createFeedItem never gets null.
				if (itemJson != null) {
					feedItemsList.add(createFeedItem(itemJson));
				}
			}
		}
		return feedItemsList;
	}
	
	/**
	 * Executes a service call; a call that can't be made fails like one the server refused.
	 * @param serviceName the key of the service
	 * @param params the request parameters
	 * @param forceNetwork true to ask the server, false to allow a cached reply
	 * @param overrideUrl the URL to ask instead of the service's, or null
	 * @param callBack receives the reply
	 */
	public static void request(String serviceName, JSONObject params, boolean forceNetwork, String overrideUrl, CallBack<JSONObject> callBack) {
		try {
			// Any exception here, including one from the injector, becomes a fail call with its
			// message, which may be null.
			Injector.getInstance().inject(IServices.class).executeService(serviceName, params, callBack, null,
					forceNetwork ? IServices.FETCH_POLICY_NETWORK : IServices.FETCH_POLICY_CACHE, overrideUrl);
		} catch (Exception e) {
			// internal error, indicates we can not fetch data for this feed at the moment
			callBack.fail(e.getMessage());
		}
	}
}
