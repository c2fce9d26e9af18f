/*
 * Shows each event feed item as a list row with its date split into day, localized month and year,
 * plus title, description, a ticket image, a location marker and a background image. Each new row
 * view gets a view holder stored under a tag, and binding reads that holder back, so
 * processNewRowType must have run on a view before bindRow receives it. Only row type 0 is
 * declared, with a standard and an rtl layout.
 */
package com.zalnovio.app.pages.events;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * List fragment for the events page
 */
public class EventsListFragment extends BaseListFragment<IEventsPageData.IEventsFeedItemData> {

	/**
	 * Creates list fragment for the events page
	 * @param controller of type {@link IFragmentListController} - the controller of the page
	 */
	public EventsListFragment(IFragmentListController controller) {
		super(controller);
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup container) {
		return createEmptyView(inflater, container, "HtmlTextEventsNoEventsStr", R.drawable.event_not_events_display);
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		Map<Integer, Pair<Integer, Integer>> typesMap = new HashMap<Integer, Pair<Integer,Integer>>();
		// Type 0 is the only row type, and each key maps to a pair of layouts: standard first, rtl
		// second.
		typesMap.put(0, new Pair<Integer, Integer>(R.layout.events_page_list_item, R.layout.events_page_list_item_rtl));
		return typesMap;
	}

	@Override
	public void processNewRowType(View newRowView, int type) {
		EventsViewHolder holder = new EventsViewHolder();
		holder.mBackgroundImage = (ImageView)newRowView.findViewById(R.id.item_image);
		holder.mMonth = (TextView)newRowView.findViewById(R.id.item_month);
		holder.mDay = (TextView)newRowView.findViewById(R.id.item_day);
		holder.mYear = (TextView)newRowView.findViewById(R.id.item_year);
		holder.mTitle = (TextView)newRowView.findViewById(R.id.item_title);
		holder.mDescription = (TextView)newRowView.findViewById(R.id.item_description);
		holder.mTickets = (ImageView)newRowView.findViewById(R.id.item_ticket_image);
		holder.mLocation = (ImageView)newRowView.findViewById(R.id.item_location_image);
		// The AQuery is bound to this row's image view once, so every later bind of the recycled
		// row reuses it.
		holder.mQuery = new AQuery(holder.mBackgroundImage);
		newRowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int type,	IEventsPageData.IEventsFeedItemData object, int position, ViewGroup parent) {
		EventsViewHolder holder = (EventsViewHolder)rowView.getTag(VIEW_HOLDER_TAG);
		// Calendar uses the device's default time zone, so an event's shown day, month and year
		// depend on it, with getTime taken as epoch milliseconds.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(object.getTime());
		
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		
		holder.mDay.setText(Integer.toString(dayOfMonth));
		// Calendar.MONTH counts from zero, so one is added: for a March event month is 2 and the
		// lookup key is "_month3s".
		holder.mMonth.setText(LocalizationManager.getInstance().getTranslatedString("_month" + Integer.toString(month + 1) + "s", null));
		holder.mYear.setText(Integer.toString(year));
		setValueIfNotEmpty(holder.mTitle, object.getTitle());
		setValueIfNotEmpty(holder.mDescription, object.getDescription());
		setValueIfNotEmpty(holder.mTickets, object.getTicketUrl());
		// The location marker shows only when a venue exists and reports a GPS map location;
		// otherwise it is GONE and takes no space.
		int visibility = View.GONE;
		if (object.getVenue() != null && object.getVenue().hasGPSMapLocation()) {
			visibility = View.VISIBLE;
		}
		holder.mLocation.setVisibility(visibility);
		
		// When there is no image URL the row shows the layout's empty image, also where a recycled
		// row showed the previous item's image.
		if (!Utils.Strings.isBlankString(object.getImageUrl())) {
			// Loads with memory and file caching, no target width or fallback image, and fades in
			// when the image comes from the network.
			holder.mQuery.id(holder.mBackgroundImage).image(object.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
		} else {
			holder.mBackgroundImage.setImageResource(R.drawable.image_for_empty_url);
		}
	}

	/**
	 * Holds the child views found once per new row, so binding skips repeated view lookups.
	 */
	private static class EventsViewHolder {
		ImageView mBackgroundImage;
		TextView mDay;
		TextView mMonth;
		TextView mYear;
		TextView mTitle;
		TextView mDescription;
		ImageView mTickets;
		ImageView mLocation;
		AQuery mQuery;
	}
}
