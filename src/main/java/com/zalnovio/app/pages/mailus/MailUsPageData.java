package com.zalnovio.app.pages.mailus;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.data.BasePageData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A mail-us page in the old page model: one tab per entry of the page's meta.items, each with the
 * address mail is sent to.
 */
public class MailUsPageData extends BasePageData {

	private final List<MailUsTab> mTabs = new ArrayList<MailUsTab>();

	public MailUsPageData(JSONObject pageJson) {
		super(pageJson);
		JSONArray items = getItems(pageJson);
		for (int i = 0; i < items.length(); i++) {
			// Every entry adds a tab, even one that is not an object, so tab i is always entry i
			// of the items.
			mTabs.add(new MailUsTab(ParseUtils.getStringValueNotNull(items.optJSONObject(i), "mail", null)));
		}
	}

	/**
	 * @return The tab at index, or null when the page has no such tab
	 */
	public MailUsTab getTab(int index) {
		return (index >= 0 && index < mTabs.size()) ? mTabs.get(index) : null;
	}

	/**
	 * The address is fixed when the page is parsed and never changes after that.
	 */
	public static class MailUsTab {
		private final String mMail;

		private MailUsTab(String mail) {
			mMail = mail;
		}

		/**
		 * @return The address, or null when the tab has none
		 */
		public String getMail() {
			return mMail;
		}
	}
}
