/*
 * Shows a Facebook page's feed as a list: a header with the page's picture, title, category and
 * like count, then one row per post with its author, picture, message, link, counts, age and
 * like/comment actions. The base list fragment gets layout maps per view type, where each type
 * maps to a pair of a layout and its _rtl variant. processNewRowType stores a view holder on the
 * row view under VIEW_HOLDER_TAG, and bindRow reads it back to fill the row. Like, unlike and
 * comment taps send requests through the FacebookRequest singleton with this fragment as listener,
 * and onComplete applies the result to the matching post in the controller's active feed.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the SDK results of its own like, unlike and comment requests; the state object of every
 * callback is the FacebookRequest.RequestEntry handed over when the request was made.
 */
public class FacebookListFragment extends BaseListFragment<IFacebookPageData.IFacebookFeedItemData> implements AsyncFacebookRunner.RequestListener
{         
    public FacebookListFragment(IFragmentListController iFragmentListController){
    	super(iFragmentListController);
    }

	
	/**
	 * Declares a single header type, 0, which getHeaderType returns for every feed.
	 */
	@Override
	public Map<Integer,Pair<Integer,Integer>> getHeaderViewTypesMap(){
		Map<Integer,Pair<Integer,Integer>> typeToLyouts = new HashMap<Integer,Pair<Integer,Integer>>();
		typeToLyouts.put(0, new Pair<Integer,Integer>(R.layout.facebook_list_header, R.layout.facebook_list_header_rtl));
		return typeToLyouts;
	}
	
	@Override
	public int getHeaderType(IPageData.IPageFeedData feedData) {
		return 0;
	}
	
