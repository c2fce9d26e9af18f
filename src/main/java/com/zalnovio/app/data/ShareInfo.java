package com.zalnovio.app.data;

/**
 * Share texts of an item, as SocialInfo reads them.
 */
public interface ShareInfo {

	String getTitle();

	String getShortDescription();

	String getDialogTitle();

	String getUrl();

	String getEmailSubject();

	String getEmailBody();

	String getTwitterTitle();

	String getTwitterFrom();

	String getFacebookDescription();
}
