/*
 * Builds a video page from JSON: the page's meta object supplies a layout and a list of feed
 * descriptors, each turned into a VideoFeedDataImpl. A feed holds only its id, title, source URL
 * and open-search flag until one of its fetch methods calls the CMS_MEDIA_VIDEO_GET service
 * through the injected IServices. Every fetch goes through getFeedItemsInner, whose success
 * handler parses the returned data into VideoFeedItemDataImpl items and updates the feed's
 * next-page URL and total. The caller-specific wrapper then replaces or extends the feed's cached
 * item list before passing the result on. getFeedItemsCount and getFeedItem read that cache, so
 * they reflect only completed fetches.
 */
package com.zalnovio.app.pages.video.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPageDataImpl extends PageDataImpl<IVideoPageData.IVideoFeedData> implements IVideoPageData {

	/**
	 * Key of the JSON array holding entries, used both for feed descriptors in the page meta and
	 * for video items in a service response.
	 */
	private static final String ITEMS_ARR_KEY = "items";
	
	private int mLayout;
	/**
	 * Stays null when the page JSON has no meta object or no items array, so getFeeds can return
	 * null.
	 */
	private List<IVideoFeedData> mFeedsList;
	
	public VideoPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		
		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		// Set before the meta check so a page without meta still has a layout; a meta without
		// pageLayout also falls back to DEFAULT_LAYOUT.
		mLayout = DEFAULT_LAYOUT;
		if (metaJson != null) {
			mLayout = metaJson.optInt("pageLayout", DEFAULT_LAYOUT);
			JSONArray itemsJsonArr = metaJson.optJSONArray(ITEMS_ARR_KEY);
			if (itemsJsonArr != null) {
				int itemsArrLen = itemsJsonArr.length();
				mFeedsList = new LinkedList<IVideoFeedData>();
				for (int i = 0; i < itemsArrLen; ++i) {
					
					JSONObject itemJson = itemsJsonArr.optJSONObject(i);
					
					VideoFeedDataImpl newVideoFeed;
					// Entries that are not JSON objects still produce an empty feed, keeping feed
					// positions aligned with the array indexes.
					if (itemJson == null) {
						newVideoFeed = new VideoFeedDataImpl();
					} else {
						newVideoFeed = new VideoFeedDataImpl(itemJson);
					}
					
					// i equals the current list size at every step, so this insert appends.
					mFeedsList.add(i, newVideoFeed);
				}
			}
		}
	}

	@Override
	protected int getDefaultFeedNavigation() {
		return FEED_NAVIGATION_PAGER;
	}
	
	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IVideoFeedData> getFeeds() {
		return mFeedsList;
	}
	
	/**
	 * One video entry from a service response; all fields are read once in the constructor.
	 */
	private static class VideoFeedItemDataImpl implements IVideoFeedItemData {

		private String mVideoImage;
		private String mVideoTitle;
		private String mVideoDescription;
		private String mVideoUrl;
		private String mVideoDuration;
		private int mVideoDurationInt;
		private long mVideoTime;
		/**
		 * Stays 0 when the entry has no info.stats object; becomes -1 when stats exists but lacks
		 * a view count.
		 */
		private int mVideoNumOfViews = 0;
		private SocialInfo mSocialInfo;
		
		public VideoFeedItemDataImpl(JSONObject videoData) {
			
			mVideoImage = videoData.optString("mediumThumbnail");
			mVideoTitle = videoData.optString("title");
			mVideoDescription = videoData.optString("description");
			// A missing duration is stored as -1.
			mVideoDurationInt = videoData.optInt("duration", -1);
			mVideoDuration = secondsToString(mVideoDurationInt);
			mVideoTime = videoData.optLong("time", 0);
			
			// A direct link takes precedence; only when this lookup yields null is the stream
			// object's url used, and optString gives an empty string if stream lacks url.
			mVideoUrl = getStringValueNotNull(videoData, "link", null);
			if (mVideoUrl == null) {
				JSONObject stream = videoData.optJSONObject("stream");
				if (stream != null) {
					mVideoUrl = stream.optString("url");
				}
			}
			
			JSONObject info = videoData.optJSONObject("info");
			if (info != null) {
				JSONObject stats = info.optJSONObject("stats");
				if (stats != null) {
					mVideoNumOfViews = stats.optInt("view", -1);
				}
			}
			
			mSocialInfo = SocialInfo.build(videoData.optJSONObject("socialInfo"));
		}
		
		/**
		 * Formats whole seconds as minutes and zero-padded seconds, e.g. 125 gives 125/60 = 2 and
		 * 125%60 = 5, hence "2:05"; minutes are not split into hours, so 3725 gives "62:05".
		 */
		public String secondsToString(int time) {
		    int minutes = time / 60;
		    int seconds = time % 60;
		    return String.format("%d:%02d", minutes, seconds);
		}
		
		@Override
		public String getVideoImage() {
			return mVideoImage;
		}

		@Override
		public String getVideoTitle() {
			return mVideoTitle;
		}

		@Override
		public String getVideoDescription() {
			return mVideoDescription;
		}

		@Override
		public String getVideoUrl() {
			return mVideoUrl;
		}

		@Override
		public String getVideoDuration() {
			return mVideoDuration;
		}

		@Override
		public int getVideoDurationInt() {
			return mVideoDurationInt;
		}

		@Override
		public long getVideoTime() {
			return mVideoTime;
		}
		
		@Override
		public int getNumberOfViews() {
			return mVideoNumOfViews;
		}

		@Override
		public SocialInfo getSocialInfo() {
			return mSocialInfo;
		}
	}
			
	
	public static class VideoFeedDataImpl implements IVideoFeedData {

		private static final String VIDEO_SERVICE_NAME = "CMS_MEDIA_VIDEO_GET";
		
		private static final String PARAM_PARAMS = "params";
		private static final String PARAM_SKIP = "skip";
		private static final String PARAM_TAKE = "take";
		private static final String PARAM_URL = "url";
		/**
		 * Sent as deviceType in every service request.
		 */
		private static final int PARAM_ANDROID_DEVICE_TYPE = 2;
		
		/**
		 * Cache of items loaded so far, in server order; replaced on initial load and refresh,
		 * appended on next-page loads.
		 */
		private List<IVideoFeedItemData> mFeedItems = new ArrayList<IVideoFeedItemData>();
		/**
		 * Next-page URL from the last parsed response; blank or null means no further page.
		 */
		private String mNextUrl;
		private String mTitle;
		private int mTotalNumOfVideos;
		private String mId;
		private String mUrl;
		private boolean mIsOpenSearch;
		/**
		 * Page size for every request, since all fetches go through the four-argument
		 * getFeedItemsInner.
		 */
		private static final int INITIAL_TAKE = 25;
		
		public VideoFeedDataImpl() {
		}
		
		/**
		 * The descriptor's params object holds the source url passed to the service, plus a nested
		 * params object carrying isOpenSearch; a missing params object leaves mUrl null and
		 * mIsOpenSearch false.
		 */
		public VideoFeedDataImpl(JSONObject videoInfo) {
			this();
			mId = getStringValueNotNull(videoInfo, "id", "");
			mTitle = getStringValueNotNull(videoInfo, "title", "");
			JSONObject paramsJson = videoInfo.optJSONObject(PARAM_PARAMS);
			if(paramsJson != null)
			{
				mUrl = paramsJson.optString(PARAM_URL);
				JSONObject params = paramsJson.optJSONObject(PARAM_PARAMS);
				if (params != null)
				{
					mIsOpenSearch = params.optBoolean("isOpenSearch");
				}
			}
		}
		
		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, IVideoFeedItemData> callback) {
			// try to get data, if we have locally, just send it back
			boolean hasMore = false;
			if (mFeedItems != null && mFeedItems.size() > 0) {
				
				// hasMore comes from mNextUrl as left by the last parse, not from comparing the
				// cache size with the total.
				if(!Utils.Strings.isBlankString(mNextUrl))
				{
					hasMore = true;
				}
				
				callback.getFeedItemsResult(null, mFeedItems, hasMore);
			} else {
				// Empty cache: the first page (skip 0) may come from the service cache; a null
				// list is still forwarded but leaves the cache untouched.
				getFeedItemsInner(new IPageFeedCallback<Void, IVideoFeedItemData>() {

					@Override
					public void getFeedItemsResult(Void pageFeedHeaderData, List<IVideoFeedItemData> feedItemsList,
							boolean hasMore) {
						
						if (feedItemsList != null) {
							mFeedItems.clear();
							mFeedItems.addAll(feedItemsList);
						}
						
						callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
					}
					
				}, 0, false, false);
			}
		}

		@Override
		public void refreshFeedItems(final IPageFeedCallback<Void, IVideoFeedItemData> callback) {
			// Goes to the network from skip 0 and, on success, swaps the whole cache, discarding
			// pages loaded earlier.
			getFeedItemsInner(new IPageFeedCallback<Void, IVideoFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IVideoFeedItemData> feedItemsList,
						boolean hasMore) {

					if (feedItemsList != null) {
						mFeedItems.clear();
						mFeedItems.addAll(feedItemsList);
					}
					
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
				
			}, 0, true, false);
		}

		@Override
		public void getFeedNextItems(final IPageFeedCallback<Void, IVideoFeedItemData> callback) {
			// Requests the page after the cached items using mNextUrl as override URL; e.g. with
			// 25 cached items this sends skip 25, take 25 and appends the result.
			getFeedItemsInner(new IPageFeedCallback<Void, IVideoFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IVideoFeedItemData> feedItemsList,
						boolean hasMore) {
					if (feedItemsList != null) {
						mFeedItems.addAll(feedItemsList);
					}
					
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
				
			}, mFeedItems.size(), true, true);
			
		}

		private void getFeedItemsInner(final IPageFeedCallback<Void, IVideoFeedItemData> callback, int skip, boolean forceNetwork, boolean useOverrideUrl) {
			getFeedItemsInner(callback, INITIAL_TAKE, skip, forceNetwork, useOverrideUrl);
		}
		
		private void getFeedItemsInner(final IPageFeedCallback<Void, IVideoFeedItemData> callback, int take, int skip, boolean forceNetwork, boolean useOverrideUrl) {
			
			// create service params; a failure here is only logged and the service is still called
			JSONObject executionParams = new JSONObject();
			JSONObject params = new JSONObject();
			try {
				
				executionParams.put("deviceType", PARAM_ANDROID_DEVICE_TYPE);
				executionParams.put(PARAM_TAKE, take);
				executionParams.put(PARAM_SKIP, skip);
				executionParams.put(PARAM_URL, mUrl);
				
				params.put("isOpenSearch", mIsOpenSearch);
				
				// The service expects params as a JSON string, not a nested object.
				executionParams.put(PARAM_PARAMS, params.toString());
				
			} catch (JSONException e) {
				Utils.Log.e(getClass().getName(), "Error: service execution params Json");
			}
			
			try {
				// The IServices instance is resolved on every call; the trailing arguments pick a
				// fetch policy and, for next-page loads only, the override URL.
				Injector.getInstance().inject(IServices.class).executeService(VIDEO_SERVICE_NAME, executionParams, 
						new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {
						
						List<IVideoFeedItemData> feedItemsList = parseFeedsResult(result.optJSONObject("data"));
						// Must run after parseFeedsResult, which resets and then reassigns
						// mNextUrl from this response.
						boolean hasMore = !Utils.Strings.isBlankString(mNextUrl);
						
						callback.getFeedItemsResult(null, feedItemsList, hasMore);
					}

					@Override
					public void fail(String errorMsg) {
						// Failure reports a null list and no more pages, which the wrappers treat
						// as leaving the cache unchanged.
						callback.getFeedItemsResult(null, null, false);
					}
					
				}, 
				null, 
				forceNetwork ? IServices.FETCH_POLICY_NETWORK : IServices.FETCH_POLICY_CACHE, 
				useOverrideUrl ? mNextUrl : null);
				
			} catch (Exception e) {
				// internal error, indicates we can not fetch data for this feed at the moment
				callback.getFeedItemsResult(null, null, false);
			}
		}
		
		private List<IVideoFeedItemData> parseFeedsResult(JSONObject resultJson) {
			// Cleared first so a response without paging ends pagination; with paging but no next,
			// optString's "" default also reads as blank.
			mNextUrl = null;
			
			JSONObject paginObj = resultJson.optJSONObject("paging");
			if (paginObj != null) {
				mNextUrl = paginObj.optString("next", "");
			}
			
			// Total reported by the server, returned by getFeedVideosNumber; 0 when absent.
			mTotalNumOfVideos = resultJson.optInt("total", 0);
			
			// Stays null when the response has no items array, which callers distinguish from an
			// empty list by not touching the cache.
			List<IVideoFeedItemData> feedItemsList = null;
			JSONArray itemsJsonArray = resultJson.optJSONArray(ITEMS_ARR_KEY);
			if (itemsJsonArray != null) {
				int itemsArrLen = itemsJsonArray.length();
				feedItemsList = new LinkedList<IVideoFeedItemData>();
				for (int i = 0; i < itemsArrLen; ++i) {
					
					// Each entry is passed through optJSONObject; a non-object entry still gets an
					// empty item, so item positions match the skip of the next page.
					JSONObject itemJson = itemsJsonArray.optJSONObject(i);
					IVideoFeedItemData newItemData = new VideoFeedItemDataImpl(itemJson == null ? new JSONObject() : itemJson);
					
					feedItemsList.add(newItemData);
				}
			}
			
			return feedItemsList;
		}

		@Override
		public int getFeedItemsCount() {
			 return mFeedItems == null ? 0 : mFeedItems.size();
		}

		@Override
		public IVideoFeedItemData getFeedItem(int itemIndex) {
			// Indexes the cache directly; an index outside 0 to getFeedItemsCount() - 1 throws
			// IndexOutOfBoundsException.
			return mFeedItems.get(itemIndex);
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getFeedTitle() {
			return mTitle;
		}

		@Override
		public int getFeedVideosNumber() {
			return mTotalNumOfVideos;
		}

		@Override
		public int getNumberOfVideosInChannel() {
			// Returns 0 for every feed of this type; the server total is exposed through
			// getFeedVideosNumber.
			return 0;
		}
	}
}
