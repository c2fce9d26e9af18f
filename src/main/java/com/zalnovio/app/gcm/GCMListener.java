/*
 * Callbacks that report registration results, unregistration results and received notification
 * objects to the listener that was set.
 */
package com.zalnovio.app.gcm;

public interface GCMListener {

	public void registerSuccess(String regId);

	public void registerFail();

	public void unregisterSuccess();

	public void unregisterFail();

	public void handleNotif(SimplePushObj notifObj);
}
