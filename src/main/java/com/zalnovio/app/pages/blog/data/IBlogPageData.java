package com.zalnovio.app.pages.blog.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Page data for a blog page; each feed is one blog whose posts load through a paged service call.
 * getLayout() is the server's row layout (0, 2, 3, 4, 5 or 6).
 */
public interface IBlogPageData extends IPageData<IBlogPageData.IBlogFeedData> {

	/**
	 * A point a post is about.
	 */
	public interface IGeo {
		public double getLat();
		public double getLng();
		public String getAddress();
	}

	/**
	 * In the implementation shown, title, description, image URL and HTML are never null; missing
	 * values become empty strings.
	 */
	public interface IBlogFeedItemData {
		public String getTitle();
		/**
		 * The plain summary shown in the list row.
		 */
		public String getDescription();
		/**
		 * The post's time in seconds since the epoch.
		 */
		public long getDateTime();
		public String getImageUrl();
		/**
		 * The post's HTML body with its relative links made absolute against the post's link, ready
		 * to load without a base URL.
		 */
		public String getManipulatedHtml();
		/**
		 * Null when the post has no link.
		 */
		public String getLink();
		/**
		 * Null when the post has no location.
		 */
		public IGeo getGeo();
		public SocialInfo getShareInfo();
	}

	/**
	 * Feed of blog posts with no header data; the header type is Void.
	 */
	public interface IBlogFeedData extends IPageFeedData<Void, IBlogFeedItemData> {
	}
}
