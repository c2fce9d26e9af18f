package com.zalnovio.app.data;

import com.zalnovio.app.pages.blog.BlogPageData;
import com.zalnovio.app.pages.mailus.MailUsPageData;
import com.zalnovio.app.pages.map.MapPageData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pages of the application in the old page model, one per page of the description in its order.
 * Gson builds it from the description; it keeps no field Gson fills.
 */
public class AppDataOld {

	private static AppDataOld sInstance;

	/**
	 * Transient so that Gson leaves it alone; only setPages fills it.
	 */
	private transient List<BasePageData> mPages = new ArrayList<BasePageData>();

	/**
	 * Every object built, including the ones Gson builds, becomes the shared instance, so the last
	 * one built wins.
	 */
	public AppDataOld() {
		sInstance = this;
	}

	public static synchronized AppDataOld getInstance() {
		if (sInstance == null) {
			sInstance = new AppDataOld();
		}
		return sInstance;
	}

	public void setPages(JSONArray pages) {
		List<BasePageData> pagesList = new ArrayList<BasePageData>();
		for (int i = 0; i < pages.length(); i++) {
			JSONObject pageJson = pages.optJSONObject(i);
			// An entry that is not an object still takes a page slot as an empty base page, so the
			// positions match the description.
			pagesList.add(createPage(pageJson == null ? new JSONObject() : pageJson));
		}
		mPages = pagesList;
	}

	private static BasePageData createPage(JSONObject pageJson) {
		String type = pageJson.optString("type");
		if ("blog".equals(type)) {
			return new BlogPageData(pageJson);
		} else if ("map".equals(type)) {
			return new MapPageData(pageJson);
		} else if ("mailus".equals(type)) {
			return new MailUsPageData(pageJson);
		}
		return new BasePageData(pageJson);
	}

	public List<BasePageData> getPages() {
		return mPages;
	}
}
