package com.zalnovio.app.pages.facebook.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Page data for a Facebook page; each feed is a page's posts with the page card as its header,
 * and each post is in turn the feed of its comments.
 */
public interface IFacebookPageData extends IPageData<IFacebookPageData.IFacebookFeedData> {

	/**
	 * The page card shown above the posts.
	 */
	public interface IFacebookHeader {
		public String getPicture();
		public String getTitle();
		public String getCategory();
		/**
		 * The page's like count, 0 when the server sent none.
		 */
		public int getLikesCount();
	}

	/**
	 * The posts of a page; its header is known once the first page of posts has loaded.
	 */
	public interface IFacebookFeedData extends IPageFeedData<Void, IFacebookFeedItemData> {
		/**
		 * @return The page card, or null before the first load or when the server sent none
		 */
		public IFacebookHeader getHeader();
	}

	/**
	 * One comment. Times are in milliseconds; a null object id means it takes no actions.
	 */
	public interface IFacebookCommentsItemData {
		public String getObjectId();
		public String getFromName();
		public String getFromPicture();
		public String getCommentMessage();
		public long getTime();
		/**
		 * After setWasLike this count includes the user's own like.
		 */
		public int getLikeCount();
		public boolean getWasLike();
		/**
		 * Changing the state also moves the like count by one, so the count includes the user.
		 */
		public void setWasLike(boolean wasLike);
	}

	/**
	 * One post, which is also the feed of its comments.
	 */
	public interface IFacebookFeedItemData extends IFacebookCommentsItemData, IPageFeedData<Void, IFacebookCommentsItemData> {

		/**
		 * Called only when a reply carries a like count.
		 */
		public interface LikesCallback {
			void updateLikes(int likesCount);
		}

		public IUser getUser();
		public String getMessage();
		/**
		 * @return The name of the post's link
		 */
		public String getName();
		public String getLink();
		public String getPicture();
		/**
		 * @return The video's URL, blank unless the post is a video
		 */
		public String getVideoUrl();
		public SocialInfo getShareInfo();
		public long getTimeInMilliSeconds();
		/**
		 * Raised by updateComment and replaced by the "total" of each comments reply.
		 */
		public int getCommentsCount();
		/**
		 * @return Whether the likes count is a lower bound (shown with a "+")
		 */
		public boolean getLikesPlusSign();
		public void setLikesPlusSign(boolean plusSign);
		/**
		 * Whether the comments count is a lower bound.
		 */
		public boolean getCommentsPlusSign();
		public void setCommentsPlusSign(boolean plusSign);
		/**
		 * False when the server sent no "canLike"; likewise "canComment" for the method below.
		 */
		public boolean getIsLikeable();
		public boolean getIsCommentable();
		/**
		 * Counts a comment the user just posted and drops the loaded comments, so they load again
		 * with it.
		 */
		public void updateComment();
		/**
		 * Asks the server for the post's like count, keeps it and then calls back on the UI thread.
		 */
		public void serviceGetLikesCount(LikesCallback callback);
	}
}
