/*
 * Reads parallel title and address arrays from the starting intent, inflates one marker row per
 * index into the mapview container, and makes the header's back button close the screen. mHeader
 * is kept so that a later configuration change can resize the header.
 */
package com.zalnovio.app.pages.map;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;

/**
 * The map screen that ConduitFragAct.showMap starts with MapDisplayUtils' keys: the app header, and
 * one marker row (title, address) per point where the map would be, as no map library is served.
 */
public class MapPageActivity extends Activity {

	/**
	 * Set in onCreate and read again in onConfigurationChanged.
	 */
	private MapDisplayUtils.HeaderViewHolder mHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);
		final Intent intent = getIntent();
		mHeader = MapDisplayUtils.setHeader((ViewGroup) findViewById(R.id.header_container), intent.getStringExtra(MapDisplayUtils.PAGE_TITLE));
		mHeader.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The loop runs over titles and reads addresses at the same index, so both extras must be
		// present and addresses must be at least as long as titles; two titles need two addresses.
		final String[] titles = intent.getStringArrayExtra(MapDisplayUtils.POINT_TITLE_KEY);
		final String[] addresses = intent.getStringArrayExtra(MapDisplayUtils.POINT_ADDRESS_KEY);
		final boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		final ViewGroup markers = (ViewGroup) findViewById(R.id.mapview);
		for (int i = 0; i < titles.length; i++) {
			// Inflating with markers as the parent but without attaching gives the row that
			// container's layout params; addView then attaches it.
			final LinearLayout marker = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.map_marker, markers, false);
			// In a right-to-left app each marker's content is aligned to the right.
			marker.setGravity(isRtl ? Gravity.RIGHT : Gravity.LEFT);
			((TextView) marker.findViewById(R.id.map_marker_title)).setText(titles[i]);
			((TextView) marker.findViewById(R.id.map_marker_text)).setText(addresses[i]);
			markers.addView(marker);
		}
		// Colors are applied once, after every marker has been added, so they reach all rows.
		LayoutApplier.getInstance().applyColors(markers);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MapDisplayUtils.configureHeaderHeight(mHeader, newConfig);
	}
}
