/*
 * Holds a page's data, either the old BasePageData or the newer IPageData, and turns tab choices
 * into fragment transactions on the hosting activity. selectPage picks the tab, resets
 * mSelectedTab and calls selectTab, which calls renderUI only when the tab changes. renderUI gets
 * the fragment from getPageFragment, reports usage, passes the tab and page index as arguments,
 * and hands off to doFragmentTransition and then openListFragment. Subclasses change the result
 * through getPageFragment, addToBackStack and supportDualPaneDisplay; the base getPageFragment
 * returns null, so rendering here always reports false.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;

/**
 * The controller is the brain of the fragment. Any actions done by the fragment should be
 * made through the controller.
 *
 */
public class BasePageController implements IController {

	protected BasePageData mPageData;
	
	/**
	 * Set by setNewDataPage, which clears mPageData at the same time, so the getters below read
	 * whichever of the two is present.
	 */
	protected IPageData mNewPageData;
	
	protected int mPageIndex;

	protected int mDefaultTab;

	/**
	 * A value of -1, set by selectPage, means no tab is shown, which makes the next selectTab call
	 * render.
	 */
	protected int mSelectedTab;

	/**
	 * The class constructor.
	 * @param pageData The page data
	 * @param context The android context.
	 */
	public BasePageController(final BasePageData pageData, final Context context) {
		mDefaultTab = 0;
		mPageData = pageData;
		// Position of this data in the AppDataOld pages list; List.indexOf gives -1 when the data
		// is not in it.
		mPageIndex = AppDataOld.getInstance().getPages().indexOf(mPageData);
		mDefaultTab = 0;
	}
	
