package com.zalnovio.app.gcm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The rich content of a push message as the server sends it: the notification for the tray
 * ({@link InitialObj}) and the in-app dialog ({@link InAppObj}). Kept as JSON in the shared
 * preferences until the user has seen it.
 */
public class RichPushObj {
	/**
	 * The field names are the server's JSON keys and Gson fills them by reflection, so renaming
	 * one breaks both parsing and the stored copy.
	 */
	private PushDataObj pushData;

	public PushDataObj getPushDataObj() {
		return pushData;
	}

	public String toJSONString() {
		// Written with the same field names, so richPushObjFromJsonStr can read it back.
		return new Gson().toJson(this);
	}

	/**
	 * @return the rich push object the JSON holds, or null for an empty or broken string
	 */
	public static RichPushObj richPushObjFromJsonStr(String jsonStr) {
		try {
			// Gson returns null for an empty string, and a JSON syntax or type mismatch throws
			// JsonParseException, which also gives null.
			return new Gson().fromJson(jsonStr, RichPushObj.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public static class PushDataObj {
		/**
		 * Either part may be missing from the JSON, and its getter then returns null.
		 */
		private InitialObj initial;
		private InAppObj inApp;

		/**
		 * @return the notification to put in the tray, or null for none
		 */
		public InitialObj getInitialObj() {
			return initial;
		}

		/**
		 * @return the dialog to show while the app is in front, or null for none
		 */
		public InAppObj getInAppObj() {
			return inApp;
		}
	}

	/**
	 * The notification in the tray: title, text, long text or big picture, a large icon, the actions
	 * of a tap on it and its buttons.
	 */
	public static class InitialObj {
		private String title;
		private String text;
		private String longText;
		private String imageUrl;
		private String iconUrl;
		private ArrayList<RichPushAction> actions;
		private List<RichPushButton> buttons;

		public String getTitle() {
			return title;
		}

		public String getText() {
			return text;
		}

		public String getLongText() {
			return longText;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public ArrayList<RichPushAction> getRichPushActions() {
			return actions;
		}

		public List<RichPushButton> getRichPushButtons() {
			return buttons;
		}
	}

	/**
	 * The dialog shown in the app: a title, an HTML body and up to three buttons.
	 */
	public static class InAppObj {
		private String title;
		private String html;
		private List<RichPushButton> buttons;

		public String getTitle() {
			return title;
		}

		public String getHtml() {
			return html;
		}

		public List<RichPushButton> getRichPushButtons() {
			return buttons;
		}
	}

	public static class RichPushButton {
		private String title;
		private String icon;
		private ArrayList<RichPushAction> actions;

		public String getTitle() {
			return title;
		}

		/**
		 * @return the name of the app's drawable to show on the button
		 */
		public String getIconName() {
			return icon;
		}

		public ArrayList<RichPushAction> getRichPushActions() {
			return actions;
		}
	}

	/**
	 * What the app does when the user picks a notification or one of its buttons: open one of its
	 * pages (by page id) or a URL.
	 */
	public static class RichPushAction implements Parcelable {
		public static final String TYPE_PAGE = "page";
		public static final String TYPE_URL = "url";

		private String type;
		private String value;

		/**
		 * Private: instances come only from a parcel here, or from Gson.
		 */
		private RichPushAction(String type, String value) {
			this.type = type;
			this.value = value;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The order must match createFromParcel: type first, then value.
			dest.writeString(type);
			dest.writeString(value);
		}

		public static final Creator<RichPushAction> CREATOR = new Creator<RichPushAction>() {
			@Override
			public RichPushAction createFromParcel(Parcel source) {
				return new RichPushAction(source.readString(), source.readString());
			}

			@Override
			public RichPushAction[] newArray(int size) {
				return new RichPushAction[size];
			}
		};
	}
}
