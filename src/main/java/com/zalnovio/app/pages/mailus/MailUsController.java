/*
 * Handles the selected tab of a mail page by starting a send intent addressed to that tab's mail
 * address.
 */
package com.zalnovio.app.pages.mailus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

/**
 * The controller for mail us pages
 *
 */
public class MailUsController extends BasePageController {
	/**
	 * Constructor
	 * @param pageData data of this page
	 * @param context the context
	 */
	public MailUsController(BasePageData pageData, Context context) {
		super(pageData, context);
	}
	
	@Override
	protected boolean renderUI(FragmentActivity activity, int selectedTabIndex) {
		MailUsPageData.MailUsTab tab = ((MailUsPageData)mPageData).getTab(selectedTabIndex);
		// If there is no tab at that index, or the tab has no address, nothing is launched.
		String mail = (tab != null) ? tab.getMail() : null;
		if (mail != null) {
			final Intent emailSelectorIntent = new Intent(Intent.ACTION_SEND);
			emailSelectorIntent.setType("plain/text");
			// EXTRA_EMAIL takes an array of recipients; here it holds the single address.
			emailSelectorIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mail});
			try {
				activity.startActivity(emailSelectorIntent);
			} catch (ActivityNotFoundException e) {
				// Do nothing -- no such activity
			}
		}
		// Returns false in every case, whether or not a mail app was started.
		return false;
	}
}