	@Override
	public boolean bindHeaderView(View headerView, IPageData.IPageFeedData feedData,
			int headerType) {
		
		// Casts to the Facebook feed type, so a feed of any other kind throws ClassCastException
		// here.
		IFacebookPageData.IFacebookHeader fbHeaderEntry = ((IFacebookPageData.IFacebookFeedData)feedData).getHeader();
		if(fbHeaderEntry != null)
		{
			// Setting VISIBLE explicitly undoes an earlier GONE applied to this same view when a
			// previous feed had no header.
			headerView.setVisibility(View.VISIBLE);
			ImageView fbHeaderImage = (ImageView)headerView.findViewById(R.id.facebook_list_header_picture);
			Utils.UI.setImage(fbHeaderImage, fbHeaderEntry.getPicture(), 4);
			
			setValueIfNotEmpty(headerView.findViewById(R.id.facebook_list_header_title), fbHeaderEntry.getTitle());
			
			setValueIfNotEmpty(headerView.findViewById(R.id.facebook_list_header_catagory), fbHeaderEntry.getCategory());
	
			// The localized label and the formatted number go into two separate views.
			setValueIfNotEmpty(headerView.findViewById(R.id.facebook_list_header_likes_count_text), 
					LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookPageLikesCount", null)); 
			
			setValueIfNotEmpty(headerView.findViewById(R.id.facebook_list_header_likes_count), 
					LocalizationManager.getInstance().formatNumber(fbHeaderEntry.getLikesCount()));
		}
		else
		{
			headerView.setVisibility(View.GONE);
		}
		
		return false;
	}
	
	@Override
	public Map<Integer,Pair<Integer,Integer>> getRowViewTypesMap(){
		 Map<Integer,Pair<Integer,Integer>> typeToLayouts = new HashMap<Integer,Pair<Integer,Integer>>();
		 // there are 2 different layouts in the facebook page but currently we use the same layout
		 // all the time so both type will use the same resource layout 
		 typeToLayouts.put(0, 	new Pair<Integer,Integer>(R.layout.facebook_page_list_item, 
				 													R.layout.facebook_page_list_item_rtl));
		 // dummy to make sure we dont have problems in the recycled views.
		 typeToLayouts.put(1, 	new Pair<Integer,Integer>(R.layout.facebook_page_list_item, 
				 													R.layout.facebook_page_list_item_rtl));

		return typeToLayouts;
	}

	/**
	 * Caches a row's child views so each bind skips the findViewById lookups; mQuery is an AQuery
	 * bound to the row view and loads the post picture asynchronously.
	 */
	private static class FacebookViewHolder
	{
		ImageView fromPicture;
		ImageView picture;
		TextView fromName;
		TextView message;
		TextView link;
		TextView likesCount;
		TextView commentsCount;
		TextView time;
		
        TextView likeText;
        TextView commentText;
      
        AQuery mQuery;
	}
	
	@Override
	public void processNewRowType(View convertView, int type){
		FacebookViewHolder holder = new FacebookViewHolder();
		holder.fromPicture = (ImageView)convertView.findViewById(R.id.facebook_list_item_from_picture);
		holder.picture = (ImageView)convertView.findViewById(R.id.facebook_list_item_photo);
		holder.fromName = (TextView)convertView.findViewById(R.id.facebook_list_item_from_name);
		holder.message = (TextView)convertView.findViewById(R.id.facebook_list_item_message);
		// In multi-pane mode messages are cut to three lines with a trailing ellipsis; this is set
		// once when the holder is made, not on each bind.
		if(mIsMultiPane){
			holder.message.setMaxLines(3);
			holder.message.setEllipsize(TextUtils.TruncateAt.END);
		}
		holder.link = (TextView)convertView.findViewById(R.id.facebook_list_item_name);
		holder.likesCount = (TextView)convertView.findViewById(R.id.facebook_list_item_likes_count);
		holder.commentsCount = (TextView)convertView.findViewById(R.id.facebook_list_item_comment_count);
		holder.time = (TextView)convertView.findViewById(R.id.facebook_list_item_time);
		holder.likeText = (TextView) convertView.findViewById(R.id.facebook_list_item_like_text);
	
		holder.commentText = (TextView) convertView.findViewById(R.id.facebook_list_item_comment_text);
		
		holder.mQuery = new AQuery(convertView);	
		// bindRow reads the holder back from this tag and casts it, so every row view must pass
		// through here before it is bound.
		convertView.setTag(VIEW_HOLDER_TAG, holder);
		
		ViewGroup convertViewVg = (ViewGroup)convertView;
		
		// Type 0 is the row actually used; the first child's tag carries the colour key names for
		// its background and border.
		if (type == 0)
        {
        	//we want external edges for the item (margins white bg.)
        	convertViewVg.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
        	addRoundEdges(convertViewVg);        		
        }
        else 
        {
        	// this is a dummy and will never be used.
        	convertView.setPadding(0, 0, 0, 0);
        	convertViewVg.getChildAt(0).setTag("clr_contTypeA_bg clr_contTypeA_brdr");
        }
	}

	@Override
	public void bindRow(View convertView, int type,
			final IFacebookPageData.IFacebookFeedItemData object, int position, ViewGroup parent) {
		
		// Holder created earlier in processNewRowType for this row view.
		final FacebookViewHolder holder = (FacebookViewHolder)convertView.getTag(VIEW_HOLDER_TAG);
		
		LocalizationManager localizationManager = LocalizationManager.getInstance();
		
		// Assumes every feed item has a user.
		Utils.UI.setImage(holder.fromPicture, object.getUser().getImageUrl(), 4);
		
		if(!Utils.Strings.isBlankString(object.getPicture())){
			// visible() is needed because a recycled row may have had the image hidden by the else
			// branch. In AQuery's image call the arguments turn the memory cache off, keep the
			// file cache on, request no target width and give no fallback image.
			holder.mQuery.id(holder.picture).visible().image( 
					object.getPicture(), 
							false, 
							true, 
							0, 
							0, new BitmapAjaxCallback() {
								@Override
						        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status)
						        {
						         	// The video flag is read from the item captured at bind time
						         	// and passed on to getBitmap, which fits the bitmap to the
						         	// item image width and maximum height dimension resources.
						         	boolean hasVideo = !Utils.Strings.isBlankString(object.getVideoUrl());
						         	iv.setImageBitmap(Utils.UI.getBitmap(iv.getResources(), bm, R.dimen.facebook_list_item_image_width, R.dimen.facebook_list_item_image_max_height,hasVideo));
						        }
						    }).clicked(new View.OnClickListener(){
				
								// A post with a video opens its URL in an external viewer;
								// otherwise a one-image gallery is shown with the post's message
								// and share texts, empty when it has none.
								@Override
								public void onClick(View v) {
						        	if(!Utils.Strings.isBlankString(object.getVideoUrl())){
						        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(object.getVideoUrl()));
										startActivity(intent);
						        	}
						        	else{
						        		// An item without share info gets an empty SocialInfo, so
						        		// the getters below are not called on null.
						        		SocialInfo shareInfo = object.getShareInfo() != null ? object.getShareInfo() : new SocialInfo();
						        		// Opens the gallery at index 0, with one-element arrays
						        		// for picture, caption and share fields; the third array
						        		// holds an empty string.
						        		Utils.Navigation.showGallery(getActivity(),
						        				0,
						        				new String[]{object.getPicture()}, 
						        				new String[]{object.getMessage()},
												new String[]{""},
												new String[]{shareInfo.getTitle()},
												new String[]{shareInfo.getEmailSubject()},
												new String[]{shareInfo.getFbDesc()});
						        	}
								}
			
							});
		}else{
			holder.picture.setVisibility(View.GONE);
		}

