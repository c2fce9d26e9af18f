/*
 * Maps a page's type string to the objects that implement that type. createPageData builds typed
 * page data from a page's JSON, and createController builds the controller that
 * PagesManager.createControllers keeps for each page; both return null for a type they don't know.
 * The two sets of types differ: "reports" has page data but no controller, so ConduitFragAct never
 * offers it, while "map" and "mailus" have controllers but no typed page data.
 */
package com.zalnovio.app;

import android.content.Context;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.blog.BlogController;
import com.zalnovio.app.pages.blog.data.BlogPageDataImpl;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.events.EventsController;
import com.zalnovio.app.pages.events.data.EventsPageDataImpl;
import com.zalnovio.app.pages.facebook.FacebookController;
import com.zalnovio.app.pages.facebook.data.FacebookPageDataImpl;
import com.zalnovio.app.pages.mailus.MailUsController;
import com.zalnovio.app.pages.map.MapPageController;
import com.zalnovio.app.pages.reports.data.ReportsPageDataImpl;
import com.zalnovio.app.pages.twitter.TwitterController;
import com.zalnovio.app.pages.twitter.data.TwitterPageDataImpl;
import com.zalnovio.app.pages.video.VideoController;
import com.zalnovio.app.pages.video.data.VideoPageDataImpl;

import org.json.JSONObject;

/**
 * What each page type is made of.
 */
public class PagesRegistery {

	/**
	 * A single shared instance, made when the class loads; the registry holds no state of its own.
	 */
	private static final PagesRegistery sInstance = new PagesRegistery();

	public static PagesRegistery getInstance() {
		return sInstance;
	}

	/**
	 * @return The page data for the page's "type", or null for a type without one
	 */
	public IPageData createPageData(JSONObject pageJson) {
		// optString gives an empty string when "type" is missing, and the matching is exact and
		// case-sensitive, so a missing or differently cased type falls through to null.
		String type = pageJson.optString("type");
		if ("blog".equals(type)) {
			return new BlogPageDataImpl(pageJson);
		} else if ("video".equals(type)) {
			return new VideoPageDataImpl(pageJson);
		} else if ("events".equals(type)) {
			return new EventsPageDataImpl(pageJson);
		} else if ("facebook".equals(type)) {
			return new FacebookPageDataImpl(pageJson);
		} else if ("reports".equals(type)) {
			return new ReportsPageDataImpl(pageJson);
		} else if ("twitter".equals(type)) {
			return new TwitterPageDataImpl(pageJson);
		}
		return null;
	}

	/**
	 * @return A new controller for the page's "type", or null for a type without one (such a page
	 * is not offered in the navigation)
	 */
	public BasePageController createController(BasePageData pageData, Context context) {
		// The constant comes first in each equals, so a null type matches nothing and returns null
		// instead of throwing; each call makes a new controller.
		String type = pageData.getType();
		if ("blog".equals(type)) {
			return new BlogController(pageData, context);
		} else if ("map".equals(type)) {
			return new MapPageController(pageData, context);
		} else if ("mailus".equals(type)) {
			return new MailUsController(pageData, context);
		} else if ("twitter".equals(type)) {
			return new TwitterController(pageData, context);
		} else if ("video".equals(type)) {
			return new VideoController(pageData, context);
		} else if ("events".equals(type)) {
			return new EventsController(pageData, context);
		} else if ("facebook".equals(type)) {
			return new FacebookController(pageData, context);
		}
		// A null here makes ConduitFragAct leave the page out of its tabs, list, grid and side
		// menu.
		return null;
	}
}
