package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.Utils;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

/**
 * Likes, unlikes and comments on Facebook objects through the Graph API, as the user of the
 * access token that AppEngine stored. Each request runs on its own thread and answers its
 * listener there, with the request's entry as state.
 */
@SuppressWarnings("deprecation")
public class FacebookRequest {

	/**
	 * Created lazily on first use; the instance keeps no per-request state.
	 */
	private static FacebookRequest sInstance;

	/**
	 * What a request was for: type 0 is a like, 1 a comment and 2 an unlike.
	 */
	public static class RequestEntry {

		/**
		 * The name of each request type, by type
		 */
		public static final String[] POST_ACTIONS_TEXT = {"like", "comment", "unlike"};

		private String mObjectId;
		/**
		 * Indexes POST_ACTIONS_TEXT, so it must be 0, 1 or 2.
		 */
		private int mRequestType;

		public RequestEntry(String objectId, int requestType) {
			mObjectId = objectId;
			mRequestType = requestType;
		}

		public String getObjectId() {
			return mObjectId;
		}

		public int getRequestType() {
			return mRequestType;
		}
	}

	/**
	 * Synchronized, so threads calling this at the same time all get the same single instance.
	 */
	public static synchronized FacebookRequest getInstance() {
		if (sInstance == null) {
			sInstance = new FacebookRequest();
		}
		return sInstance;
	}

	public void likeItem(String objectId, AsyncFacebookRunner.RequestListener listener, RequestEntry state, Activity activity) {
		// POST to the object's likes adds a like; unlikeItem sends DELETE to the same path. Each
		// call gets a new Bundle because request() adds the token to it.
		request(objectId + "/likes", new Bundle(), "POST", listener, state, activity);
	}

	public void unlikeItem(String objectId, AsyncFacebookRunner.RequestListener listener, RequestEntry state, Activity activity) {
		request(objectId + "/likes", new Bundle(), "DELETE", listener, state, activity);
	}

	/**
	 * Asks for a comment and posts it, unless it is left blank.
	 */
	public void showDialog(final String objectId, final AsyncFacebookRunner.RequestListener listener, final RequestEntry state, final Activity activity) {
		// A new input for each dialog, so no earlier text carries over.
		final EditText input = new EditText(activity);
		String comment = LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookAddCommentButton", null);
		new AlertDialog.Builder(activity)
				.setTitle(comment)
				.setView(input)
				.setPositiveButton(comment, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString();
						// Blank text sends no request, so the listener is not called at all.
						if (!Utils.Strings.isBlankString(text)) {
							Bundle params = new Bundle();
							// The Graph API reads a comment's text from the "message" parameter.
							params.putString("message", text);
							request(objectId + "/comments", params, "POST", listener, state, activity);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Shows the text briefly; callable from any thread, and does nothing without an activity.
	 */
	public void showResultToast(final Activity activity, final String text) {
		if (activity != null) {
			// Request listeners run on a worker thread, and a toast must be shown on the UI
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * The token goes in the parameters: the SDK keeps them as they are when it has no session.
	 */
	private void request(String graphPath, Bundle params, String httpMethod, AsyncFacebookRunner.RequestListener listener, RequestEntry state, Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The app id and token come from the default preferences; when nothing is stored, both
		// read as empty.
		Facebook facebook = new Facebook(prefs.getString("facebook_app_id", ""));
		params.putString("access_token", prefs.getString("access_token", ""));
		// Returns at once; the listener later receives the same state object it was given here.
		new AsyncFacebookRunner(facebook).request(graphPath, params, httpMethod, listener, state);
	}
}