		// Name, message and link go through setValueIfNotEmpty rather than setText directly.
		setValueIfNotEmpty(holder.fromName, object.getUser().getName());
		setValueIfNotEmpty(holder.message, object.getMessage());
		setValueIfNotEmpty(holder.link, object.getName());
		
		// When the plus flag is set, "+" is prepended to whatever formatNumber returns for the
		// count; comments below follow the same rule.
		if (object.getLikesPlusSign())
			holder.likesCount.setText("+" + localizationManager.formatNumber(object.getLikeCount()));
		else
			holder.likesCount.setText(localizationManager.formatNumber(object.getLikeCount()));
		
		if (object.getCommentsPlusSign())
			holder.commentsCount.setText("+" + localizationManager.formatNumber(object.getCommentsCount()));
		else
			holder.commentsCount.setText(localizationManager.formatNumber(object.getCommentsCount()));
		
		// Milliseconds become whole seconds before formatting, e.g. 90500 ms gives 90 s; the
		// remainder is dropped by integer division.
		holder.time.setText(Utils.DateTime.toTimeAgo(object.getTimeInMilliSeconds() / 1000));
		
		holder.commentText.setText(localizationManager.getTranslatedString("HtmlTextFacebookAddCommentButton", null));
		
		// An item already liked shows the unlike label, otherwise the like label.
		String likeOrUnlikeText = object.getWasLike() ? localizationManager.getTranslatedString("HtmlTextFacebookUnikeComment", null) : localizationManager.getTranslatedString("HtmlTextFacebookLikePostButton", null);
		
		holder.likeText.setText(likeOrUnlikeText);
		
