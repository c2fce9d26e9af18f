package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import org.json.JSONObject;

/**
 * Builds one events feed per entry of the "items" array under "meta".
 */
public class EventsPageDataImpl extends FeedsPageDataImpl<IEventsPageData.IEventsFeedData> implements IEventsPageData {

	public EventsPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	@Override
	protected IEventsFeedData createFeedData(JSONObject feedJson) {
		return new EventsFeedDataImpl(feedJson);
	}

	/**
	 * A venue whose name and address read as empty when missing; its coordinates are NaN when
	 * absent.
	 */
	private static class EventsVenueImpl implements IEventsVenue {

		private String mName;
		private String mAddress;
		private double mLatitude;
		private double mLongitude;
		private boolean mHasLocation;

		public EventsVenueImpl(JSONObject venueJson) {
			// Missing text fields read as empty, matching the blank checks in the detail view.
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

		/**
		 * A missing "time" gives 0, the epoch itself. For example, 1500000000 seconds becomes
		 * 1500000000000 ms.
		 */
		public EventsFeedItemDataImpl(JSONObject eventJson) {
			// The service sends the start in seconds, like the other feeds' times.
			mTime = eventJson.optLong("time", 0) * 1000;
			mTitle = getStringValueNotNull(eventJson, "title", EMPTY_STRING);
			mDescription = getStringValueNotNull(eventJson, "description", EMPTY_STRING);
			mImageUrl = getStringValueNotNull(eventJson, "imageUrl", EMPTY_STRING);
			mTicketUrl = getStringValueNotNull(eventJson, "ticketUrl", EMPTY_STRING);
			JSONObject venueJson = eventJson.optJSONObject("venue");
			// Without a "venue" object the venue stays null, and the detail view adds no venue
			// row.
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
	 * One events feed; items are cached and fetched from the events service a page at a time.
	 */
	public static class EventsFeedDataImpl extends PageFeedDataImpl<IEventsFeedItemData> implements IEventsFeedData {

		/**
		 * @param feedJson The feed's entry in the page meta, or null for an empty feed
		 */
		public EventsFeedDataImpl(JSONObject feedJson) {
			// feedJson may be null, which gives an empty feed.
			super("CMS_EVENTS_GET", feedJson);
		}

		@Override
		protected IEventsFeedItemData createFeedItem(JSONObject itemJson) {
			return new EventsFeedItemDataImpl(itemJson);
		}
	}
}
