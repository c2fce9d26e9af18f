/*
 * Shows the map page. It copies each tab's latitude, longitude, header and address into parallel
 * arrays, index by index, and hands them to the hosting activity.
 */
package com.zalnovio.app.pages.map;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

import java.util.List;

public class MapPageController extends BasePageController {

	public MapPageController(BasePageData pageData, Context context) {
		super(pageData, context);	
	}
	
	@Override
	protected boolean renderUI(FragmentActivity activity, int selectedTabIndex) {
		// Usage is reported before the tabs are checked, so it is recorded even when no map is
		// shown.
		reportUsageForPage();

		// The page data is read from the global page list at mPageIndex, not from mPageData.
		MapPageData mapPageData = (MapPageData)AppDataOld.getInstance().getPages().get(mPageIndex);
		List<MapPageData.MapTab> apMapTabs = mapPageData.getTabs();
		boolean isDisplayed = false;
		// A null or empty tab list returns false without calling the activity.
		if (apMapTabs != null && apMapTabs.size() > 0){
			final int size = apMapTabs.size();
			double[] lat = new double[size];
			double[] lon = new double[size];
			String[] title = new String[size];
			String[] address = new String[size];
			
			for (int i = 0; i < size; ++i) {
				lat[i] = apMapTabs.get(i).getLocation().getLat();
				lon[i] = apMapTabs.get(i).getLocation().getLng();
				title[i] = apMapTabs.get(i).getHeader();
				address[i] = apMapTabs.get(i).getAddress();
			}
			// The activity must be a ConduitFragAct. Its showMap result becomes this method's
			// displayed flag.
			isDisplayed = ((ConduitFragAct)activity).showMap(lat, lon, title, address);
		}
		return isDisplayed;
	}	
}
