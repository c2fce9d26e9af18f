package com.zalnovio.app.gcm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.gcm.RichPushObj.InAppObj;
import com.zalnovio.app.gcm.RichPushObj.RichPushAction;
import com.zalnovio.app.gcm.RichPushObj.RichPushButton;

import java.util.ArrayList;

/**
 * Shows a stored push as an alert dialog inside the app. newInstance puts a simple-or-rich flag in
 * the arguments, and onCreateDialog reads that flag. It then loads the matching JSON from the
 * null-named private preferences that GCMIntentService and NotificationHandler also use. A simple
 * push becomes a text dialog. A rich push becomes a WebView of its in-app HTML with up to three
 * buttons, whose clicks broadcast that button's action list. Closing the dialog by dismiss or
 * cancel removes both stored push keys, so the next dialog can't pick up this push again.
 */
public class NotificationDialogFragment extends DialogFragment {
	private static final String TAG = "NotificationDialogFragment";
	/**
	 * Assigned only in onCreateDialog; removeAllPushObjectsFromSharedPref depends on it, so the
	 * dismiss and cancel handlers assume onCreateDialog has already run.
	 */
	private SharedPreferences sharedPreferences;
	WebView notificationWebView;
	boolean isSimplePush = true;

	/**
	 * The flag goes into the arguments bundle rather than straight into the field because the
	 * framework restores arguments when it recreates the fragment.
	 */
	public static NotificationDialogFragment newInstance(boolean isSimplePush) {
		NotificationDialogFragment f = new NotificationDialogFragment();

		Bundle args = new Bundle();
		args.putBoolean("isSimplePush", isSimplePush);
		f.setArguments(args);

		return f;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;

		// Same preferences name and mode as GCMIntentService.saveStringToSharedPref, so the key
		// SimplePushObjKey refers to the same stored value.
		sharedPreferences = getActivity().getSharedPreferences((String) null, Context.MODE_PRIVATE);

		// A missing argument falls back to true, so the simple-push path is taken.
		isSimplePush = getArguments().getBoolean("isSimplePush", true);

		if (isSimplePush) {
			// If the parse gives null, no dialog is built and onCreateDialog returns null.
			String objectStr = sharedPreferences.getString(
					NotificationHandler.SimplePushObjKey, "");
			SimplePushObj simplePushObj = SimplePushObj
					.jsonStringToObj(objectStr);
			if (simplePushObj != null) {
				String dialogTitle = "New Notification";
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(simplePushObj.getMessage()).setTitle(
						dialogTitle);
				// Dismissing here reaches onDismiss below, which clears the stored push.
				builder.setNegativeButton("Thanks!", new DialogInterface.OnClickListener()
						{
						    public void onClick(DialogInterface dialog, int id) 
						    {
						        dialog.dismiss();
						    }
						});			
				
				dialog = builder.create();
				// Touching outside the dialog does not close it; the dialog closes only through
				// its buttons or the back key, and both go through the listeners below.
				dialog.setCanceledOnTouchOutside(false);
				// DialogFragment is itself the cancel and dismiss listener, so these calls route
				// the dialog's events to the overrides of onCancel and onDismiss.
				dialog.setOnCancelListener(this);
				dialog.setOnDismissListener(this);
			}
		} else {
			String objectStr = sharedPreferences.getString(
					NotificationHandler.RichPushObjectStrKey, "");
			RichPushObj richPushObj = RichPushObj
					.richPushObjFromJsonStr(objectStr);

			// Both checks are needed before getInAppObj can be called; a rich push without a data
			// part gives no dialog.
			if (richPushObj != null && richPushObj.getPushDataObj() != null) {
				InAppObj inAppObj = richPushObj.getPushDataObj().getInAppObj();

				if (inAppObj != null) {
					// Inflated with no parent because the builder takes the view through setView.
					View view = getActivity().getLayoutInflater().inflate(
							R.layout.notification_webview, null);
					notificationWebView = (WebView) view
							.findViewById(R.id.notificationWebView);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setView(view);
					builder.setTitle(inAppObj.getTitle());

					try {

						// With null or empty HTML nothing is loaded, and the WebView stays blank
						// while the title and buttons still show.
						if (inAppObj.getHtml() != null
								&& inAppObj.getHtml().length() > 0) {
							String html = inAppObj.getHtml();
							String mime = "text/html";
							String encoding = "utf-8";
							notificationWebView.getSettings()
									.setJavaScriptEnabled(true);
							// A null base URL and a null history URL load the string as page
							// content without fetching anything first.
							notificationWebView.loadDataWithBaseURL(null, html,
									mime, encoding, null);
						}

						// Buttons map by index: the first becomes positive, the second negative
						// and the third neutral; any beyond three are ignored. For example, a list
						// of two gives only a positive and a negative button.
						if (inAppObj.getRichPushButtons() != null
								&& inAppObj.getRichPushButtons().size() > 0) {
							if (inAppObj.getRichPushButtons().size() > 0) {
								final RichPushButton richPushButton = inAppObj
										.getRichPushButtons().get(0);
								builder.setPositiveButton(
										richPushButton.getTitle(),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int i) {
												ArrayList<RichPushAction> richPushActions = richPushButton
														.getRichPushActions();
												// An AlertDialog button click also dismisses the
												// dialog, so after the broadcast onDismiss clears
												// the stored push.
												broadcastNotificationsActions(richPushActions);
											}
										});
							}
							if (inAppObj.getRichPushButtons().size() > 1) {
								final RichPushButton richPushButton = inAppObj
										.getRichPushButtons().get(1);
								builder.setNegativeButton(
										richPushButton.getTitle(),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int i) {
												ArrayList<RichPushAction> richPushActions = richPushButton
														.getRichPushActions();
												broadcastNotificationsActions(richPushActions);
											}
										});
							}
							if (inAppObj.getRichPushButtons().size() > 2) {
								final RichPushButton richPushButton = inAppObj
										.getRichPushButtons().get(2);
								builder.setNeutralButton(
										richPushButton.getTitle(),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int i) {
												ArrayList<RichPushAction> richPushActions = richPushButton
														.getRichPushActions();
												broadcastNotificationsActions(richPushActions);
											}
										});
							}
						}

					} catch (Exception e) {
						// Only an error while setting the page or the buttons is caught; the
						// dialog is still built below with whatever was set before the error.
						Utils.Log.e(TAG, "InApp dialogFragment from rich push create error", e);
					}

					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnCancelListener(this);
					dialog.setOnDismissListener(this);
				}

			}
		}
		// Returns null when nothing is stored or when the rich push has no in-app part.
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Both close paths clear the store, so a dialog closed in either way leaves no push object
		// behind.
		removeAllPushObjectsFromSharedPref();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		removeAllPushObjectsFromSharedPref();
	}

	private void removeAllPushObjectsFromSharedPref() {
		// Removes both keys whatever the push type was; commit writes them synchronously before
		// the method returns.
		sharedPreferences.edit()
				.remove(NotificationHandler.RichPushObjectStrKey)
				.remove(NotificationHandler.SimplePushObjKey).commit();
	}

	private void broadcastNotificationsActions(
			ArrayList<RichPushAction> richPushActions) {
		// BroadCast to perform action
		Intent i = new Intent();
		// The same constant serves as the broadcast action and as the extra key, so a receiver
		// that filters on it reads the list under that same name.
		i.setAction(NotificationHandler.KEY_NOTIFICATION_ACTIONS);
		i.putParcelableArrayListExtra(
				NotificationHandler.KEY_NOTIFICATION_ACTIONS, richPushActions);
		// Needs the fragment to be attached, because getActivity supplies the context to send
		// from.
		getActivity().sendBroadcast(i);
	}
}
