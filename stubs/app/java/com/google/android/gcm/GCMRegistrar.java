package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for GCMRegistrar of Google's GCM client library, which no registry serves.
 * Google's push service is not rebuilt: registering gives this app and device a registration id of
 * its own (kept, so it stays the same) and answers with it through the same REGISTRATION broadcast
 * that GCM sends, which {@link GCMBroadcastReceiver} hands to the app's {@link GCMBaseIntentService}.
 */
public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * The senderIds are ignored in this stub. Google's registrar sends them to GCM, which issues
	 * the id.
	 */
	public static void register(Context context, String... senderIds) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String regId = prefs.getString(PROPERTY_REG_ID, null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
		}
		Intent answer = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		answer.setPackage(context.getPackageName());
		answer.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(answer);
	}
}
