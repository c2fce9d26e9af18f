/*
 * Builds the detail view for one event, taken from the controller's active feed. onCreate reads
 * the "item_index" argument and looks the event up there. onCreateView then fills the image, title
 * and description, appends the date, venue and ticket rows under buttons_layout in that order, and
 * colours the whole tree. buildActions adds a share action when the event carries share info. The
 * multi-pane flag decides whether actions are cleared on resume.
 */
package com.zalnovio.app.pages.events;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.Calendar;

/**
 * Shows one event: image, title, date and time, venue, tickets and description. The event is found
 * by index in the controller's active feed, so the controller must already hold that feed.
 */
public class EventsDetailsFragment extends ConduitFragment implements IMultiPaneSupport {

	private IFragmentListController mController;
	/**
	 * Set in onCreate; onCreateView and the row builders use it without a null check, so the
	 * lookup in onCreate must have found an item.
	 */
	private IEventsPageData.IEventsFeedItemData mEvent;
	/**
	 * Read in onCreateView before any row is inflated, because every row builder picks its rtl or
	 * ltr layout from it.
	 */
	private boolean mIsRtl;
	private boolean mIsMultiPane;

	public EventsDetailsFragment(IFragmentListController controller) {
		mController = controller;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing argument gives 0 here, so the feed's first item is shown.
		int index = getArguments().getInt("item_index");
		// The cast only holds when the active feed is an events feed.
		mEvent = (IEventsPageData.IEventsFeedItemData) mController.getActiveFeed().getFeedItem(index);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		View root = inflater.inflate(R.layout.events_container, container, false);
		AQuery aq = new AQuery(getActivity(), root);

		// A blank URL loads nothing, so the image view keeps whatever its layout gives it; the two
		// true flags ask AQuery to cache the image in memory and on file.
		if (!Utils.Strings.isBlankString(mEvent.getImageUrl())) {
			aq.id(R.id.image).image(mEvent.getImageUrl(), true, true);
		}
		aq.id(R.id.title).text(mEvent.getTitle());
		aq.id(R.id.descriptionHTML).text(mEvent.getDescription());
		if (mIsRtl) {
			aq.id(R.id.title).getTextView().setGravity(Gravity.RIGHT);
			aq.id(R.id.descriptionHTML).getTextView().setGravity(Gravity.RIGHT);
		}

		ViewGroup rows = (ViewGroup) root.findViewById(R.id.buttons_layout);
		// The call order is the row order: date first, then venue and tickets, and either of those
		// may add no row.
		addDateRow(inflater, rows);
		addVenueRow(inflater, rows);
		addTicketRow(inflater, rows);

		// Runs after all rows are added, so they are coloured along with the rest of the view.
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	/**
	 * The date as day, localised short month and year (the list's rule), and the time of day in
	 * the device's 12 or 24 hour format; both in the device's time zone.
	 */
	private void addDateRow(LayoutInflater inflater, ViewGroup rows) {
		// Inflated against rows so it takes that parent's layout params, but attached only by the
		// addView below.
		View row = inflater.inflate(mIsRtl ? R.layout.event_item_hours_rtl : R.layout.event_item_hours_ltr, rows, false);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mEvent.getTime());
		// Calendar.MONTH counts from zero, so the fourth month gives 3 + 1 and the key "_month4s".
		String month = LocalizationManager.getInstance().getTranslatedString("_month" + (calendar.get(Calendar.MONTH) + 1) + "s", null);
		// For day 5 of that month, the date text is "5 " + the translated "_month4s" + " " + the
		// year.
		new AQuery(row).id(R.id.days_text).text(calendar.get(Calendar.DAY_OF_MONTH) + " " + month + " " + calendar.get(Calendar.YEAR))
				.id(R.id.hours_text).text(DateFormat.getTimeFormat(getActivity()).format(calendar.getTime()));
		rows.addView(row);
	}

	/**
	 * The venue's name and address; with a GPS location the row shows the map icon and opens the
	 * map on a tap.
	 */
	private void addVenueRow(LayoutInflater inflater, ViewGroup rows) {
		final IEventsPageData.IEventsVenue venue = mEvent.getVenue();
		// A venue is null when the event JSON had no "venue" object, and then no venue row is
		// added.
		if (venue == null) {
			return;
		}
		// An empty address hides the row's description line, and the name is shown alone.
		View row = addFeatureRow(inflater, rows, R.drawable.events_venue, venue.getName(), venue.getAddress());
		if (venue.hasGPSMapLocation()) {
			// The map icon replaces the venue icon, so an icon-and-tap row only appears when both
			// coordinates are numbers.
			new AQuery(row).id(R.id.icon).image(R.drawable.events_map);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ConduitFragAct) getActivity()).showMap(new double[] {venue.getLatitude()}, new double[] {venue.getLongitude()},
							new String[] {venue.getName()}, new String[] {venue.getAddress()});
				}
			});
		}
	}

	/**
	 * Only for an event with a ticket URL: the link, which opens the URL.
	 */
	private void addTicketRow(LayoutInflater inflater, ViewGroup rows) {
		final String ticketUrl = mEvent.getTicketUrl();
		if (Utils.Strings.isBlankString(ticketUrl)) {
			return;
		}
		// No sub-text is passed, so the description line is hidden and the row shows the URL
		// itself.
		addFeatureRow(inflater, rows, R.drawable.events_ticket_small, ticketUrl, null).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The parsed URL goes to whatever app handles ACTION_VIEW for it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ticketUrl)));
			}
		});
	}

	/**
	 * Fills the icon and name, hides the description when subText is blank, appends the row to
	 * rows and returns it so the caller can attach a click listener.
	 */
	private View addFeatureRow(LayoutInflater inflater, ViewGroup rows, int iconRes, String text, String subText) {
		View row = inflater.inflate(mIsRtl ? R.layout.event_feature_item_rtl : R.layout.event_feature_item_ltr, rows, false);
		AQuery aq = new AQuery(row);
		aq.id(R.id.icon).image(iconRes);
		aq.id(R.id.name).text(text);
		if (Utils.Strings.isBlankString(subText)) {
			aq.id(R.id.description).gone();
		} else {
			aq.id(R.id.description).text(subText);
		}
		rows.addView(row);
		return row;
	}

	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);
		// The event is null when no data has been set; then there is nothing to share.
		if (mEvent != null && mEvent.getShareInfo() != null) {
			pageEnvironment.addAction(new Action.Builder()
					.setActionResponder(new Action.ActionResponder() {
						@Override
						public void onActionPressed(Action action) {
							// The translated text titles the share chooser, and the share info is
							// read again at the moment of the tap.
							String title = LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", null);
							Utils.UI.openShareIntent(mEvent.getShareInfo(), title, getActivity());
						}
					})
					.setActionTitle("HtmlTextShareButtonText")
					.setActionIcon(R.drawable.ic_action_share)
					.setActionId(3)
					.setActionPriority(4)
					.build());
		}
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mIsMultiPane;
	}

	@Override
	public void setMultiPaneDisplay(boolean isDisplay) {
		mIsMultiPane = isDisplay;
		// In a single pane the actions are cleared on resume; in multi-pane they are kept.
		setClearActionsOnResume(!isDisplay);
	}
}
