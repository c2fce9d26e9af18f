/*
 * Contract for the parsed application configuration: page lookups by position or id, the app's
 * label, icon and link, the RTL flag, the background image, the header and the brand, all filled
 * from the JSON given to setData.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.pages.data.IPageData;

import org.json.JSONObject;

public interface IAppData {
	/**
	 * The type codes decide which of content and image URL are filled; the display codes 0 and 1
	 * are what getDisplay returns and what navigation handlers supply as defaults.
	 */
	public interface IHeader {
		public static final int HEADER_TYPE_TEXT = 0;
		public static final int HEADER_TYPE_IMAGE = 1;
		public static final int HEADER_TYPE_TEXT_IMAGE = 2;
		public static final int HEADER_DISPLAY_APP_HEADER = 0;
		public static final int HEADER_DISPLAY_PAGE_TITLE = 1;
		public int getType();
		public String getContent();
		public String getImageUrl();
		public int getDisplay();
	}
	
	public interface IBrand {
		public boolean showBrandLinks();
		public String getBrandName();
		public String getBrandLink();
		public String getImageUrl();
		public String getRedirectUrl();
		public String getEulaType();
		public String getEulaText();
	}
	
	public IPageData getPageData(int index);

	/**
	 * Returns -1 when no page has the given id.
	 */
	public int getPageIndexWithPageId(String pageId);

	public IPageData getPageData(String pageId);

	public void setData(JSONObject appDataJson);
	
	public IPageData[] getPages();

	boolean isRtl();

	public void setAppId(String appId);

	public String getAppId();
	
	public String getApplicationLabel();
	
	public String getApplicationIcon();
	
	public String getApplicationLink();
	
	public IHeader getApplicationHeader();
	
	public String getBackgroundImage();

	public IBrand getApplicationBrand();

}
