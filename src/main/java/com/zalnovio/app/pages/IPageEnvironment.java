package com.zalnovio.app.pages;

import android.view.View;

import java.util.List;

/**
 * The screen around the pages: the header with its title, feed selection, actions and back
 * handling. Pages reach it through the Injector.
 */
public interface IPageEnvironment {

	/**
	 * An action shown in the header, as an icon or in the overflow popup.
	 * Two actions with the same id are the same action.
	 */
	public static final class Action {

		/**
		 * Told when the user presses the action.
		 */
		public interface ActionResponder {
			public void onActionPressed(Action action);
		}

		private int mId;
		private int mIconRes;
		private int mPriority;
		private String mTitle;
		private ActionResponder mResponder;

		/**
		 * Only the Builder creates actions.
		 */
		private Action() {
		}

		public int getId() {
			return mId;
		}

		/**
		 * @return The icon drawable, or 0 when the action has no icon
		 */
		public int getIconRes() {
			return mIconRes;
		}

		public int getPriority() {
			return mPriority;
		}

		/**
		 * @return The translation key of the action's title
		 */
		public String getTitle() {
			return mTitle;
		}

		public ActionResponder getResponder() {
			return mResponder;
		}

		@Override
		public boolean equals(Object o) {
			// Only the id is compared, so actions that differ in icon, title, priority or
			// responder are still equal.
			return (o instanceof Action) && ((Action) o).mId == mId;
		}

		@Override
		public int hashCode() {
			// Kept in step with equals, so actions work as set members and map keys.
			return mId;
		}

		public static class Builder {
			/**
			 * There is one Action per Builder. build returns that same object each time, so
			 * setters called after build also change the actions already built.
			 */
			private final Action mAction = new Action();

			public Builder setActionId(int id) {
				mAction.mId = id;
				return this;
			}

			public Builder setActionIcon(int iconRes) {
				mAction.mIconRes = iconRes;
				return this;
			}

			public Builder setActionTitle(String title) {
				mAction.mTitle = title;
				return this;
			}

			public Builder setActionPriority(int priority) {
				mAction.mPriority = priority;
				return this;
			}

			public Builder setActionResponder(ActionResponder responder) {
				mAction.mResponder = responder;
				return this;
			}

			public Action build() {
				return mAction;
			}
		}
	}

	/**
	 * A page's own back levels, asked before the back stack is popped.
	 */
	public interface BackListener {
		/**
		 * @return true when the page handled the back press itself
		 */
		public boolean handleBackPressed();

		/**
		 * @return true when the page has a back level of its own
		 */
		public boolean hasBackAction();
	}

	/**
	 * Told when the user picks another feed of the page in the header.
	 */
	public interface OnFeedChangeListener {
		public void onFeedChanged(int feedIndex);
	}

	public void setHomeClickListener(View.OnClickListener listener);

	/**
	 * Called when the navigation page (list or grid of pages) is shown.
	 */
	public void onNavigationPageDisplaying();

	/**
	 * @param title The title of the page shown, or null to keep the current one
	 */
	public void onPageChanged(String title);

	public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener);

	public void displayFeed(int feedIndex);

	public void emptyActions();

	public void addAction(Action action);

	public void addActions(List<Action> actions);

	public void removeAction(int actionId);

	/**
	 * @param statement The refresh text to show, or null to hide the refresh bar
	 */
	public void showRefreshState(String statement);

	public void addBackButton();

	public void removeBackButton();

	public void setBackHandler(BackListener listener);

	/**
	 * @return true when the page's back listener handled the back press
	 */
	public boolean handleBackAction();
}
