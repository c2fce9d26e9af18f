package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Page data for an events page; each feed is a list of events loaded through a paged service call.
 */
public interface IEventsPageData extends IPageData<IEventsPageData.IEventsFeedData> {

	public interface IEventsFeedItemData {
		/**
		 * @return The event's start, in milliseconds since the epoch
		 */
		public long getTime();
		/**
		 * Never null in EventsPageDataImpl; a missing title reads as empty.
		 */
		public String getTitle();
		public String getDescription();
		/**
		 * The detail view skips the image when this is blank.
		 */
		public String getImageUrl();
		/**
		 * @return Where tickets are sold; blank when the event has no tickets
		 */
		public String getTicketUrl();
		/**
		 * @return Where the event takes place, or null when unknown
		 */
		public IEventsVenue getVenue();
		/**
		 * @return What a share of the event holds, or null when it can't be shared
		 */
		public SocialInfo getShareInfo();
	}

	public interface IEventsVenue {
		/**
		 * @return true when the venue has coordinates, so it can be shown on a map
		 */
		public boolean hasGPSMapLocation();
		public String getName();
		public String getAddress();
		/**
		 * Meaningful only when hasGPSMapLocation() is true; EventsVenueImpl returns NaN otherwise.
		 */
		public double getLatitude();
		public double getLongitude();
	}

	/**
	 * Feed of events with no header data; the header type is Void.
	 */
	public interface IEventsFeedData extends IPageFeedData<Void, IEventsFeedItemData> {
	}
}