		// Like and comment listeners are only attached when the item has an object id, and each
		// only when the item allows that action; a recycled row drops its earlier item's.
		holder.likeText.setOnClickListener(null);
		holder.commentText.setOnClickListener(null);
		if (object.getObjectId() != null)
		{
			final FacebookRequest facebookRequest = FacebookRequest.getInstance();
			
			if (object.getIsLikeable())
			{
				holder.likeText.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// wasLike is read at click time, not bind time, so after onComplete flips
						// it, the same listener sends the opposite request.
						if (object.getWasLike())
						{
							// Request type codes here are 0 like, 1 comment and 2 unlike;
							// onComplete switches on the same codes.
							FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(object.getObjectId(), 2);
							
							facebookRequest.unlikeItem(object.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());
						}
						else
						{
							FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(object.getObjectId(), 0);
							
							facebookRequest.likeItem(object.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());
						}
					}
				});
			}
			
			if (object.getIsCommentable())
			{
				holder.commentText.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(object.getObjectId(), 1);
						
						FacebookRequest.getInstance().showDialog(object.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());
					}
				});
			}
		}
	}
	
	@Override
	public void onComplete(String response, Object state) 
	{
		// Every request sent from bindRow passes a RequestEntry as state, so this cast holds for
		// them.
		final FacebookRequest.RequestEntry requestEntry = (FacebookRequest.RequestEntry)state;
		
		boolean isSucceeded = false;
		
		try 
		{
			// A non-JSON body such as the literal "true" throws JSONException here, which is
			// logged and leaves isSucceeded false; the check below still accepts that literal.
			JSONObject object  = new JSONObject(response);
			
			// A JSON reply counts only when it carries the new object's id, so a Graph error
			// body is no success.
			if (object.has("id")) 
			{
				isSucceeded = true;
			}
			else
			{
				isSucceeded = false;
			}
		}
		catch (JSONException e) 
		{
			Utils.Log.e("FacebookRequest", "failure: ", e);
		}
		
		// Succeeds for a JSON reply with an id or a bare "true" body; e.g. a JSON error body
		// without id ends in the "unable to post" toast.
		if (isSucceeded || (response != null && response.equals("true")))
		{
			IFacebookPageData.IFacebookFeedItemData changedEntry = null;
			
			// Scans the active feed in order and stops at the first item whose object id matches.
			IPageData.IPageFeedData feedData = mController.getActiveFeed();
			
			for (int i = 0 ; i < feedData.getFeedItemsCount() ; i ++)
			{
				IFacebookPageData.IFacebookFeedItemData entry = (IFacebookPageData.IFacebookFeedItemData)feedData.getFeedItem(i);
				
				// Compares the request's id with the stored id, so an item without an id matches
				// no request.
				if (requestEntry.getObjectId().equals(entry.getObjectId()))
				{
					changedEntry = entry;
					
					break;
				}
			}
			
			// If no item matches, for example because the feed changed after the request was sent,
			// nothing is updated and no toast is shown.
			if (changedEntry != null)
			{
				// An unknown request type returns before the refresh and toast, so the list is
				// left as is.
				switch (requestEntry.getRequestType()) 
				{
					case 0:				
						changedEntry.setWasLike(true);
						break;
						
					case 2:
						changedEntry.setWasLike(false);			
						break;
						
					case 1:			
						changedEntry.updateComment();
						break;
						
					default:
					return;
				}
				
				// onComplete can arrive off the UI thread, so the adapter refresh and toast are
				// posted to it, unless the fragment has left its activity by then.
				if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable()
				{			
					@Override
					public void run() 
					{
						// Redraws the list so the like label and comment state reflect the updated
						// item.
						mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();
						// POST_ACTIONS_TEXT is indexed by the request type, so it needs entries
						// for codes 0 through 2; " posted" is appended to the chosen text.
						FacebookRequest.getInstance().showResultToast(getActivity(),FacebookRequest.RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
					}
				});
			}
		}
		else
		{
			FacebookRequest.getInstance().showResultToast(getActivity(),"unable to post");
		}		
	}
		
	@Override
	public void onIOException(IOException e, Object state) 
	{
		// The four SDK error callbacks all show the same toast, ignore the exception and state,
		// and leave the item unchanged.
		FacebookRequest.getInstance().showResultToast(getActivity(),"error during post");
	}
	
	@Override
	public void onFileNotFoundException(FileNotFoundException e,
			Object state) 
	{
		FacebookRequest.getInstance().showResultToast(getActivity(),"error during post");
	}
	
	@Override
	public void onMalformedURLException(MalformedURLException e,
			Object state) 
	{
		FacebookRequest.getInstance().showResultToast(getActivity(),"error during post");
	}
	
	@Override
	public void onFacebookError(FacebookError e, Object state)
	{
		FacebookRequest.getInstance().showResultToast(getActivity(),"error during post");
	}
}
