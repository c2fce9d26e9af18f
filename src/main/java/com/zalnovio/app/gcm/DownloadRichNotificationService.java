package com.zalnovio.app.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;

import org.json.JSONException;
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
		JSONObject params = new JSONObject();
		try {
			params.put("id", intent.getStringExtra(MESSAGE_ID_KEY));
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Error while trying to put params for PUSH_RICH_GET service", e);
		}
		Injector.getInstance().inject(IServices.class).executeService(PUSH_RICH_GET_KEY, params, new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				JSONObject data = result.optJSONObject("data");
				RichPushObj richPushObj = data == null ? null : RichPushObj.richPushObjFromJsonStr(data.toString());
				if (richPushObj == null || richPushObj.getPushDataObj() == null) {
					stopSelf();
					return;
				}
				getSharedPreferences((String) null, 0).edit()
						.putString(NotificationHandler.RichPushObjectStrKey, richPushObj.toJSONString()).commit();

				// The handler stops this service once it has built a notification; it builds
				// one only when it sets up its builder (no activity in front, a tray part).
				NotificationHandler handler = NotificationHandler.getInstance();
				handler.richNotificationBuilder = null;
				handler.handlePush(DownloadRichNotificationService.this, richPushObj);
				if (handler.richNotificationBuilder == null) {
					stopSelf();
				}
			}

			@Override
			public void fail(String errorMsg) {
				Utils.Log.e(TAG, "Error while trying to download the rich push: " + errorMsg);
				stopSelf();
			}
		}, null, 2, null);
		return START_NOT_STICKY;
	}
}
