package com.zalnovio.app;

import com.zalnovio.app.pages.blog.data.BlogPageDataImpl;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.events.data.EventsPageDataImpl;
import com.zalnovio.app.pages.facebook.data.FacebookPageDataImpl;
import com.zalnovio.app.pages.reports.data.ReportsPageDataImpl;
import com.zalnovio.app.pages.twitter.data.TwitterPageDataImpl;
import com.zalnovio.app.pages.video.data.VideoPageDataImpl;

import org.json.JSONObject;

/**
 * What each page type is made of.
 */
public class PagesRegistery {

	private static final PagesRegistery sInstance = new PagesRegistery();

	public static PagesRegistery getInstance() {
		return sInstance;
	}

	/**
	 * @return The page data for the page's "type", or null for a type without one
	 */
	public IPageData createPageData(JSONObject pageJson) {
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
}
