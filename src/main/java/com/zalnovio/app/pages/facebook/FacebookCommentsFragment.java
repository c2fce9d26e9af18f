/*
 * Shows one Facebook post as a list: a header with the author, message, picture, counts and like,
 * comment and share controls, then one row per comment. The post comes from the controller's
 * active feed, and the fragment itself is the RequestListener for every like, unlike and comment
 * request it starts through FacebookRequest. Each request carries a RequestEntry as state, holding
 * the target object id and a type (0 like, 1 comment, 2 unlike). onComplete matches that id
 * against the post and its comments, updates the like flag or reloads, and refreshes the screen on
 * the UI thread. The action bar gets share, like and comment actions (ids 3, 4, 5) that do the
 * same things as the header buttons.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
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
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookCommentsItemData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData.LikesCallback;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FacebookCommentsFragment extends BaseListFragment<IFacebookCommentsItemData> implements RequestListener {

    /**
     * Row view cache, built once per new row view in processNewRowType and stored on the row under
     * VIEW_HOLDER_TAG, so bindRow does no view lookups.
     */
    private static class FacebookCommentHolder {
        ImageView fromPicture;
        TextView fromName;
        TextView message;
        TextView time;
        TextView likeText;
    }

    /**
     * Header like-count view, null until the first bindHeaderView. A likes callback that arrives
     * earlier updates nothing. Once captured, it is kept across later header binds.
     */
    private TextView mHeaderLikesCount;
    /**
     * Multi-pane state as the caller set it. It is kept here because the base class is always told
     * single-pane, and buildActions reads it to skip the base actions in multi-pane.
     */
    private boolean mLocalMultiPane = false;

    /**
     * refreshLikesCount runs right away and casts the controller's active feed, so the controller
     * must already hold a Facebook post when the fragment is built.
     */
    public FacebookCommentsFragment(IFragmentListController controller) {
        super(controller);
        mLayoutType = LAYOUT_TYPE_DEFAULT;
        refreshLikesCount();
    }
    
    @Override
    public void setMultiPaneDisplay(boolean multiPaneDisplay) {
        // In single-pane the actions are cleared on resume; in multi-pane they are not. Either way
        // the base class sees false.
        mLocalMultiPane = multiPaneDisplay;
        setClearActionsOnResume(!multiPaneDisplay);
        super.setMultiPaneDisplay(false);
    }

    /**
     * The callback ignores the count it is given and re-reads getLikeCount from the post, so the
     * header shows whatever the post holds when the callback fires.
     */
    private void refreshLikesCount() {
        final IFacebookFeedItemData feedItem = (IFacebookFeedItemData) mController.getActiveFeed();
        feedItem.serviceGetLikesCount(new LikesCallback() {
            @Override
            public void updateLikes(int likesCount) {
                updateLikesCountOnHeader(feedItem);
            }
        });
    }

    @Override
    public boolean shouldHaveEmptyViews() {
        // No empty-view placeholder, so the header still shows for a post with no comments.
        return false;
    }

    @Override
    protected void onRefreshButtonPressed() {
        // Refresh only re-requests the like count; the base handler is not called.
        refreshLikesCount();
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
        // One header type, 0, mapped to a left-to-right and a right-to-left layout; getHeaderType
        // always returns 0 to match.
        HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
        layouts.put(0, new Pair<Integer, Integer>(R.layout.facebook_page_comments_list_header, R.layout.facebook_page_comments_list_header_rtl));
        return layouts;
    }

    @Override
    public int getHeaderType(IPageFeedData feedData) {
        return 0;
    }

    /**
     * Base actions are added only in single-pane. The like action (id 4) is added directly by
     * updateLikeButtonOnActionBar. The comment action (id 5, priority -1) and share action (id 3,
     * priority 4) are collected and handed over in one addActions call. A post without an object
     * id gets neither like nor comment; one without share info gets no share.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void buildActions(IPageEnvironment pageEnvironment, IPageFeedData feedData) {
        if (!mLocalMultiPane) {
            super.buildActions(pageEnvironment, feedData);
        }
        if (feedData != null && feedData instanceof IFacebookFeedItemData) {
            List<Action> actions = new ArrayList<Action>();
            final IFacebookFeedItemData feedItemData = (IFacebookFeedItemData) feedData;
            if (feedItemData.getObjectId() != null) {
                updateLikeButtonOnActionBar(feedItemData);
                if (feedItemData.getIsCommentable()) {
                    actions.add(new Action.Builder()
                                         .setActionResponder(new ActionResponder() {
                                             @Override
                                             public void onActionPressed(Action action) {
                                                 commentPostItem(feedItemData);
                                             }
                                         })
                                         .setActionTitle("HtmlTextFacebookAddCommentButton")
                                         .setActionId(5)
                                         .setActionPriority(-1)
                                         .build());
                }
            }
            if (feedItemData.getShareInfo() != null) {
                actions.add(new Action.Builder()
                                     .setActionResponder(new ActionResponder() {
                                         @Override
                                         public void onActionPressed(Action action) {
                                             openShareForItem(feedItemData);
                                         }
                                     })
                                     .setActionTitle("HtmlTextShareButtonText")
                                     .setActionIcon(R.drawable.ic_action_share)
                                     .setActionId(3)
                                     .setActionPriority(4)
                                     .build());
            }
            pageEnvironment.addActions(actions);
        }
    }

    /**
     * Runs from buildActions and from every header bind. Removing id 4 first leaves exactly one
     * like action whose icon and title match the current state. For example, a liked post gets the
     * unlike icon and key "HtmlTextFacebookUnikeComment", and pressing it toggles through
     * changeLikeStatus.
     */
    private void updateLikeButtonOnActionBar(final IFacebookFeedItemData feedItemData) {
        if (feedItemData != null && feedItemData.getObjectId() != null && feedItemData.getIsLikeable()) {
            // The page environment is taken from the injector, since header binds have none passed
            // in.
            IPageEnvironment pageEnv = Injector.getInstance().inject(IPageEnvironment.class);
            int likeDrawableId;
            String likeButtonTextKey;
            if (feedItemData.getWasLike()) {
                likeDrawableId = R.drawable.ic_action_unlike;
                likeButtonTextKey = "HtmlTextFacebookUnikeComment";
            } else {
                likeDrawableId = R.drawable.ic_action_good;
                likeButtonTextKey = "HtmlTextFacebookLikeComment";
            }
            pageEnv.removeAction(4);
            pageEnv.addAction(new Action.Builder()
                                        .setActionResponder(new ActionResponder() {
                                            @Override
                                            public void onActionPressed(Action action) {
                                                changeLikeStatus(feedItemData);
                                            }
                                        })
                                        .setActionTitle(likeButtonTextKey)
                                        .setActionIcon(likeDrawableId)
                                        .setActionId(4)
                                        .setActionPriority(5)
                                        .build());
        }
    }

    @Override
    public boolean bindHeaderView(View header, IPageFeedData feedData, int headerType) {
        final IFacebookFeedItemData feedItemData = (IFacebookFeedItemData) feedData;
        AQuery aq = new AQuery(header);
        // Clears both plus-sign flags on the post each time the header is bound.
        feedItemData.setCommentsPlusSign(false);
        feedItemData.setLikesPlusSign(false);
        // Set the info
        Utils.UI.setImage(aq.id(R.id.facebook_list_comments_header_from_picture).getImageView(), feedItemData.getUser().getImageUrl(), 4);
        setValueIfNotEmpty(aq.id(R.id.facebook_list_comments_header_message).getView(), feedItemData.getMessage());
        setValueIfNotEmpty(aq.id(R.id.facebook_list_comments_header_from_name).getView(), feedItemData.getFromName());
        // The name becomes a link to the post's URL only when setValueIfNotEmpty hands back a
        // view.
        View headerName = setValueIfNotEmpty(aq.id(R.id.facebook_list_comments_header_name).getView(), feedItemData.getName());
        if (null != headerName) {
            headerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItemData.getLink()));
                    startActivity(intent);
                }
            });
        }
        // The time is divided by 1000 before toTimeAgo, as bindRow does for each comment; for
        // example, 1,500,000 ms becomes 1500.
        aq.id(R.id.facebook_list_comments_header_likes_time).text(Utils.DateTime.toTimeAgo(feedItemData.getTimeInMilliSeconds() / 1000));

        // The "number" placeholder in the translated string is filled with the locale-formatted
        // comment count.
        HashMap<String, String> commentsNumber = new HashMap<String, String>();
        commentsNumber.put("number", LocalizationManager.getInstance().formatNumber(feedItemData.getCommentsCount()));
        aq.id(R.id.facebook_list_comments_header_comments_count).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookPostCommentsCount", commentsNumber));
        // Show the picture
        if (!Utils.Strings.isBlankString(feedItemData.getPicture())) {
            // AQuery loads the picture with the memory cache off, the file cache on, and no target
            // width or fallback image. The callback scales the bitmap to the header width and
            // maximum height dimensions, passing whether the post has a video.
            aq.id(R.id.facebook_list_comments_header_photo).visible().image(feedItemData.getPicture(), false, true, 0, 0, new BitmapAjaxCallback() {
                @SuppressWarnings("deprecation")
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    boolean hasVideo = !Utils.Strings.isBlankString(feedItemData.getVideoUrl());
                    iv.setImageBitmap(Utils.UI.getBitmap(iv.getResources(), bm, R.dimen.facebook_detail_header_image_width, R.dimen.facebook_detail_header_image_max_height, hasVideo));
                }
            }).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the video URL when there is one. Otherwise the single picture
                    // opens in the gallery with the post's share texts, empty when it has none.
                    if (!Utils.Strings.isBlankString(feedItemData.getVideoUrl())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItemData.getVideoUrl()));
                        startActivity(intent);
                    } else {
                        SocialInfo shareInfo = feedItemData.getShareInfo() != null ? feedItemData.getShareInfo() : new SocialInfo();
                        Utils.Navigation.showGallery(getActivity(),
                                                     0,
                                                     new String[] { feedItemData.getPicture() },
                                                     new String[] { feedItemData.getMessage() },
                                                     new String[] { "" },
                                                     new String[] { shareInfo.getTitle() },
                                                     new String[] { shareInfo.getEmailSubject() },
                                                     new String[] { shareInfo.getFbDesc() });
                    }
                }
            });
        }
        
        // Called even when share info is null; addShareButton gets the null as is.
        Utils.UI.addShareButton(feedItemData.getShareInfo(), aq, getActivity());
        // Like and comment buttons are wired only for posts with an object id, the same condition
        // buildActions uses. Without an id they keep their layout state.
        if (feedItemData.getObjectId() != null) {
            if (feedItemData.getIsLikeable()) {
                aq.id(R.id.facebook_list_comments_header_like_button_container).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeLikeStatus(feedItemData);
                    }
                });
            } else {
                aq.id(R.id.facebook_list_comments_header_like_button_container).gone();
            }
            AQuery commentButton = aq.id(R.id.facebook_list_comments_header_comment_button_container);
            if (feedItemData.getIsCommentable()) {
                commentButton.id(R.id.facebook_list_comments_header_comment_button_text).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookAddCommentButton", null)).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commentPostItem(feedItemData);
                    }
                });
            } else {
                commentButton.gone();
            }
            
        }
        // Same like-state choice as the action bar, but with the header's own drawables.
        int likeDrawableId;
        String likeButtonTextKey;
        if (feedItemData.getWasLike()) {
            likeDrawableId = R.drawable.unlike_icon;
            likeButtonTextKey = "HtmlTextFacebookUnikeComment";
        } else {
            likeDrawableId = R.drawable.like_icon;
            likeButtonTextKey = "HtmlTextFacebookLikeComment";
        }
        aq.id(R.id.facebook_list_comments_header_like_button_text).text(LocalizationManager.getInstance().getTranslatedString(likeButtonTextKey, null));
        aq.id(R.id.facebook_list_comments_header_like_button_icon).image(likeDrawableId);

        // Captured only on the first bind and then reused.
        if (null == mHeaderLikesCount) {
            mHeaderLikesCount = aq.id(R.id.facebook_page_comments_list_header_like_count).getTextView();
        }
        // Both the header count and the action-bar like button are refreshed on every bind, so
        // they follow the post's current like flag.
        updateLikesCountOnHeader(feedItemData);
        updateLikeButtonOnActionBar(feedItemData);
        return false;
    }

    /**
     * Chooses the count text by like state. For example, with 12 likes and the user's like, it
     * uses "HtmlTextFacebookPostLikesCountIncludeYou" with the number "12" formatted for the
     * locale. The view is skipped while it is still null.
     */
    private void updateLikesCountOnHeader(IFacebookCommentsItemData feedItem) {
        if (null != mHeaderLikesCount) {
            HashMap<String, String> likesNumber = new HashMap<String, String>();
            likesNumber.put("number", LocalizationManager.getInstance().formatNumber(feedItem.getLikeCount()));
            String likesCountKey = (feedItem.getWasLike()) ? "HtmlTextFacebookPostLikesCountIncludeYou" : "HtmlTextFacebookPostLikesCount";
            mHeaderLikesCount.setText(LocalizationManager.getInstance().getTranslatedString(likesCountKey, likesNumber));
        }
    }

    private void commentPostItem(IFacebookFeedItemData feedItemData) {
        // Request type 1 is a comment. onComplete uses this type to decide whether to reload the
        // data or only rebind the header and rows.
        RequestEntry requestEntry = new FacebookRequest.RequestEntry(feedItemData.getObjectId(), 1);
        // The comment is written in a dialog; its result comes back through onComplete with this
        // entry as state.
        FacebookRequest.getInstance().showDialog(feedItemData.getObjectId(), this, requestEntry, getActivity());
    }

    /**
     * Sends an unlike (type 2) if the post is liked, else a like (type 0). The like flag is not
     * changed here; only a successful onComplete changes it.
     */
    private void changeLikeStatus(IFacebookFeedItemData feedItemData) {
        FacebookRequest facebookRequest = FacebookRequest.getInstance();
        if (feedItemData.getWasLike()) {
            RequestEntry requestEntry = new FacebookRequest.RequestEntry(feedItemData.getObjectId(), 2);
            facebookRequest.unlikeItem(feedItemData.getObjectId(), this, requestEntry, getActivity());
        } else {
            RequestEntry requestEntry = new FacebookRequest.RequestEntry(feedItemData.getObjectId(), 0);
            facebookRequest.likeItem(feedItemData.getObjectId(), this, requestEntry, getActivity());
        }
    }

    private void openShareForItem(IFacebookFeedItemData feedItemData) {
        String shareText = LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", null);
        Utils.UI.openShareIntent(feedItemData.getShareInfo(), shareText, getActivity());
    }

    /**
     * One row type, 0, with left-to-right and right-to-left layouts.
     */
    @Override
    public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
        HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
        layouts.put(0, new Pair<Integer, Integer>(R.layout.facebook_page_comments_list_item, R.layout.facebook_page_comments_list_item_rtl));
        return layouts;
    }

    @Override
    public boolean isRowEnabled(int position) {
        // Rows are not clickable as list items; only the like text inside a row takes taps.
        return false;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {
        // Called once per new row view; bindRow depends on the holder it stores.
        FacebookCommentHolder commentHolder = new FacebookCommentHolder();
        commentHolder.fromPicture = (ImageView) rowView.findViewById(R.id.facebook_page_comments_list_from_picture);
        commentHolder.fromName = (TextView) rowView.findViewById(R.id.facebook_page_comments_list_from_name);
        commentHolder.message = (TextView) rowView.findViewById(R.id.facebook_page_comments_list_message);
        commentHolder.time = (TextView) rowView.findViewById(R.id.facebook_page_comments_list_time);
        commentHolder.likeText = (TextView) rowView.findViewById(R.id.facebook_page_comments_list_like_text);
        rowView.setTag(VIEW_HOLDER_TAG, commentHolder);
    }

    @Override
    public void bindRow(View rowView, int rowType, final IFacebookCommentsItemData object, int position, ViewGroup viewGroup) {
        // The holder is there only because processNewRowType ran for this view.
        FacebookCommentHolder commentHolder = (FacebookCommentHolder) rowView.getTag(VIEW_HOLDER_TAG);
        Utils.UI.setImage(commentHolder.fromPicture, object.getFromPicture(), 4);
        commentHolder.fromName.setText(object.getFromName());
        commentHolder.message.setText(object.getCommentMessage());
        commentHolder.time.setText(Utils.DateTime.toTimeAgo(object.getTime() / 1000));
        // Without an object id a row gets no click listener, so a recycled row view drops the
        // listener of the comment it showed before.
        commentHolder.likeText.setOnClickListener(null);
        if (object.getObjectId() != null) {
            commentHolder.likeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FacebookRequest facebookRequest = FacebookRequest.getInstance();

                    // The like-or-unlike choice reads the comment's flag at click time, not at
                    // bind time, so it follows any change made in onComplete.
                    if (object.getWasLike()) {
                        RequestEntry requestEntry = new FacebookRequest.RequestEntry(object.getObjectId(), 2);
                        facebookRequest.unlikeItem(object.getObjectId(), FacebookCommentsFragment.this, requestEntry, getActivity());
                    } else {
                        RequestEntry requestEntry = new FacebookRequest.RequestEntry(object.getObjectId(), 0);
                        facebookRequest.likeItem(object.getObjectId(), FacebookCommentsFragment.this, requestEntry, getActivity());
                    }
                }
            });
        }
        
        // The label names the action a tap would take, the reverse of the current state.
        if (object.getWasLike())
            commentHolder.likeText.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookUnikeComment", null));
        else
            commentHolder.likeText.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookLikeComment", null));
    }

    /**
     * Runs off the UI thread, so view work goes through runOnUiThread. Success means a JSON reply
     * with an id, or the raw response equals "true". A non-JSON "true" reaches the second check
     * through the caught exception.
     */
    @Override
    public void onComplete(String response, Object state) {
        // The state is the RequestEntry given when the request was started.
        final RequestEntry requestEntry = (RequestEntry) state;
        boolean isSucceeded = false;
        try {
            JSONObject json = new JSONObject(response);
            // A JSON reply counts only when it carries the new object's id, so a Graph error body
            // is no success.
            if (!json.has("id")) {
                isSucceeded = false;
            } else {
                isSucceeded = true;
            }
        } catch (JSONException e) {
            Utils.Log.e("FacebookRequest", "failure: ", e);
        }
        if (isSucceeded || (null != response && response.equals("true"))) {
            IFacebookCommentsItemData changedEntry = null;
            // The post is re-read from the controller, so a request is matched against the post
            // showing now.
            final IFacebookFeedItemData feed = (IFacebookFeedItemData) mController.getActiveFeed();
            // The state's object id is matched first against the post itself and then against its
            // items; a post or item without an id matches no request.
            if (requestEntry.getObjectId().equals(feed.getObjectId())) {
                changedEntry = feed;
            } else {
                for (int i = 0; i < feed.getFeedItemsCount(); i++) {
                    IFacebookCommentsItemData entry = feed.getFeedItem(i);
                    if (null != entry && requestEntry.getObjectId().equals(entry.getObjectId())) {
                        changedEntry = entry;
                        break;
                    }
                }
            }

            if (null != changedEntry) {
                // getActivity() is null if the fragment has been detached by the time the request
                // returns; the entry still changes, and the screen it left is not refreshed.
                final FragmentActivity activity = getActivity();
                // Type 0 (like) and 2 (unlike) set the flag and refresh the header and list. Type
                // 1 (comment) changes no flag and reloads everything, because the comment list
                // itself changed. The toast text is POST_ACTIONS_TEXT at the request type followed
                // by " posted". Any other type does nothing.
                switch (requestEntry.getRequestType()) {
                case 0:
                    // The flag is set on the calling thread before the UI refresh is posted, so
                    // the refresh sees the new state.
                    changedEntry.setWasLike(true);
                    if (null != activity)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshHeader();
                            mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();
                            FacebookRequest.getInstance().showResultToast(activity, FacebookRequest.RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
                        }
                    });
                    break;
                case 1:
                    if (null != activity)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshData();
                            FacebookRequest.getInstance().showResultToast(activity, FacebookRequest.RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
                        }
                    });
                    break;
                case 2:
                    changedEntry.setWasLike(false);
                    if (null != activity)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshHeader();
                            mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();
                            FacebookRequest.getInstance().showResultToast(activity, FacebookRequest.RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
                        }
                    });
                    break;
                }
            }
        } else {
            // This also covers a JSON reply without an id and a null response.
            FacebookRequest.getInstance().showResultToast(getActivity(), "unable to post");
        }
        return;
    }

    /**
     * Network and API errors all show the same toast. The state is not read, so nothing changes.
     */
    @Override
    public void onIOException(IOException e, Object state) {
        FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
        return;
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
        return;
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
        return;
    }

    @Override
    public void onFacebookError(FacebookError e, Object state) {
        FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
        return;
    }

}
