/*
 * Turns the page JSON into feeds of Facebook posts, each feed also keeping the latest page card
 * from its replies. Each post carries its author, like and comment state, and owns a nested
 * comments feed. That nested feed calls the same service with the post's id and updates the post's
 * comment count from each reply. Like state and counts change in memory when the user acts, and
 * serviceGetLikesCount replaces the count with the server's. Every request here uses one service
 * name.
 */
package com.zalnovio.app.pages.facebook.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feed of posts per "meta.items" entry. Posts and the page card come from the Facebook service
 * with the feed's url; a post's comments and like count come from the same service with the
 * post's id. Every feed keeps what it loaded and asks for the next page at its next-page URL.
 */
public class FacebookPageDataImpl extends FeedsPageDataImpl<IFacebookPageData.IFacebookFeedData> implements IFacebookPageData {

	/**
	 * Shared by the posts feeds, each post's comments feed and the like-count request.
	 */
	private static final String SERVICE_NAME = "CMS_FACEBOOK_GET";

	public FacebookPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	@Override
	protected IFacebookFeedData createFeedData(JSONObject feedJson) {
		return new FacebookFeedDataImpl(feedJson);
	}

	/**
	 * A page's posts; each reply may carry the page card under "header".
	 */
	private static class FacebookFeedDataImpl extends PageFeedDataImpl<IFacebookFeedItemData> implements IFacebookFeedData {

		/**
		 * Null until a reply carries "header"; then replaced by each later reply that has one.
		 */
		private IFacebookHeader mHeader;

		FacebookFeedDataImpl(JSONObject feedJson) {
			super(SERVICE_NAME, feedJson);
		}

		@Override
		protected IFacebookFeedItemData createFeedItem(JSONObject itemJson) {
			return new FacebookFeedItemDataImpl(itemJson);
		}

		@Override
		protected void onFeedReply(JSONObject data) {
			JSONObject header = data.optJSONObject("header");
			// A reply without "header" keeps the card from an earlier reply.
			if (header != null) {
				mHeader = new FacebookHeaderImpl(header);
			}
		}

		@Override
		public IFacebookHeader getHeader() {
			return mHeader;
		}
	}

	private static class FacebookHeaderImpl implements IFacebookHeader {

		private String mPicture;
		private String mTitle;
		private String mCategory;
		private int mLikesCount;

		/**
		 * Missing keys read as "" for the strings and 0 for the likes count.
		 */
		FacebookHeaderImpl(JSONObject json) {
			mPicture = json.optString("picture");
			mTitle = json.optString("title");
			mCategory = json.optString("category");
			mLikesCount = json.optInt("likesCount");
		}

		@Override
		public String getPicture() {
			return mPicture;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getCategory() {
			return mCategory;
		}

		@Override
		public int getLikesCount() {
			return mLikesCount;
		}
	}

	/**
	 * A comment; "time" is in seconds, "from" is its author.
	 */
	private static class FacebookCommentsItemDataImpl implements IFacebookCommentsItemData {

		/**
		 * Protected because the post subclass reads these for its author, message, time and
		 * comment requests.
		 */
		protected String mObjectId;
		protected String mFromName;
		protected String mFromPicture;
		protected String mMessage;
		protected long mTime;
		protected int mLikeCount;
		private boolean mWasLike;

		FacebookCommentsItemDataImpl(JSONObject json) {
			JSONObject from = json.optJSONObject("from");
			// With no "id" the object id is null.
			mObjectId = ParseUtils.getStringValueNotNull(json, "id", null);
			mFromName = ParseUtils.getStringValueNotNull(from, "name", EMPTY_STRING);
			mFromPicture = ParseUtils.getStringValueNotNull(from, "picture", EMPTY_STRING);
			mMessage = json.optString("message");
			// Seconds to milliseconds: 1500 becomes 1500000; a missing time gives 0.
			mTime = json.optLong("time") * 1000;
			mLikeCount = json.optInt("likesCount");
			mWasLike = json.optBoolean("userLikes");
		}

		@Override
		public String getObjectId() {
			return mObjectId;
		}

		@Override
		public String getFromName() {
			return mFromName;
		}

		@Override
		public String getFromPicture() {
			return mFromPicture;
		}

		@Override
		public String getCommentMessage() {
			return mMessage;
		}

		@Override
		public long getTime() {
			return mTime;
		}

		@Override
		public int getLikeCount() {
			return mLikeCount;
		}

		@Override
		public boolean getWasLike() {
			return mWasLike;
		}

		@Override
		public void setWasLike(boolean wasLike) {
			// The count only moves on a change. From 7 likes and not liked, setWasLike(true) gives
			// 8, a second true keeps 8, and false brings it back to 7.
			if (wasLike != mWasLike) {
				mLikeCount += wasLike ? 1 : -1;
			}
			mWasLike = wasLike;
		}
	}

	/**
	 * A post and the feed of its comments.
	 */
	private static class FacebookFeedItemDataImpl extends FacebookCommentsItemDataImpl implements IFacebookFeedItemData {

