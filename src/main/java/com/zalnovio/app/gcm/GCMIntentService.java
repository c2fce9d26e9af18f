package com.zalnovio.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Must be set before registration finishes, because onError and onRegistered call it without a
	 * null check.
	 */
	private static GCMListener sGCMListener;

	public final static String IS_EXTRA_DATA = "is_extra";
	public final static String MSG_KEY = "message";
	public final static String ID_KEY = "id";

	public static void setGCMListener(GCMListener lis) {
		sGCMListener = lis;
	}

	/**
	 * Creates a new GCMIntentService, the one the system makes; its sender is the app's, as
	 * getSenderIds gives it.
	 */
	public GCMIntentService() {
		super();
	}

	/**
	 * Creates a new GCMIntentService.
	 * 
	 * @param senderId
	 *            passed to the constructor of its parent class.
	 */
	public GCMIntentService(String senderId) {
		super(senderId);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// The sender ConduitFragAct registers with, for the library's retries
		return new String[] { context.getString(R.string.app_id) };
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Push is on by default when the preference was never written. When it is off, the
			// message is dropped and nothing is stored.
			boolean isPushEnabled = prefs.getBoolean("set_push_notification",
					true);

			if (isPushEnabled) {

				// Get push message from intent. Create a pushobject and pass it
				// to
				// notification handler to display the message to the user
				String message = intent.getStringExtra(MSG_KEY);
				String id = intent.getStringExtra(ID_KEY);
				 // A missing or empty id becomes "0". This is also the messageId handed to
				 // DownloadRichNotificationService.
				 if(id== null || id.length() == 0) {
					 id = "0"; // If no id set id to 0
				}
				String is_extra = intent.getStringExtra(IS_EXTRA_DATA);
				if (is_extra == null) {
					is_extra = "false";
				}
				// Only "true", in any case, makes a push rich. A missing extra counts as false.
				boolean isRichNotificaion = is_extra
						.equalsIgnoreCase("true");
				// A push without a message text is ignored entirely.
				if (message != null) {
					SimplePushObj simplePushObj = new SimplePushObj(id, message,
							isRichNotificaion, false);
					// Stored before dispatch so that NotificationDialogFragment can read it later.
					// A newer push overwrites the previous one under the same key.
					saveStringToSharedPref(
							NotificationHandler.SimplePushObjKey,
							simplePushObj.toJSONString(), this);

					if (isRichNotificaion) {
						final Intent intentService = new Intent(context,
								DownloadRichNotificationService.class);
						intentService.putExtra("messageId", id);
						context.startService(intentService);
						Utils.Log.d("",
								"Rice Push Service Started");
					} else {
						NotificationHandler.getInstance().handlePush(this,
								simplePushObj);
					}
				}
			}
		} catch (Exception exception) {
			// Any failure is logged and swallowed, so one malformed message does not stop the
			// service.
			Utils.Log.e("GCMIntentService",
					"exception on onMessage message", exception);
		}
	}

	@Override
	protected void onError(Context context, String id) {
		sGCMListener.registerFail();
	}

	@Override
	protected void onRegistered(Context context, String id) {
		sGCMListener.registerSuccess(id);
	}

	@Override
	protected void onUnregistered(Context context, String id) {
	}

	/**
	 * Uses the same null-named private preferences as NotificationDialogFragment and
	 * NotificationHandler. commit() writes synchronously, so the value is persisted before the
	 * handler runs.
	 */
	private void saveStringToSharedPref(String key, String dataString,
			Context context) {
		final SharedPreferences sharedPreferences = context
				.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, dataString);
		editor.commit();
	}

	@SuppressWarnings("unused")
	private void saveBooleanToSharedPref(String key, boolean value,
			Context context) {
		final SharedPreferences sharedPreferences = context
				.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
