package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;

import com.zalnovio.app.core.Injector;

public abstract class ConduitFragment extends Fragment{
	
	private boolean mClearActionsOnResume = true;

	@Override
	public void onResume() {
		super.onResume();
		// Only a visible, shown fragment rebuilds actions, so hidden fragments do not overwrite
		// the active page's actions.
		if (!isHidden() && isVisible()) {
			final IPageEnvironment pageEnv = Injector.getInstance().inject(IPageEnvironment.class);
			if (pageEnv != null) {
				if (mClearActionsOnResume) {
					pageEnv.emptyActions();
				}
				// Reset on every resume; the default null clears any back handler left by a
				// previous fragment.
				pageEnv.setBackHandler(getBackListener());
				buildActions(pageEnv);
			}
		}
	}
	
	/**
	 * Sets whether {@link IPageEnvironment#emptyActions()} is called before building
	 * the new actions.
	 * @param shouldClearActions Pass true if actions should be cleared.
	 */
	protected void setClearActionsOnResume(final boolean shouldClearActions) {
		mClearActionsOnResume = shouldClearActions;
	}
	
	protected boolean getClearActionsOnResume() {
		return mClearActionsOnResume;
	}
	
	protected IPageEnvironment.BackListener getBackListener() {
		return null;
	}
	
	/**
	 * Build the actions required by the fragment.
	 * Default implementation does nothing.
	 * @param pageEnvironment Page environment implementation.
	 */
	protected void buildActions(final IPageEnvironment pageEnvironment) {};

}