	public void setNewDataPage(final IPageData pageData) {
	    if (pageData != null)  {
	        // A null argument leaves both fields as they were.
	        mPageData = null;
            mNewPageData = pageData;
	    }
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	public boolean selectPage(final FragmentActivity activity, final int tabIndex) {
	    // The activity must be a ConduitFragAct, or this cast throws ClassCastException.
	    final ConduitFragAct act = (ConduitFragAct)activity;
	    act.hideInputBox();
		final IPageEnvironment env = Injector.getInstance().inject(IPageEnvironment.class);
		if (env != null) {
			env.emptyActions();
		}
		// For example, tabIndex 2 makes tab 2 the default; tabIndex -1 with tab 1 selected keeps
		// tab 1; if both are negative, the previous default stays.
		if (tabIndex >= 0) {
			mDefaultTab = tabIndex;
		} else if (mSelectedTab >= 0) {
			mDefaultTab = mSelectedTab;
		}
		// Resetting to -1 makes selectTab see a change and render again, even when the same tab is
		// asked for.
		mSelectedTab = -1;
		return selectTab(activity, mDefaultTab);
	}

	public boolean selectTab(final FragmentActivity activity, final int tabIndex) {
		boolean selected;
		// Choosing the tab already shown returns false and shows nothing.
		if (mSelectedTab != tabIndex) {
		    selected = renderUI(activity, tabIndex);
		} else {
		    selected = false;
		}
		return selected;
	}

	/**
	 * Create and return a new {@link Fragment} for the currently loaded page.
	 * @return The currently loaded page {@link Fragment}.
	 */
	public Fragment getPageFragment() {
	    return null;
	}

	public String getControllerType() {
		return (mPageData != null) ? mPageData.getType() : mNewPageData.getType();
	}

	public String getControllerId() {
		return (mPageData != null) ? mPageData.getId() : mNewPageData.getId();
	}
	
	public BasePageData getPageData() {
		return mPageData;
	}
	
	@Override
	public IPageData getIPageData() {
	    return mNewPageData;
	}
	
	/**
	 * Render the fragment UI.
	 * @param activity The activity hosting the view.
	 * @param defaultTab The default tab.
	 * @return true if a page fragment was shown.
	 */
	protected boolean renderUI(final FragmentActivity activity, final int defaultTab) {
		// The tab is recorded before the fragment check, so it counts as selected even when this
		// returns false.
		mSelectedTab = defaultTab;
		final Fragment fragment = getPageFragment();
		if (fragment == null) {
			return false;
		}
		reportUsageForPage();
		final Bundle args = new Bundle();
		args.putInt("tab_index", defaultTab);
		args.putInt("page_index", mPageIndex);
		fragment.setArguments(args);
		doFragmentTransition(activity, fragment);
		return true;
	}

	protected void reportUsageForPage() {
		String pageId = null;
		String pageLabel = null;
		// New data wins over old, and usage is reported only when both id and label are found.
		final IPageData newPageData = getIPageData();
		if (newPageData != null) {
			pageId = newPageData.getId();
			pageLabel = newPageData.getLabel();
		} else {
			final BasePageData pageData = getPageData();
			if (pageData != null) {
				pageId = pageData.getId();
				pageLabel = pageData.getLabel();
			}
		}
		if (pageId != null && pageLabel != null) {
			PagesManager.getInstance().reportUsage(pageId, pageLabel);
		}
	}

	protected void doFragmentTransition(final FragmentActivity activity, final Fragment fragment) {
		// Pops every back stack entry so the new page starts with an empty history.
		clearBackStack(activity);
		// Show the fragment container.
		activity.findViewById(R.id.app_content).setVisibility(View.VISIBLE);
		final ConduitFragAct conduitActivity = (ConduitFragAct) activity;
		boolean addToBackStack = false;
		final int navType = Injector.getInstance().inject(INavigationProvider.class).getNavigationType();
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		Utils.UI.setTransactionAnimByNav(transaction);

		// Only grid and list navigation may push the page onto the back stack, as addToBackStack()
		// allows; other navigation types hide the web view fragment and its container instead.
		if (navType == INavigationProvider.NAV_GRID || navType == INavigationProvider.NAV_LIST) {
			// For these navigation types the page fragment may go to the backstack
			if (addToBackStack()) {
				addToBackStack = true;
			}
		} else {
			// Hide the web view fragment
			transaction.hide(conduitActivity.getWebViewFrag());
			// Remove web view container
			activity.findViewById(R.id.webview_container).setVisibility(View.GONE);
		}
		// With only old data, null is passed as the background.
		String background = null;
		if (mNewPageData != null) {
			background = mNewPageData.getCustomBackground();
		}
		conduitActivity.displayCustomBackground(background);
		// isTransitionAnim is false, so only the animations from setTransactionAnimByNav apply.
		openListFragment(activity, fragment, addToBackStack, transaction, false);
	}

	public void openListFragment(final FragmentActivity activity, final Fragment fragment, final boolean addToBackStack, final FragmentTransaction transaction, final boolean isTransitionAnim) {
		if (addToBackStack) {
			// Added to the back stack
			transaction.addToBackStack(null);
		}
		if (isTransitionAnim) {
			// In RTL layouts the slide directions are mirrored.
			if (Injector.getInstance().inject(IAppData.class).isRtl()) {
				transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
		if (isMultiPaneDisplay(activity, fragment)) {
			if (fragment instanceof IMultiPaneSupport) {
				((IMultiPaneSupport) fragment).setMultiPaneDisplay(true);
			}
		}
		transaction.replace(R.id.app_content, fragment);
		transaction.commit();
	}

	protected boolean isMultiPaneDisplay(final Context context, final Fragment fragment) {
		// Needs both subclass support and the isMultipane resource; the base
		// supportDualPaneDisplay returns false, so the base class never uses multi-pane.
		return supportDualPaneDisplay(fragment) && context.getResources().getBoolean(R.bool.isMultipane);
	}

	protected void clearBackStack(final FragmentActivity activity) {
		// A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack.
		activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	protected boolean addToBackStack() {
		return true;
	}

	protected boolean supportDualPaneDisplay(final Fragment fragment) {
		return false;
	}

}
