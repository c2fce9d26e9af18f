package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one events feed per entry of the "items" array under "meta".
 */
public class EventsPageDataImpl extends PageDataImpl<IEventsPageData.IEventsFeedData> implements IEventsPageData {

	private static final String ITEMS_ARR_KEY = "items";

	private int mLayout;
	private List<IEventsFeedData> mFeedsList = new ArrayList<IEventsFeedData>();

	public EventsPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);

		JSONObject metaJson = pageDataJson.optJSONObject(META_KEY);
		if (metaJson != null) {
			mLayout = metaJson.optInt(PAGE_LAYOUT_KEY, DEFAULT_LAYOUT);
			JSONArray itemsJsonArr = metaJson.optJSONArray(ITEMS_ARR_KEY);
			if (itemsJsonArr != null) {
				for (int i = 0; i < itemsJsonArr.length(); ++i) {
					// A non-object entry still gets an empty feed, so feed positions match the JSON
					// array indexes.
					mFeedsList.add(new EventsFeedDataImpl(itemsJsonArr.optJSONObject(i)));
				}
			}
		}
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IEventsFeedData> getFeeds() {
		return mFeedsList;
	}

	private static class EventsVenueImpl implements IEventsVenue {

		private String mName;
		private String mAddress;
		private double mLatitude;
		private double mLongitude;
		private boolean mHasLocation;

		public EventsVenueImpl(JSONObject venueJson) {
			mName = getStringValueNotNull(venueJson, "name", EMPTY_STRING);
			mAddress = getStringValueNotNull(venueJson, "address", EMPTY_STRING);
			mLatitude = venueJson.optDouble("latitude");
			mLongitude = venueJson.optDouble("longitude");
			// Both coordinates must be numbers; a missing or non-numeric one reads as NaN.
			mHasLocation = !Double.isNaN(mLatitude) && !Double.isNaN(mLongitude);
		}

		@Override
		public boolean hasGPSMapLocation() {
			return mHasLocation;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getAddress() {
			return mAddress;
		}

		@Override
		public double getLatitude() {
			return mLatitude;
		}

		@Override
		public double getLongitude() {
			return mLongitude;
		}
	}

	private static class EventsFeedItemDataImpl implements IEventsFeedItemData {

		private long mTime;
		private String mTitle;
		private String mDescription;
		private String mImageUrl;
		private String mTicketUrl;
		private IEventsVenue mVenue;
		private SocialInfo mShareInfo;

		public EventsFeedItemDataImpl(JSONObject eventJson) {
			// The service sends the start in seconds, like the other feeds' times.
			mTime = eventJson.optLong("time", 0) * 1000;
			mTitle = getStringValueNotNull(eventJson, "title", EMPTY_STRING);
			mDescription = getStringValueNotNull(eventJson, "description", EMPTY_STRING);
			mImageUrl = getStringValueNotNull(eventJson, "imageUrl", EMPTY_STRING);
			mTicketUrl = getStringValueNotNull(eventJson, "ticketUrl", EMPTY_STRING);
			JSONObject venueJson = eventJson.optJSONObject("venue");
			if (venueJson != null) {
				mVenue = new EventsVenueImpl(venueJson);
			}
			mShareInfo = SocialInfo.build(eventJson.optJSONObject("socialInfo"));
		}

		@Override
		public long getTime() {
			return mTime;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public String getTicketUrl() {
			return mTicketUrl;
		}

		@Override
		public IEventsVenue getVenue() {
			return mVenue;
		}

		@Override
		public SocialInfo getShareInfo() {
			return mShareInfo;
		}
	}

	/**
	 * One events feed; items are cached in mFeedItems and fetched from the events service in pages
	 * of TAKE.
	 */
	public static class EventsFeedDataImpl implements IEventsFeedData {

		private static final String EVENTS_SERVICE_NAME = "CMS_EVENTS_GET";
		private static final int TAKE = 10;

		private List<IEventsFeedItemData> mFeedItems = new ArrayList<IEventsFeedItemData>();
		private String mNextUrl;
		private String mTitle = EMPTY_STRING;
		private String mUrl;

		/**
		 * @param feedJson The feed's entry in the page meta, or null for an empty feed
		 */
		public EventsFeedDataImpl(JSONObject feedJson) {
			if (feedJson != null) {
				mTitle = getStringValueNotNull(feedJson, "title", EMPTY_STRING);
				JSONObject paramsJson = feedJson.optJSONObject("params");
				if (paramsJson != null) {
					mUrl = paramsJson.optString("url");
				}
			}
		}

		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, IEventsFeedItemData> callback) {
			// Cached items are returned without a network call.
			if (mFeedItems.size() > 0) {
				callback.getFeedItemsResult(null, mFeedItems, !Utils.Strings.isBlankString(mNextUrl));
			} else {
				fetch(callback, false, false);
			}
		}

		@Override
		public void refreshFeedItems(IPageFeedCallback<Void, IEventsFeedItemData> callback) {
			fetch(callback, true, false);
		}

		@Override
		public void getFeedNextItems(IPageFeedCallback<Void, IEventsFeedItemData> callback) {
			fetch(callback, true, true);
		}

		/**
		 * Asks for the first page (replacing the cache) or, with next, the page after the cached
		 * items (appended to it). A failure leaves the cache as it was and calls back with null.
		 */
		private void fetch(final IPageFeedCallback<Void, IEventsFeedItemData> callback, boolean forceNetwork, final boolean next) {
			JSONObject executionParams = new JSONObject();
			try {
				executionParams.put("take", TAKE);
				executionParams.put("skip", next ? mFeedItems.size() : 0);
				executionParams.put("url", mUrl);
			} catch (JSONException e) {
				Utils.Log.e(getClass().getName(), "Error: service execution params Json");
			}

			try {
				Injector.getInstance().inject(IServices.class).executeService(EVENTS_SERVICE_NAME, executionParams,
						new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {
						List<IEventsFeedItemData> feedItemsList = parseFeedsResult(result.optJSONObject("data"));
						if (feedItemsList != null) {
							if (!next) {
								mFeedItems.clear();
							}
							mFeedItems.addAll(feedItemsList);
						}
						callback.getFeedItemsResult(null, feedItemsList, !Utils.Strings.isBlankString(mNextUrl));
					}

					@Override
					public void fail(String errorMsg) {
						callback.getFeedItemsResult(null, null, false);
					}

				},
				null,
				forceNetwork ? 2 : 1,
				next ? mNextUrl : null);

			} catch (Exception e) {
				// internal error, indicates we can not fetch data for this feed at the moment
				callback.getFeedItemsResult(null, null, false);
			}
		}

		/**
		 * @return The events of a reply, or null when it has no "items"; mNextUrl is set from its
		 * "paging" and reset without one, which ends the paging
		 */
		private List<IEventsFeedItemData> parseFeedsResult(JSONObject resultJson) {
			if (resultJson == null) {
				return null;
			}
			JSONObject pagingObj = resultJson.optJSONObject("paging");
			mNextUrl = pagingObj == null ? null : pagingObj.optString("next");

			List<IEventsFeedItemData> feedItemsList = null;
			JSONArray itemsJsonArray = resultJson.optJSONArray(ITEMS_ARR_KEY);
			if (itemsJsonArray != null) {
				feedItemsList = new ArrayList<IEventsFeedItemData>();
				for (int i = 0; i < itemsJsonArray.length(); ++i) {
					JSONObject eventJson = itemsJsonArray.optJSONObject(i);
					if (eventJson != null) {
						feedItemsList.add(new EventsFeedItemDataImpl(eventJson));
					}
				}
			}
			return feedItemsList;
		}

		@Override
		public int getFeedItemsCount() {
			return mFeedItems.size();
		}

		@Override
		public IEventsFeedItemData getFeedItem(int index) {
			return mFeedItems.get(index);
		}

		@Override
		public String getTitle() {
			return mTitle;
		}
	}
}