		private IUser mUser;
		private String mName;
		private String mLink;
		private String mPicture;
		private String mVideoUrl;
		private SocialInfo mShareInfo;
		private int mCommentsCount;
		private boolean mLikesPlusSign;
		private boolean mCommentsPlusSign;
		private boolean mIsLikeable;
		private boolean mIsCommentable;
		/**
		 * Built with a null URL (the cast selects the String constructor), so each request is
		 * identified by the post id that putFeedParams adds.
		 */
		private final PageFeedDataImpl<IFacebookCommentsItemData> mComments = new PageFeedDataImpl<IFacebookCommentsItemData>(SERVICE_NAME, (String) null) {

			@Override
			protected void putFeedParams(JSONObject params) throws JSONException {
				// mObjectId is read when a request is built, by which time the constructor has set
				// it.
				params.put("id", mObjectId);
			}

			@Override
			protected IFacebookCommentsItemData createFeedItem(JSONObject itemJson) {
				return new FacebookCommentsItemDataImpl(itemJson);
			}

			@Override
			protected void onFeedReply(JSONObject data) {
				// A reply without "total" keeps the current count.
				mCommentsCount = data.optInt("total", mCommentsCount);
			}
		};

		FacebookFeedItemDataImpl(final JSONObject json) {
			// The superclass fills id, author, message, time, like count and like state first; the
			// fields below are the post's own.
			super(json);
			mName = json.optString("name");
			mLink = json.optString("link");
			mPicture = json.optString("picture");
			mVideoUrl = json.optString("videoUrl");
			mShareInfo = SocialInfo.build(json.optJSONObject("socialInfo"));
			mCommentsCount = json.optInt("commentsCount");
			mLikesPlusSign = json.optBoolean("likesPlus");
			mCommentsPlusSign = json.optBoolean("commentsPlus");
			mIsLikeable = json.optBoolean("canLike");
			mIsCommentable = json.optBoolean("canComment");
			final JSONObject from = json.optJSONObject("from");
			// Name and picture come from the fields filled by the superclass; the account name is
			// read from the "from" object each time it is asked for.
			mUser = new IUser() {

				@Override
				public String getName() {
					return mFromName;
				}

				@Override
				public String getImageUrl() {
					return mFromPicture;
				}

				@Override
				public String getAccountName() {
					return ParseUtils.getStringValueNotNull(from, "id", EMPTY_STRING);
				}
			};
		}

		@Override
		public IUser getUser() {
			return mUser;
		}

		@Override
		public String getMessage() {
			// getMessage, getTitle and getCommentMessage all return this same text.
			return mMessage;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public String getPicture() {
			return mPicture;
		}

		@Override
		public String getVideoUrl() {
			return mVideoUrl;
		}

		@Override
		public SocialInfo getShareInfo() {
			return mShareInfo;
		}

		@Override
		public long getTimeInMilliSeconds() {
			return mTime;
		}

		@Override
		public int getCommentsCount() {
			return mCommentsCount;
		}

		@Override
		public boolean getLikesPlusSign() {
			return mLikesPlusSign;
		}

		@Override
		public void setLikesPlusSign(boolean plusSign) {
			mLikesPlusSign = plusSign;
		}

		@Override
		public boolean getCommentsPlusSign() {
			return mCommentsPlusSign;
		}

		@Override
		public void setCommentsPlusSign(boolean plusSign) {
			mCommentsPlusSign = plusSign;
		}

		@Override
		public boolean getIsLikeable() {
			return mIsLikeable;
		}

		@Override
		public boolean getIsCommentable() {
			return mIsCommentable;
		}

		@Override
		public void updateComment() {
			// Counted locally at once, so the post shows the new total before the comments load
			// again.
			mCommentsCount++;
			mComments.drop();
		}

		/**
		 * Asks for the post with no comments; the reply's "likesCount" is the current count.
		 */
		@Override
		public void serviceGetLikesCount(final LikesCallback callback) {
			JSONObject params = new JSONObject();
			try {
				params.put("id", mObjectId);
				params.put("take", 0);
			} catch (JSONException e) {
				// On a JSON error the request is still sent, with whatever params were set.
				Utils.Log.e(getClass().getName(), "Error: service execution params Json");
			}
			PageFeedDataImpl.request(SERVICE_NAME, params, true, null, new CallBack<JSONObject>() {

				@Override
				public void success(JSONObject result) {
					JSONObject data = result.optJSONObject("data");
					// Nothing changes and the callback is not called when the reply lacks
					// "likesCount" or the request fails.
					if (data != null && data.has("likesCount")) {
						// Overwrites the count that setWasLike moved locally.
						mLikeCount = data.optInt("likesCount");
						callback.updateLikes(mLikeCount);
					}
				}

				@Override
				public void fail(String errorMsg) {
				}
			});
		}

		@Override
		public void getFeedInitialItems(IPageFeedCallback<Void, IFacebookCommentsItemData> callback) {
			// The post's feed methods all go to mComments, so a post works as the feed of its
			// comments.
			mComments.getFeedInitialItems(callback);
		}

		@Override
		public void getFeedNextItems(IPageFeedCallback<Void, IFacebookCommentsItemData> callback) {
			mComments.getFeedNextItems(callback);
		}

		@Override
		public void refreshFeedItems(IPageFeedCallback<Void, IFacebookCommentsItemData> callback) {
			mComments.refreshFeedItems(callback);
		}

		@Override
		public int getFeedItemsCount() {
			return mComments.getFeedItemsCount();
		}

		@Override
		public IFacebookCommentsItemData getFeedItem(int index) {
			return mComments.getFeedItem(index);
		}

		@Override
		public String getTitle() {
			return mMessage;
		}
	}
}
