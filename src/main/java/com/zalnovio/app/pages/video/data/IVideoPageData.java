/*
 * Declares the read-only contract for a video page: the page's feeds are video feeds, each a
 * titled collection with no header data (Void) whose items expose display text, links, timing,
 * view counts and social info.
 */
package com.zalnovio.app.pages.video.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

public interface IVideoPageData extends IPageData<IVideoPageData.IVideoFeedData> {
	
	public interface IVideoFeedItemData {
		public String getVideoImage();
		public String getVideoTitle();
		public String getVideoDescription();
		public String getVideoUrl();
		public String getVideoDuration();
		public int getVideoDurationInt();
		public long getVideoTime();
		public int getNumberOfViews();
		public SocialInfo getSocialInfo();
	}
	
	public interface IVideoFeedData extends ICollectionFeedData<Void, IVideoFeedItemData> {
		public String getFeedTitle();
		public int getFeedVideosNumber();
	}
}
