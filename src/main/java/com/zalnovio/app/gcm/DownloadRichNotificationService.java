package com.zalnovio.app.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;

import org.json.JSONObject;

/**
 * Downloads the rich content of a push message (started with its "messageId"), keeps it in the
 * shared preferences and hands it to the {@link NotificationHandler}. It stays alive while the
 * handler downloads the notification's images; the handler stops it when the notification is out.
 */
public class DownloadRichNotificationService extends Service {
	private static final String TAG = "DownloadRichNotificationService";
	private static final String PUSH_RICH_GET_KEY = "PUSH_RICH_GET";
	private static final String MESSAGE_ID_KEY = "messageId";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY below means the system never restarts this service with a null intent.
		final String messageId = intent.getStringExtra(MESSAGE_ID_KEY);
		IServiceMap serviceMap = Injector.getInstance().inject(IServiceMap.class);
		// A map the running app has already loaded is reused; the map is downloaded only when the
		// key is missing.
		if (serviceMap.getServiceUrl(PUSH_RICH_GET_KEY) != null) {
			downloadRichPush(messageId);
		} else {
			// Started by a push while the app is not running: the service map is not loaded yet
			serviceMap.getServiceMap(getString(R.string.servicemap_url), new CallBack<JSONObject>() {

				@Override
				public void success(JSONObject result) {
					downloadRichPush(messageId);
				}

				@Override
				public void fail(String errorMsg) {
					Utils.Log.e(TAG, "Error while trying to load the service map: " + errorMsg);
					stopSelf();
				}
			});
		}
		return START_NOT_STICKY;
	}

	private void downloadRichPush(String messageId) {
		try {
			JSONObject params = new JSONObject();
			params.put("id", messageId);
			// Every push asks the server, though the reply still goes into the cache.
			Injector.getInstance().inject(IServices.class).executeService(PUSH_RICH_GET_KEY, params, new CallBack<JSONObject>() {

				@Override
				public void success(JSONObject result) {
					JSONObject data = result.optJSONObject("data");
					RichPushObj richPushObj = data == null ? null : RichPushObj.richPushObjFromJsonStr(data.toString());
					if (richPushObj == null || richPushObj.getPushDataObj() == null) {
						stopSelf();
						return;
					}
					// commit writes at once, before the handler runs, so the content is kept even
					// if handling fails.
					getSharedPreferences((String) null, Context.MODE_PRIVATE).edit()
							.putString(NotificationHandler.RichPushObjectStrKey, richPushObj.toJSONString()).commit();

					// The handler stops this service once it has put the notification out; it
					// builds one only when it sets up its builder (no activity in front, a tray part).
					NotificationHandler handler = NotificationHandler.getInstance();
					// Cleared first so that a builder left from an earlier push is not taken for
					// this one.
					handler.richNotificationBuilder = null;
					handler.handlePush(DownloadRichNotificationService.this, richPushObj);
					// Without a builder the handler will not stop the service, so it is stopped
					// here.
					if (handler.richNotificationBuilder == null) {
						stopSelf();
					}
				}

				@Override
				public void fail(String errorMsg) {
					Utils.Log.e(TAG, "Error while trying to download the rich push: " + errorMsg);
					stopSelf();
				}
			}, null, IServices.FETCH_POLICY_NETWORK, null);
		} catch (Exception e) {
			Utils.Log.e(TAG, "Error while trying to execute PUSH_RICH_GET service", e);
			stopSelf();
		}
	}
}
