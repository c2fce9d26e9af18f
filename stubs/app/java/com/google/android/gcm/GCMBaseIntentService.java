package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for GCMBaseIntentService of Google's GCM client library, which no registry serves.
 * It hands the intents GCM delivers (through {@link GCMBroadcastReceiver}) to the app's callbacks:
 * a message to onMessage, a registration answer to onRegistered, onUnregistered or onError.
 */
public abstract class GCMBaseIntentService extends IntentService {

	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private final String[] mSenderIds;

	/**
	 * @param senderIds the GCM projects whose messages this service takes, as getSenderIds gives them;
	 *            none where the subclass overrides getSenderIds
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
		mSenderIds = senderIds;
	}

	/**
	 * The senders the library registers with again when a registration is retried (Google's retry
	 * itself is not rebuilt here).
	 */
	protected String[] getSenderIds(Context context) {
		return mSenderIds;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(this, intent);
		} else if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String error = intent.getStringExtra(EXTRA_ERROR);
			String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
			if (error != null) {
				onError(this, error);
			} else if (unregistered != null) {
				// This stub gives the extra's value. Google's library gives the registration id it
				// had stored, which it clears.
				onUnregistered(this, unregistered);
			} else {
				onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			}
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
