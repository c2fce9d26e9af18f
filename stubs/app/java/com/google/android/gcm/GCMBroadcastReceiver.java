package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for GCMBroadcastReceiver of Google's GCM client library, which no registry serves.
 * It takes the GCM broadcasts (messages and registration answers) and starts the app's service
 * that declares their actions, a {@link GCMBaseIntentService}, with them.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setComponent(null);
		service.setPackage(context.getPackageName());
		// No wake lock is held here, unlike Google's receiver.
		context.startService(service);
	}
}
