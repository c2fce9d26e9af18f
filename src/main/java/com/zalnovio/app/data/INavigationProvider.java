/*
 * Chooses a navigation layout and the header display default and back-icon handling that follow
 * from it.
 */
package com.zalnovio.app.data;

import android.widget.ImageView;

import org.json.JSONObject;

public interface INavigationProvider {

	/**
	 * Layout type codes read from the layoutType setting.
	 */
	static final int NAV_SLIDING_MENU = 4;
	static final int NAV_GRID = 3;
	static final int NAV_LIST = 2;
	static final int NAV_TOP_TAB = 1;
	static final int NAV_TAB = 0;

	void setNavigation(JSONObject settings);
	int getNavigationType();
	int getDefaultHeaderDisplayType();
	void handleBackIcon(ImageView backIcon, int backStackCount);

}
