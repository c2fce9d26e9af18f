/*
 * Runs the app, opens its Facebook page and checks what the page shows and sends. It covers the
 * page card and post rows, the photo gallery and video link, likes and comments sent to Graph with
 * their answering toasts, a post's comments view, paging, retry, refresh and the large-screen
 * right-to-left layout. GraphStandIn.use() runs before each test, and graph() reads the Graph
 * calls mServer recorded under CmsServer.GRAPH_KEY, in order. Waits match both the Graph call
 * count and the latest toast, then reset the toast, so each reply is tied to the call that caused
 * it.
 */
package com.zalnovio.app.pages.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.GraphStandIn;
import com.zalnovio.app.AppTestSupport;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.stubs.CmsServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The facebook page as a user meets it: ConduitFragAct against the stand-in, whose facebook page
 * shows the twelve posts of stubs/data/feeds/facebook-page.json (post-N.json holding each one's
 * comments), and whose Graph stand-in takes the likes and comments.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPageTest extends AppTestSupport {

	@Before
	public void useGraphStandIn() {
		GraphStandIn.use();
	}

	/** Runs the app and opens its facebook page. */
	private void openFacebook(AppEdit edit, String... missing) throws Exception {
		// edit may be null, in which case the app data is used unchanged.
		startApp(edit, missing);
		openPage("Facebook");
	}

	/** The list in the container: app_content, or on large screens page_list_container and page_detail_container. */
	private ListView list(int container) {
		return (ListView) mActivity.findViewById(container).findViewById(R.id.adapter_view);
	}

	private ListAdapter rows(int container) {
		// The list carries a header view (the page card, or the post in the comments view), so its
		// adapter is a HeaderViewListAdapter; the wrapped adapter counts rows without that header.
		return ((HeaderViewListAdapter) list(container).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Needs the list to exist, be wrapped with a header and hold exactly count rows; the exact
	 * count also tells the posts list (10 or 12) from a post's comments (3).
	 */
	private void waitForRows(final int container, final int count) throws Exception {
		// Lists without a header (the first page's) are not this page's
		waitAndSettle(() -> list(container) != null && list(container).getAdapter() instanceof HeaderViewListAdapter && rows(container).getCount() == count);
	}

	private View row(int container, int position) {
		// A null convertView gives a freshly inflated row for the position, not the one attached
		// to the list.
		return rows(container).getView(position, null, list(container));
	}

	/** The row at the position as the list shows it, scrolled past the post. */
	private View shownRow(int container, int position) {
		// Comment clicks in some tests need the attached child. At the top, the list scrolls by
		// the header's height so the post header moves off.
		ListView list = list(container);
		if (list.getFirstVisiblePosition() == 0) {
			list.scrollListBy(list.getChildAt(0).getHeight());
		}
		// Child index is position plus header count minus first visible position: with one header
		// and first visible position 1, position 1 is child 1.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private View header(int container) {
		// The outer adapter puts the header at position 0, ahead of the wrapped rows.
		return list(container).getAdapter().getView(0, null, list(container));
	}

	private List<Map<String, String>> graph() {
		return mServer.requests(CmsServer.GRAPH_KEY);
	}

	/** Waits for the toast that answers the n-th Graph call. */
	private void waitForReply(final int calls, final String toast) throws Exception {
		// Reset clears the toast so the next wait cannot match this reply's text.
		waitAndSettle(() -> graph().size() == calls && toast.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	private void comment(String message) {
		// The comment dialog's content view is the EditText; its positive button sends the text.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(message);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void showsThePageCardAndItsPosts() throws Exception {
		openFacebook(null);
		waitForRows(R.id.app_content, 10);
		View card = header(R.id.app_content);
		assertEquals("Zalnovio", text(card, R.id.facebook_list_header_title));
		assertEquals("Company", text(card, R.id.facebook_list_header_catagory));
		// The likes count is shown with a thousands separator: 12840 becomes "12,840".
		assertEquals("12,840", text(card, R.id.facebook_list_header_likes_count));
		assertEquals("people like this", text(card, R.id.facebook_list_header_likes_count_text));

		View post = row(R.id.app_content, 0);
		assertEquals("Zalnovio", text(post, R.id.facebook_list_item_from_name));
		assertEquals("Our new office opened today. Come and see us!", text(post, R.id.facebook_list_item_message));
		assertEquals("Office opening", text(post, R.id.facebook_list_item_name));
		assertEquals(View.VISIBLE, post.findViewById(R.id.facebook_list_item_photo).getVisibility());
		assertEquals("25", text(post, R.id.facebook_list_item_likes_count));
		assertEquals("3", text(post, R.id.facebook_list_item_comment_count));
		// The expected text comes from the app's own toTimeAgo, so the assertion holds whenever
		// the test runs.
		assertEquals(Utils.DateTime.toTimeAgo(1699913600), text(post, R.id.facebook_list_item_time));
		assertEquals("Like", text(post, R.id.facebook_list_item_like_text));
		assertEquals("Comment", text(post, R.id.facebook_list_item_comment_text));
		// post 3 has no photo and the user likes it; post 5's likes count is a lower bound
		assertEquals(View.GONE, row(R.id.app_content, 2).findViewById(R.id.facebook_list_item_photo).getVisibility());
		assertEquals("Unlike", text(row(R.id.app_content, 2), R.id.facebook_list_item_like_text));
		assertEquals("+100", text(row(R.id.app_content, 4), R.id.facebook_list_item_likes_count));
	}

	@Test
	public void aPhotoOpensTheGalleryAndAVideoPostsPhotoItsVideo() throws Exception {
		openFacebook(null);
		waitForRows(R.id.app_content, 10);
		// Post 1's photo opens a gallery dialog titled with the post message, and its share button
		// starts a chooser.
		row(R.id.app_content, 0).findViewById(R.id.facebook_list_item_photo).performClick();
		Dialog gallery = ShadowDialog.getLatestDialog();
		assertTrue(gallery.isShowing());
		assertEquals("Our new office opened today. Come and see us!", text(gallery.getWindow().getDecorView(), R.id.photo_title));
		gallery.findViewById(R.id.photo_gallery_share_button).performClick();
		Intent share = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());

		// Post 2 is a video post: its photo click starts ACTION_VIEW on the video URL instead of
		// opening a dialog.
		row(R.id.app_content, 1).findViewById(R.id.facebook_list_item_photo).performClick();
		Intent video = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://example.com/watch/launch", video.getDataString());
	}

	@Test
	public void aPhotoWithoutShareInfoOpensTheGalleryInTheListAndTheComments() throws Exception {
		// The server is started and the feed edited before launch, so the app reads post 1 without
		// socialInfo.
		startServer(null);
		editData("feeds/facebook-page.json", feed -> feed.getJSONArray("items").getJSONObject(0).remove("socialInfo"));
		launchApp(null);
		openPage("Facebook");
		waitForRows(R.id.app_content, 10);
		row(R.id.app_content, 0).findViewById(R.id.facebook_list_item_photo).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// Position 1 is post 1, since position 0 is the header; the click opens post 1's comments,
		// whose list then holds three comments.
		list(R.id.app_content).performItemClick(row(R.id.app_content, 0), 1, 1);
		waitForRows(R.id.app_content, 3);
		// Reset so that getLatestDialog below can only return the gallery opened from the comments
		// header.
		ShadowDialog.reset();
		header(R.id.app_content).findViewById(R.id.facebook_list_comments_header_photo).performClick();
		Dialog gallery = ShadowDialog.getLatestDialog();
		assertEquals("Our new office opened today. Come and see us!", text(gallery.getWindow().getDecorView(), R.id.photo_title));
	}

	@Test
	public void likeAndUnlikeAPostPostToGraphAndFlipItsText() throws Exception {
		openFacebook(null);
		waitForRows(R.id.app_content, 10);
		// The like goes to post-1/likes with the page's access token; the reply flips the text to
		// Unlike and raises the count from 25 to 26.
		row(R.id.app_content, 0).findViewById(R.id.facebook_list_item_like_text).performClick();
		waitForReply(1, "like posted");
		assertEquals("post-1/likes", graph().get(0).get("path"));
		assertEquals("POST", graph().get(0).get("method"));
		assertEquals("demo-fb-access-token", graph().get(0).get("access_token"));
		assertEquals("Unlike", text(row(R.id.app_content, 0), R.id.facebook_list_item_like_text));
		assertEquals("26", text(row(R.id.app_content, 0), R.id.facebook_list_item_likes_count));

		// A second click on the same row sends a DELETE, and the text goes back to Like.
		row(R.id.app_content, 0).findViewById(R.id.facebook_list_item_like_text).performClick();
		waitForReply(2, "unlike posted");
		assertEquals("DELETE", graph().get(1).get("method"));
		assertEquals("Like", text(row(R.id.app_content, 0), R.id.facebook_list_item_like_text));
	}

	@Test
	public void aGraphErrorShowsUnableToPostAndChangesNothing() throws Exception {
		openFacebook(null);
		waitForRows(R.id.app_content, 10);
		// Graph answers an unknown object with an error body (status 404) that reaches onComplete
		FacebookListFragment posts = (FacebookListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
		// The RequestEntry ties the reply to post-1 at row 0 while the request targets "gone", so
		// the error reply must leave that row as it was.
		FacebookRequest.getInstance().likeItem("gone", posts, new FacebookRequest.RequestEntry("post-1", 0), mActivity);
		waitForReply(1, "unable to post");
		assertEquals("Like", text(row(R.id.app_content, 0), R.id.facebook_list_item_like_text));
		assertEquals("25", text(row(R.id.app_content, 0), R.id.facebook_list_item_likes_count));
	}

	@Test
	public void postsAndCommentsWithoutAnIdTakeNoOtherRowsClicksAndLetTheNextOnesReplyIn() throws Exception {
		startServer(null);
		// Before launch, post 2 loses its id and post 1's first comment loses its id.
		editData("feeds/facebook-page.json", feed -> feed.getJSONArray("items").getJSONObject(1).remove("id"));
		editData("feeds/post-1.json", feed -> feed.getJSONArray("items").getJSONObject(0).remove("id"));
		launchApp(null);
		openPage("Facebook");
		waitForRows(R.id.app_content, 10);
		// The first post's row, reused for the second post, which has no id
		View reused = rows(R.id.app_content).getView(1, row(R.id.app_content, 0), list(R.id.app_content));
		// performClick returns false when no listener is set, so the row recycled from post 1 kept
		// no listener from it.
		assertFalse(reused.findViewById(R.id.facebook_list_item_like_text).performClick());
		assertFalse(reused.findViewById(R.id.facebook_list_item_comment_text).performClick());

		// Post 4's like is the first Graph call, so nothing was sent for the id-less post.
		row(R.id.app_content, 3).findViewById(R.id.facebook_list_item_like_text).performClick();
		waitForReply(1, "like posted");
		assertEquals("post-4/likes", graph().get(0).get("path"));
		assertEquals("Unlike", text(row(R.id.app_content, 3), R.id.facebook_list_item_like_text));

		// The same in the first post's comments, whose first comment has no id
		list(R.id.app_content).performItemClick(row(R.id.app_content, 0), 1, 1);
		waitForRows(R.id.app_content, 3);
		// Comment row 1 is recycled for comment 0, which has no id.
		reused = rows(R.id.app_content).getView(0, row(R.id.app_content, 1), list(R.id.app_content));
		assertFalse(reused.findViewById(R.id.facebook_page_comments_list_like_text).performClick());
		shownRow(R.id.app_content, 1).findViewById(R.id.facebook_page_comments_list_like_text).performClick();
		waitForReply(2, "like posted");
		assertEquals("Unlike", text(shownRow(R.id.app_content, 1), R.id.facebook_page_comments_list_like_text));
	}

	@Test
	public void commentOpensADialogAndPostsTheComment() throws Exception {
		openFacebook(null);
		waitForRows(R.id.app_content, 10);
		row(R.id.app_content, 0).findViewById(R.id.facebook_list_item_comment_text).performClick();
		comment("See you there");
		waitForReply(1, "comment posted");
		assertEquals("post-1/comments", graph().get(0).get("path"));
		assertEquals("See you there", graph().get(0).get("message"));
		assertEquals("4", text(row(R.id.app_content, 0), R.id.facebook_list_item_comment_count));
	}

	@Test
	public void aPostOpensItsCommentsWhereThePostAndTheSecondCommentAreLiked() throws Exception {
		openFacebook(null);
		waitForRows(R.id.app_content, 10);
		list(R.id.app_content).performItemClick(row(R.id.app_content, 0), 1, 1);
		waitForRows(R.id.app_content, 3);
		View post = header(R.id.app_content);
		assertEquals("Our new office opened today. Come and see us!", text(post, R.id.facebook_list_comments_header_message));
		assertEquals("3 comments", text(post, R.id.facebook_list_comments_header_comments_count));
		assertEquals("Share", text(post, R.id.share_button_text));
		assertEquals("Ben", text(row(R.id.app_content, 1), R.id.facebook_page_comments_list_from_name));
		assertEquals("Unlike", text(row(R.id.app_content, 2), R.id.facebook_page_comments_list_like_text));
		assertTrue(action(3) != null && action(5) != null);
		// The header's like count is filled in after the comments arrive, so it is waited for
		// rather than read at once.
		waitAndSettle(() -> "25 people like this".equals(text(header(R.id.app_content), R.id.facebook_page_comments_list_header_like_count)));

		// An error body changes nothing here either
		FacebookCommentsFragment comments = (FacebookCommentsFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
		FacebookRequest.getInstance().likeItem("gone", comments, new FacebookRequest.RequestEntry("post-1", 0), mActivity);
		waitForReply(1, "unable to post");
		assertEquals("Like", text(header(R.id.app_content), R.id.facebook_list_comments_header_like_button_text));

		// Action 4 likes the post: the header count gains one, 25 to 26, and adds "including you".
		action(4).getResponder().onActionPressed(action(4));
		waitForReply(2, "like posted");
		assertEquals("26 people like this, including you", text(header(R.id.app_content), R.id.facebook_page_comments_list_header_like_count));
		assertEquals("Unlike", text(header(R.id.app_content), R.id.facebook_list_comments_header_like_button_text));

		shownRow(R.id.app_content, 1).findViewById(R.id.facebook_page_comments_list_like_text).performClick();
		waitForReply(3, "like posted");
		// A comment's like goes to that comment's own likes path, not the post's.
		assertEquals("post-1_c2/likes", graph().get(2).get("path"));
		assertEquals("Unlike", text(shownRow(R.id.app_content, 1), R.id.facebook_page_comments_list_like_text));
		shownRow(R.id.app_content, 1).findViewById(R.id.facebook_page_comments_list_like_text).performClick();
		waitForReply(4, "unlike posted");
		assertEquals("Like", text(shownRow(R.id.app_content, 1), R.id.facebook_page_comments_list_like_text));

		// A comment reloads the comments from the server
		int asked = mServer.requests("CMS_FACEBOOK_GET").size();
		header(R.id.app_content).findViewById(R.id.facebook_list_comments_header_comment_button_text).performClick();
		comment("Nice");
		waitForReply(5, "comment posted");
		waitAndSettle(() -> mServer.requests("CMS_FACEBOOK_GET").size() > asked);
		assertEquals("post-1", mServer.requests("CMS_FACEBOOK_GET").get(asked).get("id"));
	}

	@Test
	public void aReplyAfterTheUserLeftTheCommentsOrThePageIsTakenWithoutACrash() throws Exception {
		openFacebook(null);
		waitForRows(R.id.app_content, 10);
		FacebookListFragment posts = (FacebookListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
		list(R.id.app_content).performItemClick(row(R.id.app_content, 0), 1, 1);
		waitForRows(R.id.app_content, 3);
		FacebookCommentsFragment comments = (FacebookCommentsFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
		// Back returns to the posts list while this test still holds the comments fragment it
		// left.
		mActivity.onBackPressed();
		waitForRows(R.id.app_content, 10);
		// Graph's answer to a like sent before the user went back
		comments.onComplete("true", new FacebookRequest.RequestEntry("post-1", 0));
		// The late like reply to the comments fragment still shows in the posts list's row 0.
		assertEquals("Unlike", text(row(R.id.app_content, 0), R.id.facebook_list_item_like_text));

		// Leaving the Facebook page detaches the posts fragment as well; its late onComplete must
		// then run without throwing, which is all this part checks.
		openPage("News");
		settle();
		posts.onComplete("true", new FacebookRequest.RequestEntry("post-2", 0));
	}

	@Test
	public void retryThenPagingThenRefresh() throws Exception {
		// The feed file is withheld, so the first load fails until restore and the retry click.
		openFacebook(null, "feeds/facebook-page.json");
		waitAndSettle(() -> mActivity.findViewById(R.id.reload_btn) != null && mActivity.findViewById(R.id.reload_btn).isShown());
		restore("feeds/facebook-page.json");
		mActivity.findViewById(R.id.reload_btn).performClick();
		waitForRows(R.id.app_content, 10);
		// Building row 9, the last of the first ten, is enough to ask for the next page; the list
		// then holds all 12 posts.
		row(R.id.app_content, 9);
		waitForRows(R.id.app_content, 12);

		int asked = mServer.requests("CMS_FACEBOOK_GET").size();
		// Action 2 refreshes: the next request asks with skip 0 and the list shrinks back to 10.
		action(2).getResponder().onActionPressed(action(2));
		waitForRows(R.id.app_content, 10);
		assertEquals("0", mServer.requests("CMS_FACEBOOK_GET").get(asked).get("skip"));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenRightToLeftShowsThePostsBesideTheFirstPostsComments() throws Exception {
		// With isRtl set in app.json meta and a large layout, the posts list and the first post's
		// comments sit in separate containers side by side.
		openFacebook(app -> app.getJSONObject("meta").put("isRtl", true));
		waitForRows(R.id.page_list_container, 10);
		waitForRows(R.id.page_detail_container, 3);
		View post = row(R.id.page_list_container, 0);
		TextView message = (TextView) post.findViewById(R.id.facebook_list_item_message);
		// List rows cap a message at three lines; only the horizontal bits of gravity are
		// compared, and RTL sets them to RIGHT.
		assertEquals(3, message.getMaxLines());
		assertEquals(Gravity.RIGHT, message.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals("Our new office opened today. Come and see us!", text(header(R.id.page_detail_container), R.id.facebook_list_comments_header_message));
		TextView comment = (TextView) row(R.id.page_detail_container, 0).findViewById(R.id.facebook_page_comments_list_message);
		assertEquals(Gravity.RIGHT, comment.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}
}
