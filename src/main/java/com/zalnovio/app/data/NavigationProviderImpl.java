/*
 * Keeps one navigation strategy object, picked from a layout type number, and forwards every query
 * to it. The constructor reads a multi-pane resource flag and starts with the tab strategy;
 * setNavigation later replaces the strategy and forces the sliding menu whenever that flag is
 * true, whatever the settings say. The strategies differ only in their default header display and
 * in how they update the back icon.
 */
package com.zalnovio.app.data;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;

import org.json.JSONObject;

public class NavigationProviderImpl implements INavigationProvider {

	private static final String NAV_TYPE_KEY = "layoutType";
	
	private boolean mMultiPaneSupported;
	private NavigationMethod mNavigationHandler;
	
	
	
	/**
	 * Until setNavigation runs, every query is answered by the tab strategy.
	 */
	private NavigationProviderImpl(Context context) {
		mMultiPaneSupported = context.getResources().getBoolean(R.bool.isMultipane);
		mNavigationHandler = getNavigationHandler(NAV_TAB);
		
	}

	
	@Override
	public void setNavigation(JSONObject settings){
		int navigationType = NAV_TAB;
		if (settings != null){
			// Example: {layoutType:3} selects grid, and null settings or a missing key select tab.
			navigationType = settings.optInt(NAV_TYPE_KEY, NAV_TAB);
		}
		
		// With multi-pane set, the parsed type is discarded, so settings cannot pick any other
		// layout.
		if (mMultiPaneSupported) {
			navigationType = NAV_SLIDING_MENU;
		}
		mNavigationHandler = getNavigationHandler(navigationType);
	}
	
	@Override
	public int getNavigationType() {
		return mNavigationHandler.getNavigationType();
	}

	@Override
	public int getDefaultHeaderDisplayType() {
		return mNavigationHandler.getDefaultHeaderDisplayType();
	}
	
	@Override
	public void handleBackIcon(ImageView backIcon, int backStackCount) {
		mNavigationHandler.handleBackIcon(backIcon, backStackCount);
	}
	
	/**
	 * Creates a new handler on each call. An unknown number falls back to tab behaviour but keeps
	 * that number, so getNavigationType can return, for example, 7.
	 */
	private static NavigationMethod getNavigationHandler(int navigationType) {
		switch (navigationType) {
		case NAV_GRID:
			return new NavigationMethodGrid(navigationType);
		case NAV_LIST:
			return new NavigationMethodList(navigationType);
		case NAV_SLIDING_MENU:
			return new NavigationMethodSlidingMenu(navigationType);
		case NAV_TOP_TAB:
			return new NavigationMethodTopTab(navigationType);
		case NAV_TAB:
			return new NavigationMethodTab(navigationType);
		default:
			return new NavigationMethodTab(navigationType);
		}
	}

	private interface NavigationMethod {
		int getNavigationType();
		int getDefaultHeaderDisplayType();
		void handleBackIcon(ImageView backIcon, int backStackCount);
	}
	
	/**
	 * Base strategy: the app header is the default display, and the back icon is hidden at stack
	 * depth 0 and shown at any greater depth.
	 */
	private static class NavigationMethodTab implements NavigationMethod{
		private int mNavigationType;
		
		public NavigationMethodTab(int navType) {
			mNavigationType = navType;
		}

		@Override
		public int getNavigationType() {
			return mNavigationType;
		}

		@Override
		public int getDefaultHeaderDisplayType() {
			return IAppData.IHeader.HEADER_DISPLAY_APP_HEADER;
		}

		@Override
		public void handleBackIcon(ImageView backIcon, int backStackCount) {
			backIcon.setVisibility(backStackCount == 0 ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Behaves exactly like the tab strategy; only the type number it stores differs.
	 */
	private static class NavigationMethodTopTab extends NavigationMethodTab{
		public NavigationMethodTopTab(int navType) {
			super(navType);
		}
		
		
	}
	
	
	private static class NavigationMethodGrid  extends NavigationMethodTab{
		public NavigationMethodGrid(int navType) {
			super(navType);
		}

		
		@Override
		public int getDefaultHeaderDisplayType() {
			return IAppData.IHeader.HEADER_DISPLAY_PAGE_TITLE;
		}
	}
	
	private static class NavigationMethodList extends NavigationMethodTab{
		public NavigationMethodList(int navType) {
			super(navType);
		}
		
		@Override
		public int getDefaultHeaderDisplayType() {
			return IAppData.IHeader.HEADER_DISPLAY_PAGE_TITLE;
		}
	}
	
	private static class NavigationMethodSlidingMenu extends NavigationMethodTab{
		public NavigationMethodSlidingMenu(int navType) {
			super(navType);
		}
		
		@Override
		public int getDefaultHeaderDisplayType() {
			return IAppData.IHeader.HEADER_DISPLAY_PAGE_TITLE;
		}
		
		@Override
		public void handleBackIcon(ImageView backIcon, int backStackCount) {
			// At depth 0 the back icon is replaced by the drawer icon, chosen by the injected
			// IAppData's RTL flag, with horizontal padding cleared and vertical padding kept; at
			// greater depths nothing changes, and visibility is never set here.
			if (backStackCount == 0) {
				int pBottom = backIcon.getPaddingBottom();
				int pTop = backIcon.getPaddingTop();
				backIcon.setImageResource(Injector.getInstance().inject(IAppData.class).isRtl() ? R.drawable.ic_drawer_rtl : R.drawable.ic_drawer_ltr);
				backIcon.setPadding(0, pTop, 0, pBottom);
			}
		}
	}

}
