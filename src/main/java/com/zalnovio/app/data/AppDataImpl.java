/*
 * Parses the application's configuration JSON into app-wide values: icon, label, home link, a
 * brand with privacy-policy and banner details, a header, a background image, an RTL flag and an
 * array of page data built by PagesRegistery. setData fills the fields in one pass, and the page
 * lookups need it to have run first, since mPagesArray stays null until then. When the header has
 * no display value, the default comes from the injected INavigationProvider at parse time, so it
 * depends on whether navigation settings were applied before setData. ApplicationBrand and
 * ApplicationHeader are read-only holders handed out as IBrand and IHeader.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.data.IPageData;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDataImpl implements IAppData {
	
	/**
	 * Keys read directly from the root JSON object, except appHomeUrl, which is read from the
	 * nested "details" object.
	 */
	private static final String APP_META_KEY = "meta";
	private static final String APP_SETTINGS_KEY = "settings";
	private static final String APP_LINK_KEY = "appHomeUrl";
	
	private static final String NAME_KEY = "name";
	private static final String BRAND_INFO_KEY = "info";
	private static final String LINK_KEY = "link";
	private static final String SHOW_APP_LINKS_KEY = "showAppLinks";
	/**
	 * Header type codes with the same values as IHeader's constants; a type number outside 0 to 2
	 * leaves both header content and image URL null.
	 */
	public static final int HEADER_TYPE_TEXT = 0;
	public static final int HEADER_TYPE_IMAGE = 1;
	public static final int HEADER_TYPE_TEXT_IMAGE = 2;
	private static final String APP_ICON_KEY = "icon";
	private static final String APP_LABEL_KEY = "label";
	private static final String PAGES_KEY = "pages";
	private static final String BRAND_KEY = "brand";
	private static final String BG_IMG_KEY = "bgImage";
	private static final String IS_RTL_KEY = "isRtl";
	/**
	 * Read from info.privacyPolicy; the banner keys below are read from info.banner.
	 */
	private static final String EULA_TYPE_KEY = "type";
	private static final String EULA_TEXT_KEY = "text";
	private static final String PRIVACY_POLICY_KEY = "privacyPolicy";
	private static final String BANNER_KEY = "banner";
	private static final String BANNER_IMAGE_URL_KEY = "imageUrl";
	private static final String BANNER_REDIRECT_URL_KEY = "redirectUrl";
	private static final String APP_LAYOUT_KEY = "layout";
	private static final String NAV_TYPE_KEY = "layoutType";
	private static final String HEADER_KEY = "header";
	private static final String HEADER_TYPE_KEY = "type";
	private static final String HEADER_CONTENT_KEY = "content";
	private static final String HEADER_IMAGE_URL_KEY = "imageUrl";
	private static final String HEADER_DISPLAY = "display";
	

	private String mAppIcon;
	private String mAppLabel;
	private String mAppLink;
	/**
	 * Null until a meta object with a header object has been parsed.
	 */
	private ApplicationHeader mAppHeader;
	/**
	 * Reset to null at the start of each setData and built only when settings.brand is present.
	 */
	private IBrand mAppBrand;
	private String mAppId;
	/**
	 * One slot per entry of the "pages" JSON array; a slot whose entry is not a JSON object stays
	 * null, so the id lookups skip nulls.
	 */
	private IPageData[] mPagesArray;
	private String mBackgroundImage;
	private boolean mIsRtl;

	/**
	 * Private, so other classes cannot create instances with new.
	 */
	private AppDataImpl() {
		super();
	}

	@Override
	public IPageData getPageData(int index) {
		// No bounds check: an index outside 0 to length-1 throws ArrayIndexOutOfBoundsException,
		// and a slot for a non-object page entry returns null.
		return mPagesArray[index];
	}

	@Override
	public int getPageIndexWithPageId(String pageId) {
		// Linear scan returning the first matching position; a null pageId matches no page, so -1
		// is returned. Example: slots [home, null, about] with pageId "about" give 2.
		for (int i = 0; i < mPagesArray.length; i++) {
			IPageData page = mPagesArray[i];
			if (page != null && page.getId().equals(pageId)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public IPageData getPageData(String pageId) {
		// Returns null for a null id or when no page matches.
		IPageData pageResult = null;
		if (pageId != null) {
			for (IPageData page : mPagesArray) {
				if (page != null && page.getId().equals(pageId)) {
					pageResult = page;
					break;
				}
			}
		}
		return pageResult;
	}

	@Override
	public void setData(JSONObject appDataJson) {
		// A missing icon or label is stored as an empty string rather than null.
		mAppIcon = ParseUtils.getStringValueNotNull(appDataJson, APP_ICON_KEY, "");
		mAppLabel = ParseUtils.getStringValueNotNull(appDataJson, APP_LABEL_KEY, "");
		// details is optional; without it mAppLink keeps its earlier value, which is null on the
		// first parse.
		JSONObject detailsJson = appDataJson.optJSONObject("details");
		if (detailsJson != null) {
			mAppLink = ParseUtils.getStringValueNotNull(detailsJson, APP_LINK_KEY, "");
		}

		JSONObject appSettingsJson = appDataJson.optJSONObject(APP_SETTINGS_KEY);
		mAppBrand = null;
		if (appSettingsJson != null) {
			JSONObject appBrand = appSettingsJson.optJSONObject(BRAND_KEY);
			if (appBrand != null) {
				String appName = ParseUtils.getStringValueNotNull(appBrand, NAME_KEY, "");
				String appLink = ParseUtils.getStringValueNotNull(appBrand, LINK_KEY, "");
				// showAppLinks defaults to false when the key is absent.
				boolean showAppLinks = appBrand.optBoolean(SHOW_APP_LINKS_KEY, false);
				String eulaType = "";
				String eulaText = "";
				String imageUrl = "";
				String redirectUrl = "";
				// Without an info object, the EULA type and text and the banner image and redirect
				// URLs all stay empty strings.
				JSONObject info = appBrand.optJSONObject(BRAND_INFO_KEY);
				if (info != null) {
					JSONObject privacyPolicy = info.optJSONObject(PRIVACY_POLICY_KEY);
					eulaType = ParseUtils.getStringValueNotNull(privacyPolicy, EULA_TYPE_KEY, "");
					// The raw policy text is passed to LocalizationManager as a key, so the stored
					// EULA text is its translated form.
					eulaText = LocalizationManager.getInstance().getTranslatedString(ParseUtils.getStringValueNotNull(privacyPolicy, EULA_TEXT_KEY, ""), null);
					JSONObject banner = info.optJSONObject(BANNER_KEY);
					imageUrl = ParseUtils.getStringValueNotNull(banner, BANNER_IMAGE_URL_KEY, "");
					redirectUrl = ParseUtils.getStringValueNotNull(banner, BANNER_REDIRECT_URL_KEY, "");
				}
				mAppBrand = new ApplicationBrand(appName, appLink, showAppLinks, eulaType, eulaText, imageUrl, redirectUrl);
			}
		}

		// Reset before meta is read, so JSON without a meta object yields "" and left-to-right.
		mBackgroundImage = "";
		mIsRtl = false;
		JSONObject metaObj = appDataJson.optJSONObject(APP_META_KEY);
		if (metaObj != null) {
			
			mIsRtl = metaObj.optBoolean(IS_RTL_KEY, false);
			mBackgroundImage = metaObj.optString(BG_IMG_KEY, "");
			JSONObject headerJson = metaObj.optJSONObject(HEADER_KEY);
			if(headerJson == null){
				metaObj = appDataJson.optJSONObject(APP_META_KEY);
				headerJson = metaObj.optJSONObject(HEADER_KEY);
			}
			if (headerJson != null) {
				mAppHeader = new ApplicationHeader();
				// The type defaults to text (0). Example: {type:2, content:"Shop",
				// imageUrl:"h.png"} fills both content and image URL, while {type:1,
				// content:"h.png"} stores the content value as the image URL.
				mAppHeader.mHeaderType = headerJson.optInt(HEADER_TYPE_KEY, HEADER_TYPE_TEXT);
				switch(mAppHeader.mHeaderType){
				case HEADER_TYPE_TEXT:
					mAppHeader.mHeaderContent = headerJson.optString(HEADER_CONTENT_KEY, "");
					break;
				case HEADER_TYPE_IMAGE:
					mAppHeader.mHeaderImageUrl = headerJson.optString(HEADER_CONTENT_KEY, "");
					break;
				case HEADER_TYPE_TEXT_IMAGE:
					mAppHeader.mHeaderContent = headerJson.optString(HEADER_CONTENT_KEY, "");
					mAppHeader.mHeaderImageUrl = headerJson.optString(HEADER_IMAGE_URL_KEY, "");
					break;
				}
				// When display is absent, the default comes from the navigation provider's current
				// handler: page title for grid, list or sliding menu, and app header for tab and
				// top tab.
				mAppHeader.mHeaderDisplay = headerJson.optInt(HEADER_DISPLAY, Injector.getInstance().inject(INavigationProvider.class).getDefaultHeaderDisplayType());
			}
		}

		// Pages are parsed last; setPages calls length() on the array with no null check, so the
		// JSON needs a "pages" array.
		setPages(appDataJson.optJSONArray(PAGES_KEY));
	}

	@Override
	public IPageData[] getPages() {
		// Returns the internal array itself, so a caller that changes it changes what later
		// lookups see.
		return mPagesArray;
	}

	@Override
	public boolean isRtl() {
		return mIsRtl;
	}

	@Override
	public void setAppId(String appId) {
		mAppId = appId;
	}

	@Override
	public String getAppId() {
		return mAppId;
	}

	@Override
	public String getApplicationLabel() {
		return mAppLabel;
	}

	@Override
	public String getApplicationIcon() {
		return mAppIcon;
	}

	@Override
	public String getApplicationLink() {
		return mAppLink;
	}

	@Override
	public IHeader getApplicationHeader() {
		return mAppHeader;
	}
	
	@Override
	public String getBackgroundImage() {
		return mBackgroundImage;
	}

	@Override
	public IBrand getApplicationBrand() {
		return mAppBrand;
	}

	private void setPages(JSONArray pagesJsonArr) {
		// Builds a new array on each call, replacing earlier pages. Example: [obj, "x", obj] gives
		// an array of length 3 with index 1 null.
		int pageArrLen = pagesJsonArr.length();
		mPagesArray = new IPageData[pageArrLen];
		for (int i = 0; i < pageArrLen; i++) {
			JSONObject pageJson = pagesJsonArr.optJSONObject(i);
			if (pageJson != null) {
				mPagesArray[i] = PagesRegistery.getInstance().createPageData(pageJson);
			}
		}
	}

	/**
	 * Immutable brand values supplied by setData, where each absent string has already become "".
	 */
	private static class ApplicationBrand implements IBrand {
		private String mAppLink;
		private String mAppName;
		private boolean mShowAppLink;
		private String mEulaType;
		private String mEulaText;
		private String mBannerImageUrl;
		private String mBannerRedirectUrl;

		public ApplicationBrand(String name, String appLink, boolean showAppLink, String eulaType, String eulaText, String bannerImageUrl, String bannerRedirectUrl) {
			mAppLink = appLink;
			mAppName = name;
			mShowAppLink = showAppLink;
			mEulaType = eulaType;
			mEulaText = eulaText;
			mBannerImageUrl = bannerImageUrl;
			mBannerRedirectUrl = bannerRedirectUrl;
		}

		@Override
		public boolean showBrandLinks() {
			return mShowAppLink;
		}

		@Override
		public String getBrandName() {
			return mAppName;
		}

		@Override
		public String getBrandLink() {
			return mAppLink;
		}

		@Override
		public String getImageUrl() {
			return mBannerImageUrl;
		}

		@Override
		public String getRedirectUrl() {
			return mBannerRedirectUrl;
		}

		@Override
		public String getEulaType() {
			return mEulaType;
		}

		@Override
		public String getEulaText() {
			return mEulaText;
		}

	}

	/**
	 * Fields are written only by setData; content or image URL stays null when the header type did
	 * not fill it.
	 */
	public static class ApplicationHeader implements IHeader {
		private int mHeaderType;
		private String mHeaderContent;
		private String mHeaderImageUrl;
		private int mHeaderDisplay;

		@Override
		public int getType() {
			return mHeaderType;
		}

		@Override
		public String getContent() {
			return mHeaderContent;
		}

		@Override
		public String getImageUrl() {
			return mHeaderImageUrl;
		}

		@Override
		public int getDisplay() {
			return mHeaderDisplay;
		}
		
		
	}
}
