/*
 * Parses a reports page's JSON into an in-memory tree. The constructor reads the meta object's
 * items array into a list of report feeds. Each feed has a title, texts, an icon, an optional send
 * button, an optional success message and a list of form controls, and each control may have its
 * own list of caption/value items. All parsing happens once, in the constructor, which writes
 * straight into the private fields of the nested classes; the getters only return what was stored.
 * Missing keys become empty strings or false, while missing objects and arrays leave the matching
 * field null.
 */
package com.zalnovio.app.pages.reports.data;

import android.text.TextUtils;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsPageDataImpl extends PageDataImpl<IReportsPageData.IReportFeedData> implements IReportsPageData{
	
	private static final int DEAFULT_LAYOUT = 0;
	private static final String META_KEY = "meta";
	/**
	 * Feeds are kept in JSON order. The list stays null when the page JSON has no meta object, so
	 * getFeeds then returns null rather than an empty list.
	 */
	private List<IReportsPageData.IReportFeedData> mReportFeedsList;
		
	public ReportsPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		// Everything report-specific lives under meta.items; without a meta object no feed list is
		// created at all.
		JSONObject metaJson = pageDataJson.optJSONObject(META_KEY);
		if(metaJson != null) {
			JSONArray feedsJsonArray = metaJson.optJSONArray("items");
			// A meta object without an items array gives an empty feed list.
			int feedsArrayLength = (feedsJsonArray != null) ? feedsJsonArray.length() : 0;
			mReportFeedsList = new LinkedList<IReportsPageData.IReportFeedData>();
			for(int i = 0 ; i < feedsArrayLength ; i++) {
				// One feed is added per array slot, even when the slot is not an object. Such a
				// feed gets an empty title and description and leaves every other field null, so
				// the feed count always equals the array length.
				ReportFeedDataImpl newReportFeedData = new ReportFeedDataImpl();
				newReportFeedData.mTitle = "";
				newReportFeedData.mDescription = "";
				JSONObject feedJson = feedsJsonArray.optJSONObject(i);
				if(feedJson != null){
					newReportFeedData.mTitle = feedJson.optString("title", "");
					newReportFeedData.mDescription = feedJson.optString("desc", "");
					newReportFeedData.mId = feedJson.optString("reportId", "");
					newReportFeedData.mVersion = feedJson.optString("reportVersion", "");
					newReportFeedData.mName = feedJson.optString("name", "");
					newReportFeedData.mLogoImageUrl = feedJson.optString("icon", "");
					// The icon falls back to logoImgUrl when icon is absent or empty. For example,
					// {icon:"", logoImgUrl:"a.png"} gives "a.png"; if both are missing, optString
					// yields "".
					if (TextUtils.isEmpty(newReportFeedData.mLogoImageUrl)) {
						newReportFeedData.mLogoImageUrl = feedJson.optString("logoImgUrl");
					}
					JSONObject sendButtonJson = feedJson.optJSONObject("sendButton");
					// Without a sendButton object the feed's post button stays null, so callers
					// must handle a feed that has no button.
					if(sendButtonJson != null) {
						ReportFeedDataImpl.ReportFeedPostButtonImpl postButton = new ReportFeedDataImpl.ReportFeedPostButtonImpl();
						postButton.mCation = sendButtonJson.optString("caption", "");
						newReportFeedData.mPostButton = postButton;
					}
					
					JSONObject successJson = feedJson.optJSONObject("success");
					// The success message is set only when a success object exists; otherwise it
					// stays null.
					if(successJson != null) {
						newReportFeedData.mSuccessMessage = getStringValueNotNull(successJson, "message", null);
					}
					
					JSONArray controlsListJson = feedJson.optJSONArray("controls");
					// Controls keep the array's order. A feed without a controls array has a null
					// controls list, not an empty one.
					if(controlsListJson != null){
						
						int controlsListLength = controlsListJson.length();
						List<IReportFeedData.IReportControl> controlsList = new ArrayList<IReportFeedData.IReportControl>();
						for(int j = 0 ; j < controlsListLength ; j++) {
							JSONObject controlJson = controlsListJson.optJSONObject(j);
							ReportFeedDataImpl.ReportControlImpl reportControl = new ReportFeedDataImpl.ReportControlImpl();
							reportControl.mId = controlJson.optString("id", "");
							reportControl.mCation = controlJson.optString("caption", "");
							reportControl.mType = controlJson.optString("type", "");
							reportControl.mSubType = controlJson.optString("subType", "");
							// The mandatory and active flags default to false when the keys are
							// absent.
							reportControl.mIsMandatory = controlJson.optBoolean("isMandatory", false);
							reportControl.mIsActive = controlJson.optBoolean("isActive", false);
							
							JSONArray itemsJsonArray = controlJson.optJSONArray("items");
							// For example, items
							// [{caption:"Yes",value:"1"},{caption:"No",value:"0"}] yields two
							// items in that order. A control without an items array keeps a null
							// item list.
							if(itemsJsonArray != null){
								int itemsArrayLength = itemsJsonArray.length();
								
								List<IReportFeedData.IReportControl.IReportControlItem> itemsList = new ArrayList<IReportFeedData.IReportControl.IReportControlItem>();


								for(int k = 0 ; k < itemsArrayLength ; k++){
									JSONObject itemJson = itemsJsonArray.optJSONObject(k);
									ReportFeedDataImpl.ReportControlImpl.ReportControlItemImpl item = new ReportFeedDataImpl.ReportControlImpl.ReportControlItemImpl();
									
									item.mCaption = itemJson.optString("caption", "");
									item.mValue = itemJson.optString("value", "");
									itemsList.add(item);
								}
								reportControl.mItems = itemsList;
							}
								
							controlsList.add(reportControl);
							
						}
						newReportFeedData.mControlsList = controlsList;
						
					}
				}
				mReportFeedsList.add(newReportFeedData);
			}
		}
	}

	@Override
	public List<IReportsPageData.IReportFeedData> getFeeds() {
		return mReportFeedsList;
	}
	
	@Override
	public int getLayout() {
		return DEAFULT_LAYOUT;
	}
	
	/**
	 * Plain holder that the outer constructor fills field by field. It has no setters, so only the
	 * enclosing class, which can reach these private fields, populates it.
	 */
	private static class ReportFeedDataImpl implements  IReportsPageData.IReportFeedData {
		
		private String mTitle;
		private String mDescription;
		private String mId;
		private String mVersion;
		private String mName;
		private String mLogoImageUrl;
		private String mSuccessMessage;
		private IReportsPageData.IReportFeedData.IReportFeedPostButton mPostButton;
		private List<IReportsPageData.IReportFeedData.IReportControl> mControlsList;

		
		@Override
		public String getTitle() {
			return mTitle;
		}
		
		/**
		 * The report feed has no paged items: these hooks never call their callback, the count is
		 * zero and every index returns null.
		 */
		@Override
		public void getFeedInitialItems(IPageData.IPageFeedData.IPageFeedCallback<Void, Void> callback) {
		}

		@Override
		public void refreshFeedItems(IPageData.IPageFeedData.IPageFeedCallback<Void, Void> callback) {
		}

		@Override
		public void getFeedNextItems(IPageData.IPageFeedData.IPageFeedCallback<Void, Void> callback) {
		}

		@Override
		public int getFeedItemsCount() {
			return 0;
		}

		@Override
		public Void getFeedItem(int itemIndex) {
			return null;
		}
		
		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getName() {
			return mName;
		}
		
		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getLogoImageUrl() {
			return mLogoImageUrl;
		}

		@Override
		public String getVersion() {
			return mVersion;
		}

		@Override
		public String getSuccessMessage() {
			return mSuccessMessage;
		}

		@Override
		public IReportFeedData.IReportFeedPostButton getPostButton() {
			return mPostButton;
		}
		
		@Override
		public List<IReportFeedData.IReportControl> getControlsList() {
			return mControlsList;
		}
		
		/**
		 * Holds only the send button's caption, which is empty when the JSON has none.
		 */
		private static class ReportFeedPostButtonImpl implements IReportsPageData.IReportFeedData.IReportFeedPostButton {

			private String mCation;
			@Override
			public String getCaption() {
				return mCation;
			}
		}
		
		private static class ReportControlImpl implements IReportFeedData.IReportControl {

			private String mCation;
			private String mType;
			private String mSubType;
			private String mId;
			private boolean mIsMandatory;
			private boolean mIsActive;
			private List<IReportFeedData.IReportControl.IReportControlItem> mItems;

			@Override
			public String getCaption() {
				return mCation;
			}
			
			@Override
			public String getType() {
				return mType;
			}
			
			@Override
			public String getSubType() {
				return mSubType;
			}
			
			@Override
			public String getId() {
				return mId;
			}
			
			@Override
			public boolean isMandatory() {
				return mIsMandatory;
			}
			
			@Override
			public boolean isActive() {
				return mIsActive;
			}
			
			@Override
			public List<IReportFeedData.IReportControl.IReportControlItem> getItems() {
				return mItems;
			}

			private static class ReportControlItemImpl implements IReportFeedData.IReportControl.IReportControlItem {

				private String mCaption;
				private String mValue;
				
				@Override
				public String getCaption() {
					return mCaption;
				}

				@Override
				public String getValue() {
					return mValue;
				}
			}
		}

	}

}
