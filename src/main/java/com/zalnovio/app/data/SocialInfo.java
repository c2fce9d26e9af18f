/*
 * Holds the share texts for one item, such as title, descriptions, URL, image, and the email,
 * Twitter and Facebook strings, built from a JSON object, from a ShareInfo, or through setters.
 * Fields are stored as given, possibly null, and several getters replace a null with a more
 * general field at read time, so a later setter call changes what those getters return. Example:
 * with emailSubject null and title "Sale", getEmailSubject returns "Sale".
 */
package com.zalnovio.app.data;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.ParseUtils;

import org.json.JSONObject;

public class SocialInfo {

	private static final String URL_KEY = "url";
	private static final String EMAIL_BODY_KEY = "emailBody";
	private static final String EMAIL_SUBJECT_KEY = "emailSubject";
	private static final String TWITTER_FROM_KEY = "twitterFrom";
	private static final String TWITTER_TITLE_KEY = "twitterTitle";
	private static final String DIALOG_TITLE_KEY = "dialogTitle";
	private static final String FB_DESC_KEY = "fbDesc";
	private static final String SHORT_DESC_KEY = "shortDesc";
	private static final String IMAGE_URL_KEY = "imageUrl";
	private static final String TITLE_KEY = "title";

	private String url;
	private String emailBody;
	private String emailSubject;
	private String twitterFrom;
	private String twitterTitle;
	private String dialogTitle;
	private String fbDesc;
	private String shortDesc;
	private String imageUrl;
	private String title;

	/**
	 * Copies the ShareInfo values with no fallback applied; the image URL is always null here, and
	 * no setter can change it.
	 */
	public SocialInfo(ShareInfo shareInfo) {
		this.title = shareInfo.getTitle();
		this.shortDesc = shareInfo.getShortDescription();
		this.dialogTitle = shareInfo.getDialogTitle();
		this.imageUrl = null;
		this.url = shareInfo.getUrl();
		this.emailSubject = shareInfo.getEmailSubject();
		this.emailBody = shareInfo.getEmailBody();
		this.twitterTitle = shareInfo.getTwitterTitle();
		this.twitterFrom = shareInfo.getTwitterFrom();
		this.fbDesc = shareInfo.getFacebookDescription();
	}

	public SocialInfo() {
	}

	/**
	 * Returns null for null input; each absent key is stored as null, the default passed in, so
	 * the getter fallbacks still apply.
	 */
	public static SocialInfo build(JSONObject socialInfo) {
		SocialInfo info = null;
		if (socialInfo != null) {
			info = new SocialInfo();
			info.title = ParseUtils.getStringValueNotNull(socialInfo, TITLE_KEY, null);
			info.shortDesc = ParseUtils.getStringValueNotNull(socialInfo, SHORT_DESC_KEY, null);
			info.dialogTitle = ParseUtils.getStringValueNotNull(socialInfo, DIALOG_TITLE_KEY, null);
			info.imageUrl = ParseUtils.getStringValueNotNull(socialInfo, IMAGE_URL_KEY, null);
			info.url = ParseUtils.getStringValueNotNull(socialInfo, URL_KEY, null);
			info.emailSubject = ParseUtils.getStringValueNotNull(socialInfo, EMAIL_SUBJECT_KEY, null);
			info.emailBody = ParseUtils.getStringValueNotNull(socialInfo, EMAIL_BODY_KEY, null);
			info.twitterTitle = ParseUtils.getStringValueNotNull(socialInfo, TWITTER_TITLE_KEY, null);
			info.twitterFrom = ParseUtils.getStringValueNotNull(socialInfo, TWITTER_FROM_KEY, null);
			info.fbDesc = ParseUtils.getStringValueNotNull(socialInfo, FB_DESC_KEY, null);
			
		}
		return info;
	}
	
	public String getTwitterFrom() {
		return twitterFrom;
	}

	public String getTitle() {
		return title;
	}

	public String getEmailBody() {
		// Falls back to shortDesc, which may itself be null.
		return emailBody==null ?shortDesc:emailBody;
	}

	public String getTwitterTitle() {
		// Falls back to title.
		return twitterTitle==null ?title:twitterTitle;
	}

	public String getFbDesc() {
		// Falls back to shortDesc.
		return fbDesc==null ?shortDesc:fbDesc;
	}

	public String getEmailSubject() {
		// Falls back to title.
		return emailSubject==null ?title:emailSubject;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Set only by build; null after either constructor.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public String getDialogTitle() {
		// Uses the localized "TitleShareVia" string when no dialog title is set; the lookup runs
		// on every call and its result is not stored.
		return dialogTitle==null ?LocalizationManager.getInstance().getTranslatedString("TitleShareVia", null):dialogTitle;
	}

	public String getShortDesc() {
		return shortDesc;
	}

	public void setTwitterFrom(String twitterFrom) {
		this.twitterFrom = twitterFrom;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}

	public void setTwitterTitle(String twitterTitle) {
		this.twitterTitle = twitterTitle;
	}

	public void setFbDesc(String fbDesc) {
		this.fbDesc = fbDesc;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

}
