/*
 * Builds and runs an app's top bar: title text or logo image, a back/home area, a feed picker,
 * action buttons with an overflow menu, and a pull-to-refresh status line. The fragment registers
 * itself with the Injector as the IPageEnvironment, and pages drive it through that interface. It
 * keeps the action list and refresh text itself and hands title, back and feed behaviour to one
 * IHeaderController, which is chosen by the header display type in onCreateView. That controller
 * also listens to the fragment back stack until onDestroyView. Configuration changes re-run the
 * action layout and the header height.
 */
package com.zalnovio.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class HeaderFragment extends Fragment implements IPageEnvironment
{
	/**
	 * Created on first use in getPopupWindow and kept for measuring popup titles in later popups.
	 */
	private Paint	mPopupMeasurePaint = null;
	
	/**
	 * Computed once when the class loads, so it uses whatever density Utils sees at that moment.
	 */
	private static final int	POPUP_MIN_WIDTH = Utils.UI.convertDpToPx(150);
	
	/**
	 * Set in onCreateView. Every page-environment call that touches the title, back or feed UI
	 * depends on it, so those calls need the view to exist first.
	 */
	private IHeaderController					mHeaderController;
	
	private View.OnClickListener				mHomeClickListener = null;
	/**
	 * Overflow menu built by the last rebuildActionsLayout. It is set to null when every action
	 * fits in the bar.
	 */
	private PopupWindow							mMorePopup = null;
	
	private LinearLayout						mActionsLayout;	
	
	/**
	 * Kept in insertion order and sorted in place by mActionsComparator on each rebuild. Popup
	 * positions index into it using mMorePositionStart.
	 */
	private final List<IPageEnvironment.Action>	mActionBarActions = new LinkedList<IPageEnvironment.Action>();
	
	private AQuery								aq;
	
	private boolean								mIsRtl;
	
	/**
	 * Index in mActionBarActions of the first action that went into the overflow popup. Popup row
	 * 0 maps to this index.
	 */
	private int									mMorePositionStart;	
	
	/**
	 * Last refresh text shown. Null means the refresher is treated as hidden. showRefreshState
	 * compares against it to skip redundant animations.
	 */
	private String 								mRefreshStatement = "";
	
	private BackListener						mBackListener = null;
	
	private static final float					HEADER_TEXT_SIZE = 20f;
	
	public HeaderFragment()
	{
		// Registration runs at construction, before any view exists, so callers reached through
		// the Injector can invoke methods whose fields are still null.
		Injector.getInstance().registerInjection(IPageEnvironment.class, this);
	}
		
	/**
	 * Orders higher priority first. When priorities differ, an action with an icon beats one
	 * without. For example, lhs priority 5 without an icon and rhs priority 2 with an icon gives
	 * 1, so rhs sorts first. Equal priorities return 0, and because Collections.sort is stable
	 * they keep their list order.
	 */
	private Comparator<IPageEnvironment.Action> mActionsComparator = new Comparator<IPageEnvironment.Action>()
	{
		public int compare(Action lhs, Action rhs)
		{
			int		result = 0;        	
	    	
        	if (lhs.getPriority() > rhs.getPriority())
		    {        		
		        result = -1;

		        //prefer the action that has an icon
		        if(lhs.getIconRes() == 0 && rhs.getIconRes() != 0)
		            result = 1;
		    }
		    else if (lhs.getPriority() < rhs.getPriority())
		    {
		        result = 1;

		        //prefer the action that has an icon
		        if (lhs.getIconRes() != 0 && rhs.getIconRes() == 0)
		            result = -1;
		    }			

			return result;
		}
	};
	
	/**
	 * Only the page-title display type gets the plain controller; every other value falls back to
	 * the app-header subclass. Both constructors call getFragmentManager, so this must run while
	 * the fragment is attached.
	 */
	protected IHeaderController getHeaderController(int headerDisplayType)
	{
		IHeaderController	headerController = null;
		
		switch (headerDisplayType)
		{
			case IAppData.IHeader.HEADER_DISPLAY_PAGE_TITLE:
				headerController = this.new HeaderControllerPageTitle();
				break;
			default:
				headerController = this.new HeaderControllerAppHeader();
				break;
		}
		
		return headerController;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{			
		// Read first because the layout, popup rows and gravity choices below all branch on text
		// direction.
		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		IAppData.IHeader	appHeader = Injector.getInstance().inject(IAppData.class).getApplicationHeader();	
		
		mHeaderController = getHeaderController(appHeader.getDisplay());
		
		int	layoutId = mIsRtl ? R.layout.header_action_rtl : R.layout.header_action_ltr;
		View view = inflater.inflate(layoutId, container, false);		
		
		aq = new AQuery(getActivity(), view);
		
		AQuery	headerLabel = aq.find(R.id.header_text);
		AQuery	headerImage = aq.find(R.id.header_img);
		mActionsLayout = (LinearLayout)view.findViewById(R.id.actions_container);
		
		View	titleView = null;
		
		switch (appHeader.getType())
		{
			case IAppData.IHeader.HEADER_TYPE_IMAGE:
				headerLabel.gone();
				headerImage.visible();
				titleView = headerImage.getView();
				break;
			case IAppData.IHeader.HEADER_TYPE_TEXT:
			default:
				// Text, and any other type (2, text and image, has its text too) shows the text
				headerImage.gone();
				headerLabel.visible().text(appHeader.getContent()).textSize(HEADER_TEXT_SIZE);
				titleView = headerLabel.getView();
				break;
		}
		
		mHeaderController.setLayout(view, titleView);
		
		// Attaching to the root appends the refresh bar as a child of the header view.
		// showRefreshState later fades it against its siblings.
		inflater.inflate(R.layout.pull_to_refresh_action_bar, (ViewGroup)view, true);
		
		//let's set the refresh statement field to a non-empty string
		mRefreshStatement = "a";
		// With a non-null statement seeded, this null call gets past the "already hidden" check
		// and leaves mRefreshStatement null, which marks the refresher as hidden.
		showRefreshState(null);
		
		LayoutApplier.getInstance().applyColors(view);
		
		//apply the header height for the current orientation
		configureHeaderHeight(view, getResources().getConfiguration());
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Runs after onCreateView, so aq and mHeaderController are already set.
		IAppData.IHeader	appHeader = Injector.getInstance().inject(IAppData.class).getApplicationHeader();
		
		AQuery	headerImage = aq.find(R.id.header_img);
		final ImageView headerIv = headerImage.getImageView();
		
		// The image is requested whatever the header type is. The listener only acts on a non-null
		// bitmap, so a failed load leaves the view unchanged.
		ImageLoader.getInstance().loadImage(appHeader.getImageUrl(), new SimpleImageLoadingListener()
		{
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                if (loadedImage != null)
                {
                	// pre scaling for high-res images
                	int fixedHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height_portrait);
                	// The target height is always the portrait bar height, even when the load
                	// finishes in landscape. The controller then sizes the view width from the
                	// drawable it now holds.
                	Bitmap result = Utils.Images.scaleImage(loadedImage, -1, fixedHeight, true);
                	
                	headerIv.setImageBitmap(result);
                	mHeaderController.setHeaderImageWidth(getResources().getConfiguration());
                }
            }
        });
		// Sent when the view exists, while the image request above may still be running.
		getActivity().sendBroadcast(new Intent("action.fragment.ui.pending.loaded"));
	}		

	@Override
	public void onDestroyView()
	{
		// The controller made in onCreateView stops listening to the back stack with its views
		getFragmentManager().removeOnBackStackChangedListener((FragmentManager.OnBackStackChangedListener)mHeaderController);
		super.onDestroyView();
	}

	@Override
	public void setHomeClickListener(View.OnClickListener	homeClickListener)
	{
		mHomeClickListener = homeClickListener;
	}
	
	@Override
	public void onNavigationPageDisplaying()
	{
		showRefreshState(null);
		mHeaderController.onNavigationPageDisplaying();
	}
	
	@Override
	public void onPageChanged(String title)
	{
		showRefreshState(null);
		mHeaderController.onPageChanged(title);
	}
	
	@Override
	public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener feedChangeListener)
	{
		mHeaderController.setFeedsNavigation(feedsTitles, feedChangeListener);
	}
	
	@Override
	public void displayFeed(int feedIndex)
	{
		mHeaderController.setCurrentFeed(feedIndex);
	}

	@Override
	public void emptyActions()
	{
		// Unlike the add and remove methods, this clears the buttons directly rather than through
		// rebuildActionsLayout, which returns early on an empty list.
		mActionBarActions.clear();
		
		if (mActionsLayout != null)
		{
			mActionsLayout.removeAllViews();
		}		
	}
	
	@Override
	public void addAction(IPageEnvironment.Action	action)
	{
		if (action == null)
		{
			return;
		}
				
		// Lookup goes through equals. Re-adding an existing action moves it to the end, so after
		// the stable sort it comes after others of equal rank.
		int	actIndex = mActionBarActions.indexOf(action);
		
		if (actIndex >= 0)
		{
			mActionBarActions.remove(actIndex);
		}
		
		mActionBarActions.add(action);
		
		rebuildActionsLayout();
	}
	
	@Override
	public void addActions(List<IPageEnvironment.Action>	actions)
	{
		if (actions == null)
		{
			return;
		}
		
		// Set by any element, so a non-empty list triggers exactly one rebuild for the whole
		// batch.
		boolean modified = false;
		
		for (IPageEnvironment.Action act : actions)
		{
			int	actIndex = mActionBarActions.indexOf(act);
			
			if (actIndex >= 0)
			{
				mActionBarActions.remove(actIndex);
			}
			
			mActionBarActions.add(act);
			modified = true;
		}
		
		if (modified)
		{
			rebuildActionsLayout();
		}
	}
	
	@Override
	public void removeAction(int actionId)
	{
		Action	toRemove = null;
		
		// Only the first action with a matching id is removed. When no action matches, nothing is
		// rebuilt.
		for (IPageEnvironment.Action act : mActionBarActions)
		{
			if (act.getId() == actionId)
			{
				toRemove = act;
				break;
			}
		}
		
		if (toRemove != null)
		{
			synchronized (mActionBarActions)
			{
				mActionBarActions.remove(toRemove);
			}
			
			rebuildActionsLayout();
		}
	}

	@Override
	public void showRefreshState(final String statement)
	{
		// Callers may be on any thread, so all view work and changes to mRefreshStatement run on
		// the UI thread. On the UI thread the runnable runs immediately.
		getActivity().runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				View root = getView();
			    if (root != null)
			    {
			        root = root.findViewById(R.id.root);
			    }
				
			    // Null, empty and blank text all mean "hide". Any other text means "show".
			    boolean display = !Utils.Strings.isBlankString(statement);
			    
			    if (display)
			    {
			    	// Comparison ignores case, so changing only the case of the current text does
			    	// not update the label.
			    	if (statement.equalsIgnoreCase(mRefreshStatement))
				    {
				    	//same statement as before, no change is needed
				    	return;
				    }
			    	
			    	mRefreshStatement = statement;
			    }
			    else
			    {
			    	if (mRefreshStatement == null)
			    	{
			    		//already hidden
			    		return;
			    	}
			    	
			    	mRefreshStatement = null;
			    }
			    
			    // The refresher is looked up inside the view with id root. Each direct child of
			    // that root other than the refresher is faded out while the refresher shows, and
			    // faded back in when it hides.
			    if (root != null && root instanceof ViewGroup)
			    {
			    	ViewGroup	parent = (ViewGroup)root;
			    	
			        View	refresher = root.findViewById(R.id.pull_to_refresh_text_view);
			        if (refresher != null)
			        {
			        	boolean isRunning = (refresher.getVisibility() == View.VISIBLE);
			        	// The animation runs only when the current visibility differs from the
			        	// wanted one. A new statement while the refresher is already showing just
			        	// swaps its text.
			        	boolean startStop = (isRunning != display);
			        	
			        	if (startStop)
			        	{
			        		int	childCount = parent.getChildCount();
			        		
			        		for (int i = 0; i < childCount; i++)
			        		{
			        			View	sibling = parent.getChildAt(i);
			        			if (sibling != refresher)
			        			{
									AlphaAnimation fade;
									int visibility;
									if (display) 
									{
										fade = new AlphaAnimation(1, 0);
										visibility = View.GONE;
									}
									else
									{									
										fade = new AlphaAnimation(0, 1);
										visibility = View.VISIBLE;
									}
									
									fade.setDuration(300);
									sibling.startAnimation(fade);									
									sibling.setVisibility(visibility);
			        			}			        			
			        		}
			        		
			        		AlphaAnimation	fade;
			        		int				visibility;
			        		
			        		if (display)
			        		{
			        			fade = new AlphaAnimation(0, 1);
			        			visibility = View.VISIBLE;
			        		}
			        		else
			        		{
			        			fade = new AlphaAnimation(1, 0);
			        			visibility = View.GONE;
			        		}
			        		
			        		fade.setDuration(300);
			        		refresher.startAnimation(fade);	
			        		refresher.setVisibility(visibility);
			        	}
			        	
			        	((TextView)refresher).setText(statement);
			        }
			    }
			}
		});
		
	}

	@Override
	public void addBackButton()
	{
		mHeaderController.addBackRecord();
	}

	@Override
	public void removeBackButton()
	{
		mHeaderController.resetBackStack();
	}

	@Override
	public void setBackHandler(BackListener listener)
	{
		mBackListener = listener;		
	}
	
	@Override
	public boolean handleBackAction()
	{
		// With no handler registered, back is reported as not handled.
		return (mBackListener != null ? mBackListener.handleBackPressed() : false);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilt first because the number of visible action buttons depends on orientation.
		rebuildActionsLayout();
		
		configureHeaderHeight(getView(), newConfig);
	}
	
	/**
	 * The value comes from getDimensionPixelSize, so it is in pixels.
	 * The layout params are changed in place, and the controller is told afterwards so it can
	 * resize to the new height.
	 */
	private void configureHeaderHeight(View view, Configuration config)
	{
		int					heightInPx;
		
		// Any orientation other than landscape, including undefined, takes the portrait height.
		if (Configuration.ORIENTATION_LANDSCAPE == config.orientation)
		{
			heightInPx = getResources().getDimensionPixelSize(R.dimen.action_bar_height_landscape);
    	}
    	else
    	{
    		heightInPx = getResources().getDimensionPixelSize(R.dimen.action_bar_height_portrait);
    	}
		
		view.getLayoutParams().height = heightInPx;
		
		mHeaderController.onConfigurationChanged(config);
	}	
	
	/**
	 * Replaces the action row: the actions are sorted, the leading ones with icons become buttons
	 * up to a per-device count, and the rest go into an overflow popup behind an extra button. It
	 * does nothing when the list is empty.
	 */
	private void rebuildActionsLayout()
	{
		int size = mActionBarActions.size();
		
		if (size == 0)
		{
			return;
		}
		
		int prevSize = mActionsLayout.getChildCount();
		
		// Old buttons lose their listeners before removal, which drops the reference they hold to
		// their action.
		for(int i=0;i<prevSize;i++)
		{
			View v = mActionsLayout.getChildAt(i);
			v.setOnClickListener(null);
		}
		
		mActionsLayout.removeAllViews();
		
		Collections.sort(mActionBarActions, mActionsComparator);
		
		Resources	res = getResources();
		
		boolean		isTablet = res.getBoolean(R.bool.isMultipane);
		boolean		isLandScape = (Configuration.ORIENTATION_LANDSCAPE == res.getConfiguration().orientation);
		
		int	itemsCount = 0;
		mActionsLayout.removeAllViews();				
		
		// Capacity by device and orientation: tablet landscape 5, tablet portrait 4, phone
		// landscape 3, phone portrait 2.
		if (isTablet)
		{
			if (isLandScape)
			{
				itemsCount = 5;
			}
			else
			{
				itemsCount = 4;
			}
		}
		else
		{
			if (isLandScape)
			{
				itemsCount = 3;
			}
			else
			{
				itemsCount = 2;
				
				//for appHeader phone display type, show icon first (if exists)
				if(Injector.getInstance().inject(IAppData.class).getApplicationHeader().getType() == IAppData.IHeader.HEADER_TYPE_IMAGE && mHeaderController instanceof HeaderControllerAppHeader)
				{
					// On a phone in portrait with an image header and the app-header controller,
					// the logo gets the room. Actions go to the overflow, unless there is exactly
					// one action with an icon and a non-negative priority.
					itemsCount = 0;

					if(size == 1 && mActionBarActions.get(0).getIconRes() != 0 && mActionBarActions.get(0).getPriority() >= 0)
					{
						itemsCount = 1;
					}
				}
			}
		}					
		
		if (itemsCount > size)
		{
			itemsCount = size;
		}
		
		int i = 0;
		Action	action = mActionBarActions.get(i);
		Context context = mActionsLayout.getContext();
		LayoutInflater   inflater = LayoutInflater.from(context);
		
		// Stops at the first action that has no icon or a priority of 0 or less. Because the list
		// is sorted, later actions also go to the overflow even if they would qualify. For
		// example, with capacity 3 and the sorted actions [icon p5, no icon p4, icon p3], one
		// button is made and two actions go to the overflow.
		while ((i < itemsCount) && action.getIconRes() != 0 && action.getPriority() > 0)
        {
            View item = createActionButton(action, inflater);
            if(mIsRtl)
            {
            	// Inserting at index 0 reverses the order, so in RTL the first sorted action ends
            	// up last in the row.
            	mActionsLayout.addView(item, 0);
            }
            else
            {
            	mActionsLayout.addView(item);
            }
 
            ++i;
            // Guards the lookahead, so reaching the end of the list does not read past it.
            if(i < size)
            {
            	action = mActionBarActions.get(i);
            }            
        }
		
		if (i != size)
        {
            List<PopupItem>	popupItems = new ArrayList<PopupItem>();
            
            // For example, with 5 actions and 2 buttons, this is 2, and popup row 1 maps to
            // mActionBarActions index 3.
            mMorePositionStart = i;
            
            List<IPageEnvironment.Action> subAct = mActionBarActions.subList(i, size);
            for(Action act : subAct)
            {
            	popupItems.add(new PopupItem(act));
            }

            AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener()
        	{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
			    {
					//send the action
					IPageEnvironment.Action action = mActionBarActions.get(mMorePositionStart + position);
					// Looked up by index at click time, so it reflects the list as it is when the
					// row is tapped.
					if(action != null && action.getResponder() != null)
					{
						action.getResponder().onActionPressed(action);
					}					
				}
			};
			
        	mMorePopup = getPopupWindow(context, popupItems, clickListener);        	
        	
        	// Overflow button: id 1, priority 0, no responder. It is given its own click listener
        	// instead of the responder path.
        	IPageEnvironment.Action	moreAction = new IPageEnvironment.Action.Builder().setActionIcon(R.drawable.ic_action_overflow).
        			setActionId(1).setActionPriority(0).build();
        	
        	View item = createActionButton(moreAction, inflater, new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View v)
        		{
        			handlePopupWindowDisplaying(mMorePopup, v);
        		}
        	});
        	item.setTag("clr_appHeaderAndroid_icn");
        	
        	if(mIsRtl)
            {
                mActionsLayout.addView(item, 0);
            }
            else
            {
                mActionsLayout.addView(item);
            }
        }
        else
        {
        	// Cleared so no stale popup stays referenced once every action fits in the bar.
        	mMorePopup = null;
        }
		
		// Colors are applied after all buttons, including the overflow one, are added.
		LayoutApplier.getInstance().applyColors(mActionsLayout);
		mActionsLayout.requestLayout();		
	}
	
	private View createActionButton(final IPageEnvironment.Action action, LayoutInflater inflater)
	{
		return createActionButton(action, inflater, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (action.getResponder() != null)
				{
					action.getResponder().onActionPressed(action);
				}
			}
		});
	}
	
	private View createActionButton(final IPageEnvironment.Action action, LayoutInflater inflater, View.OnClickListener clickListener)
	{	
		// Inflating with a null parent means layout attributes on the XML root are not applied.
		// The button takes the defaults of the row it is added to.
		ImageView item = (ImageView)inflater.inflate(R.layout.action_bar_item_icon, null);      
		item.setImageResource(action.getIconRes());
		item.setOnClickListener(clickListener);
		return item;
	}
	
	/**
	 * Returns the distance from view's bottom edge down to parent's bottom edge. It adds, at each
	 * level, the ancestor's measured height minus the child's bottom until it reaches parent. For
	 * example, a view with bottom 40 inside a 48px parent gives 8. A null view gives 0. If a
	 * parent is missing, the NullPointerException fallback returns the view's own bottom.
	 */
	private static int getBottomPositioningRelativeToParent(View view, View parent)
	{
		int	result = 0;
		
		if (view != null)
		{
			try
			{
				View	viewParent = (View)view.getParent();
				if (viewParent == parent)
				{
					result = viewParent.getMeasuredHeight() - view.getBottom();
				}
				else
				{
					result = viewParent.getMeasuredHeight() - view.getBottom() + getBottomPositioningRelativeToParent(viewParent, parent);
				}
			}
			catch (NullPointerException npe)
			{
				result = view.getBottom();
			}
		}
		
		return result;
	}

	private PopupWindow getPopupWindow(Context context, List<PopupItem> popupItems, AdapterView.OnItemClickListener clickItemListener)
	{
		int defaultWidth = 0;
		
		// The paint is built only once, with the density of the first context passed in. 18 times
		// density is 18dp in pixels.
		if(mPopupMeasurePaint == null)
		{
			float scaledDensityMultiplier = context.getResources().getDisplayMetrics().density;
			float textSize = (18 * scaledDensityMultiplier);
			
			mPopupMeasurePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			mPopupMeasurePaint.setStyle(Paint.Style.FILL);
			mPopupMeasurePaint.setTextAlign(Paint.Align.CENTER);
			mPopupMeasurePaint.setTextSize(textSize);
		}
		
		Rect bounds = new Rect();
        // Width starts as the widest measured title in pixels. Rows with longer translated text
        // are not measured here.
        for(PopupItem item : popupItems)
        {
        	String title = item.getTitle();

        	mPopupMeasurePaint.getTextBounds(title, 0, title.length(), bounds);
        	if(defaultWidth < bounds.width())
        	{
        		defaultWidth = bounds.width();
        	}        	
        }
        
        //add horizontal padding
        defaultWidth += Utils.UI.convertDpToPx(24);			
        // The two additions together add 38dp of horizontal room.
        defaultWidth += Utils.UI.convertDpToPx(14);

		PopupAdapter	popupAdapter =
			new PopupAdapter(context, mIsRtl ? R.layout.action_bar_drop_down_item_rtl : R.layout.action_bar_drop_down_item_ltr, popupItems);		
		
		final PopupWindow window = new PopupWindow(context);		
		LayoutInflater inflater = LayoutInflater.from(context);
		ListView listView = (ListView) inflater.inflate(R.layout.action_bar_drop_down_list, null);

		listView.setAdapter(popupAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The caller's listener runs before the row flash and the dismiss, so it sees the
				// list while the popup is still open.
				if (clickItemListener != null)
				{
					clickItemListener.onItemClick(parent, view, position, id);
				}				
				
				Animation fadeInAnimation =  AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
				fadeInAnimation.setDuration(10);
				view.startAnimation(fadeInAnimation);
				window.dismiss();				
			}
		});		
		
		// Clamped to at least 150dp. It is then reduced to the screen width minus 40dp only when
		// it exceeds the screen. For example, 800px on a 720px screen at density 2 becomes 640px.
		defaultWidth = defaultWidth > POPUP_MIN_WIDTH ? defaultWidth : POPUP_MIN_WIDTH;
		//there's a maximal width - have a border of 20dp
		Point	screenDimensions = Utils.UI.getScreenDimensions(getActivity(), null, null);
		
		if(defaultWidth > screenDimensions.x)
		{
			defaultWidth = screenDimensions.x - Utils.UI.convertDpToPx(40);
		}
		
		// Being focusable lets the popup take key input, such as back, while it is open.
		window.setFocusable(true);        
		window.setWidth(defaultWidth);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setContentView(listView);
		window.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_shadow));
		
		return window;		
	}
	
	private void handlePopupWindowDisplaying(PopupWindow 	window, View	viewToShow)
	{
		if (window != null)
		{
			if (window.isShowing())
			{
				window.dismiss();
			}
			else
			{
				// The vertical offset moves the drop-down from the button's bottom edge down to
				// the bottom of the fragment view.
				int	yPositioning = getBottomPositioningRelativeToParent(viewToShow, this.getView());
				
				window.showAsDropDown(viewToShow, -5, yPositioning);
			}
		}
	}
	
	/**
	 * Holds only a display title. Feed titles and action titles both go through it into
	 * PopupAdapter.
	 */
	private static class PopupItem
	{
		private String mTitle = null;
		
		public PopupItem(String title)
		{
			mTitle = title;
		}
		
		public PopupItem(IPageEnvironment.Action action)
		{
			this(action.getTitle());
		}
		
		public String getTitle()
		{
			return mTitle;
		}
	}
	
	private class PopupAdapter extends ArrayAdapter<PopupItem>
	{
	
	    public PopupAdapter(Context context, int textViewResourceId, List<PopupItem> objects)
	    {
	        super(context, textViewResourceId, objects);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	View	view = convertView;
	        
	        if (view == null)
	        {
	        	// The item layout is picked here rather than taken from the constructor argument.
	        	// Colors are applied only when a row is first inflated; recycled rows keep theirs.
	        	int	layoutId = mIsRtl ? R.layout.action_bar_drop_down_item_rtl : R.layout.action_bar_drop_down_item_ltr ;

	            view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
	            LayoutApplier.getInstance().applyColors(view);
	        }
	        
	        PopupItem	popupItem = getItem(position);
	        TextView	textView = (TextView)view.findViewById(R.id.title);
	        // Blank titles hide the text view instead of showing empty text. Other titles go
	        // through LocalizationManager before display.
	        if (Utils.Strings.isBlankString(popupItem.getTitle()))
	        {
	        	textView.setVisibility(View.GONE);
	        }
	        else
	        {
	        	textView.setVisibility(View.VISIBLE);
	        	textView.setText(LocalizationManager.getInstance().getTranslatedString(popupItem.getTitle(), null));
	        }	        
	        return view;
	    }        
	
	}
	
	/**
	 * Operations the fragment delegates per header style. An instance is bound to one inflated
	 * view by setLayout, which must run before any other call.
	 */
	private interface IHeaderController
	{

		void onPageChanged(String title);

		void onNavigationPageDisplaying();

		void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener feedChangeListener);

		void setLayout(View view, View titleView);
		
		void onConfigurationChanged(Configuration config);
		
		void setCurrentFeed(int feedIndex);
		
		void addBackRecord();
		
		void resetBackStack();
		
		void setHeaderImageWidth(Configuration configuration);
	
	}
	
	/**
	 * A basic header controller which displays an app logo and a page title
	 */
	private class HeaderControllerPageTitle implements IHeaderController, FragmentManager.OnBackStackChangedListener
	{
		protected View					mTitleView;
		protected TextView				mPageTitle;
		protected View					mBackArea;
		protected View					mAppIcon;
		protected ImageView				mBackIcon;
		protected ImageView				mFeedSpinnerIcon;
		protected TextView				mFeedSpinnerTitle;
		protected View					mFeedSelectionView;
		protected PopupWindow			mFeedWindow;
		protected OnFeedChangeListener	mFeedChangeListener;

		/**
		 * Back records added by addBackRecord on top of real fragment back stack entries.
		 * resetBackStack and onPageChanged set it back to 0.
		 */
		protected int	mBackStackSize = 0;

		/**
		 * Needs the fragment to be attached, because getFragmentManager() is called here. The
		 * fragment creates it from onCreateView and removes the listener in onDestroyView.
		 */
		public HeaderControllerPageTitle()
		{
			// The listener stays registered until HeaderFragment.onDestroyView removes it.
			getFragmentManager().addOnBackStackChangedListener(this);
		}

		@Override
		public void setLayout(final View view, View titleView)
		{
			mTitleView = titleView;
			mBackArea = view.findViewById(R.id.back_area);
			mPageTitle = (TextView)view.findViewById(R.id.title);
			mBackIcon = (ImageView)mBackArea.findViewById(R.id.back_icon);
			mAppIcon = mBackArea.findViewById(R.id.icon);
			String iconUrl = Injector.getInstance().inject(IAppData.class).getApplicationIcon();
			AQuery iconLoader = new AQuery(mAppIcon);
			// The fallback drawable is looked up by name in the app package. The callback sets the
			// bitmap only when one arrives, so a failed load keeps the fallback.
			iconLoader.image(iconUrl, true, true, 0, HeaderFragment.this.getResources().getIdentifier("icon", "drawable", HeaderFragment.this.getActivity().getPackageName()), new BitmapAjaxCallback()
			{
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status)
				{
					 if (bm != null)
					 {
						 iv.setImageBitmap(bm);
					 }
				}
			});

			mBackArea.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Uses the combined count from getBackStackSize, so a pending back record or a
					// back listener with an action also makes this act as back.
					int	backStackSize = getBackStackSize();
					InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					View currFocus = getActivity().getCurrentFocus();
					if (currFocus != null)
					{
						mgr.hideSoftInputFromWindow(currFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					if (backStackSize > 0)
					{
						// Sends a full down/up pair so the activity handles it as a hardware back
						// press. Only when nothing is stacked does the home listener run.
						getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
						getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
					}
					else if (mHomeClickListener != null)
					{
						mHomeClickListener.onClick(v);
					}
				}
			});

			mFeedSpinnerTitle = (TextView)view.findViewById(R.id.description);
			mFeedSpinnerIcon = (ImageView)view.findViewById(R.id.spinner_icon);
			mFeedSelectionView = view.findViewById(R.id.feed_selection_area);		

			mFeedSelectionView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mFeedWindow != null)
					{
						if (mFeedWindow.isShowing())
						{
							mFeedWindow.dismiss();
						}
						else
						{
							// Offset is measured against the whole header view, so the feed list
							// opens at the bar's bottom edge.
							int	yPositioning = getBottomPositioningRelativeToParent(v, view);
							
							mFeedWindow.showAsDropDown(v, -5, yPositioning);
						}
					}
				}
			});		

			// Feed selection stays off until setFeedsNavigation receives more than one title.
			mFeedSelectionView.setClickable(false);
			mFeedSpinnerTitle.setVisibility(View.GONE);
			mFeedSpinnerIcon.setVisibility(View.GONE);
			// Called directly so the back icon and title padding match the current stack before
			// any change happens.
			onBackStackChanged();		
		}
		
		/**
		 * True shows the title view and hides the app icon and page title; false does the reverse.
		 * Both feed spinner parts are hidden either way.
		 */
		protected void setTitleVisible(boolean titleVisible)
		{
			int	otherVisibility = titleVisible ? View.GONE : View.VISIBLE;
		
			mTitleView.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
			mAppIcon.setVisibility(otherVisibility);
			mPageTitle.setVisibility(otherVisibility);
			mFeedSpinnerTitle.setVisibility(View.GONE);
			mFeedSpinnerIcon.setVisibility(View.GONE);
		}

		public void onNavigationPageDisplaying()
		{
			setTitleVisible(true);			
			// Navigation pages start with no actions. The actions row is then hidden as well.
			emptyActions();

			mFeedSelectionView.setClickable(false);
			((View)mFeedSelectionView.getParent()).setVisibility(View.GONE);
			
			if (mTitleView instanceof ImageView)
			{
				DisplayMetrics	displayMetric = getResources().getDisplayMetrics();
				int max_width = Utils.UI.getScreenDimensions(getActivity(), null, displayMetric).x;
				((ImageView)mTitleView).setMaxWidth(max_width);
			}

			mActionsLayout.setVisibility(View.GONE);
			// Without a home listener, a tap on the back area would have nothing to do at this
			// level.
			if(mHomeClickListener == null)
			{
				mBackArea.setClickable(false);
			}			
		}

		public void onPageChanged(String title)
		{
			// Moving to a new page drops any manual back records, which re-runs onBackStackChanged
			// when the count was non-zero.
			resetBackStack();
			setTitleVisible(false);
			
			// Null keeps the previous text. The app-header subclass relies on this by always
			// passing null.
			if (title != null)
			{
				mPageTitle.setText(title);
			}
			
			// mFeedWindow is kept, so setCurrentFeed still uses the previous page's feed list
			// until setFeedsNavigation replaces it.
			mFeedChangeListener = null;

			mFeedSelectionView.setClickable(false);
			((View)mFeedSelectionView.getParent()).setVisibility(View.VISIBLE);
			mActionsLayout.setVisibility(View.VISIBLE);
			
			FrameLayout.LayoutParams p =(FrameLayout.LayoutParams)mPageTitle.getLayoutParams();
			
			p.gravity = Gravity.CENTER_VERTICAL | (mIsRtl ? Gravity.RIGHT : Gravity.LEFT);

			mBackArea.setClickable(true);
			
			if (mTitleView instanceof ImageView)
			{
				DisplayMetrics	displayMetric = getResources().getDisplayMetrics();
				// On content pages the logo is capped at half the screen width, so the page title
				// has room next to it.
				int max_width = Utils.UI.getScreenDimensions(getActivity(), null, displayMetric).x / 2;
				((ImageView)mTitleView).setMaxWidth(max_width);
			}
		}

		@Override
		public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener feedChangeListener)
		{
			// A null list changes nothing. The previous feed window and listener stay in place.
			if (feedsTitles != null)
			{
				List<PopupItem>	popupItems = new ArrayList<HeaderFragment.PopupItem>();
				
				for (String feedTitle : feedsTitles)
				{
					popupItems.add(new PopupItem(feedTitle));
				}
				
				mFeedChangeListener = feedChangeListener;
				mFeedWindow = getPopupWindow(mFeedSelectionView.getContext(), popupItems, new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Runs before the title update, so the listener sees the old spinner text.
						mFeedChangeListener.onFeedChanged(position);
						PopupItem	item = (PopupItem)parent.getAdapter().getItem(position);
						mFeedSpinnerTitle.setText(item.getTitle());
					}
				});
				
				// With exactly one feed, the popup is built but the area stays unclickable and the
				// spinner stays hidden.
				if (feedsTitles.size() > 1)
				{
					mFeedSpinnerTitle.setVisibility(View.VISIBLE);
					
					FrameLayout.LayoutParams	p =(FrameLayout.LayoutParams)mPageTitle.getLayoutParams();
					
					// Moving the page title to the top makes room for the feed title that is now
					// visible.
					p.gravity = Gravity.TOP | (mIsRtl ? Gravity.RIGHT : Gravity.LEFT);

					mFeedSelectionView.setClickable(true);
					mFeedSpinnerIcon.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		public void setCurrentFeed(int feedIndex)
		{
			// Requires setFeedsNavigation to have built mFeedWindow first. An index outside the
			// list is ignored.
			ListView	feedsListView = (ListView)mFeedWindow.getContentView().findViewById(android.R.id.list);
			Adapter		adapter = feedsListView.getAdapter();
			
			if ((feedIndex >= 0) && (feedIndex < adapter.getCount()))
			{
				PopupItem	item = (PopupItem)adapter.getItem(feedIndex);
				
				mFeedSpinnerTitle.setText(item.getTitle());
			}
		}

		public void onConfigurationChanged(Configuration configuration)
		{
			Resources	res = getResources();
			int			fixedHeight = res.getDimensionPixelSize(R.dimen.action_bar_feed_selection_height);

			// The dimension is read as text and the last three characters are dropped, leaving the
			// number. The result is then applied as dip.
			String		valuePageTitle = res.getString(R.dimen.action_bar_page_title_font_size);
			String		valueFeedTitle = res.getString(R.dimen.action_bar_feed_title_font_size);
			
			boolean		isTablet = res.getBoolean(R.bool.isMultipane);
			// Bold feed titles are used only on a phone in landscape.
			boolean		feedTitleBold = ((!isTablet) && (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE));
			
			mPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(valuePageTitle.substring(0, valuePageTitle.length() - 3)));
			mFeedSpinnerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(valueFeedTitle.substring(0, valueFeedTitle.length() - 3)));
			mFeedSpinnerTitle.setTypeface(null, feedTitleBold ? Typeface.BOLD : Typeface.NORMAL);
					
			mFeedSelectionView.getLayoutParams().height = fixedHeight;
			
			setHeaderImageWidth(configuration);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onBackStackChanged()
		{
			mBackIcon.setImageResource(mIsRtl ? R.drawable.ic_action_back_rtl : R.drawable.ic_action_back_ltr);
			// Only the left and right padding are replaced. Top and bottom are kept from the
			// icon's current values.
			int	pBottom = mBackIcon.getPaddingBottom();
			int pTop = mBackIcon.getPaddingTop();
			int sidesPadding = HeaderFragment.this.getResources().getDimensionPixelSize(R.dimen.action_bar_back_icon_padding);
			mBackIcon.setPadding(sidesPadding, pTop, sidesPadding, pBottom);
			int	stackSize = getBackStackSize();
			// The navigation provider decides from the combined count how the back icon shows.
			// Title padding follows the same count.
			Injector.getInstance().inject(INavigationProvider.class).handleBackIcon(mBackIcon, stackSize);
			handleBackStackChanged(stackSize);
		}
		
		/**
		 * Sums fragment back stack entries, manual back records and one more when the back
		 * listener reports an action. For example, 2 entries, 1 record and a listener with an
		 * action give 4.
		 */
		private int	getBackStackSize()
		{
			int	stackSize = getFragmentManager().getBackStackEntryCount();
			stackSize += mBackStackSize;
			
			if ((mBackListener != null) && mBackListener.hasBackAction())
			{
				++stackSize;
			}
			
			return stackSize;
		}
		
		@SuppressWarnings("deprecation")
		protected void handleBackStackChanged(int stackSize)
		{
			if (mTitleView instanceof TextView)
			{
				int padLeft = 0;
				int padRight = 0;
				if (mIsRtl)
				{
					// Padding goes on the leading side for the text direction: 18dp when nothing
					// is stacked, 5dp once a back icon applies.
					padRight = Utils.UI.convertDpToPx((stackSize == 0) ? 18 : 5);
				}
				else
				{
					padLeft = Utils.UI.convertDpToPx((stackSize == 0) ? 18 : 5);
				}

				mTitleView.setPadding(padLeft, 0, padRight, 0);
			}		
		}
		
		@Override
		public void setHeaderImageWidth(Configuration configuration)
		{
			if (mTitleView instanceof ImageView)
			{
				// Falls back to the screen width while the image view has no drawable yet.
				int image_mas_width = Utils.UI.getScreenDimensions(HeaderFragment.this.getActivity(), null, null).x;
				ImageView iv = (ImageView) mTitleView;
				Drawable headerImage = iv.getDrawable();
				if (headerImage != null)
				{
					image_mas_width = headerImage.getIntrinsicWidth();
				}
				float ratio = 1;
				
				//scale the view width by the header height ratio so the image keeps its proportions
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					Resources res = HeaderFragment.this.getResources();
					// For example, with a 300px-wide image and bar heights of 48 and 56, the width
					// becomes 300 × 48 / 56 ≈ 257.
					ratio = ((float) res.getDimensionPixelSize(R.dimen.action_bar_height_landscape) / res.getDimensionPixelSize(R.dimen.action_bar_height_portrait));
				}

				mTitleView.getLayoutParams().width = (int) (image_mas_width * ratio);

			}
		}

		public void addBackRecord()
		{
			// The count changes right away, but the icon update is posted to the UI thread.
			++mBackStackSize;
			HeaderFragment.this.getActivity().runOnUiThread(new Runnable()
			{	
				@Override
				public void run()
				{
					onBackStackChanged();					
				}
			});
		}

		public void resetBackStack()
		{
			// A zero count skips the posted update, so repeated resets cost nothing.
			if (mBackStackSize != 0)
			{
				mBackStackSize = 0;
				
				HeaderFragment.this.getActivity().runOnUiThread(new Runnable()
				{	
					@Override
					public void run()
					{
						onBackStackChanged();					
					}
				});
			}		
		}
	}
	
	/**
	 * A header controller for the app header case.
	 * It is similar to the page title controller, only the app icon is hidden and the header title view is always shown.
	 */
	private class HeaderControllerAppHeader extends HeaderControllerPageTitle
	{
		private HeaderControllerAppHeader()
		{
			super();
		}
		
		@Override
		public void setLayout(View view, View titleView)
		{
			super.setLayout(view, titleView);
			mAppIcon.setVisibility(View.GONE);

			// Feed title and spinner icon are moved up 8dp each time setLayout runs.
			int additionalMargin = Utils.UI.convertDpToPx(8);

			((FrameLayout.LayoutParams)mFeedSpinnerTitle.getLayoutParams()).bottomMargin += additionalMargin;
			((RelativeLayout.LayoutParams)mFeedSpinnerIcon.getLayoutParams()).bottomMargin += additionalMargin;
		}
		
		@Override
		protected void setTitleVisible(boolean titleVisible)
		{
			// Unlike the base class, the logo or title view stays visible in both states, and only
			// the page title toggles.
			int	otherVisibility = titleVisible ? View.GONE : View.VISIBLE;
			
			mTitleView.setVisibility(View.VISIBLE);
			mAppIcon.setVisibility(View.GONE);
			mPageTitle.setVisibility(otherVisibility);
			mFeedSpinnerTitle.setVisibility(View.GONE);
			mFeedSpinnerIcon.setVisibility(View.GONE);
		}
		
		@Override
		public void onPageChanged(String title)
		{
			// The page title text is never updated here; the header title stays the visible label.
			super.onPageChanged(null);
			
			FrameLayout.LayoutParams p =(FrameLayout.LayoutParams)mPageTitle.getLayoutParams();
			// Resets the gravity to center vertical, undoing the top gravity a previous multi-feed
			// setup set.
			p.gravity = Gravity.CENTER_VERTICAL | (mIsRtl ? Gravity.RIGHT : Gravity.LEFT);

			((View)mFeedSpinnerIcon.getParent()).setVisibility(View.GONE);
		}
		
		@Override
		public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener feedChangeListener)
		{
			super.setFeedsNavigation(feedsTitles, feedChangeListener);
			
			FrameLayout.LayoutParams p =(FrameLayout.LayoutParams)mPageTitle.getLayoutParams();
			// Even with several feeds the page title stays centered vertically here. Only the
			// spinner icon's container is shown.
			p.gravity = Gravity.CENTER_VERTICAL | (mIsRtl ? Gravity.RIGHT : Gravity.LEFT);

			((View)mFeedSpinnerIcon.getParent()).setVisibility(View.VISIBLE);
		}
		
		@Override
		public void setHeaderImageWidth(Configuration configuration)
		{
			// Tablets keep whatever width the layout gives the image view.
			if (mTitleView instanceof ImageView)
			{				
				Resources res = HeaderFragment.this.getResources();				
				boolean isTablet = res.getBoolean(R.bool.isMultipane);
				
				if(!isTablet)
				{
					boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation);
						
					int max_width = Utils.UI.getScreenDimensions(HeaderFragment.this.getActivity(), null, null).x;
					int image_mas_width = max_width;
					ImageView iv = (ImageView) mTitleView;
					Drawable headerImage = iv.getDrawable();
					if (headerImage != null)
					{
						image_mas_width = headerImage.getIntrinsicWidth();
					}

					if(!isLandscape)
					{
						int subtractAdditionalItems = 56;
						// In portrait the logo is capped at the screen width minus 64dp. For
						// example, on a 1080px screen at density 3, the cap is 1080 − 192 = 888,
						// so a 1000px-wide image gets 888.
						int available_width = max_width - Utils.UI.convertDpToPx(subtractAdditionalItems + 8);
						mTitleView.getLayoutParams().width = available_width >= image_mas_width ? image_mas_width : available_width;
					}
					else
					{
						//scale the view width by the header height ratio so the image keeps its proportions
						float ratio = ((float)res.getDimensionPixelSize(R.dimen.action_bar_height_landscape) / res.getDimensionPixelSize(R.dimen.action_bar_height_portrait));
						mTitleView.getLayoutParams().width = (int)(image_mas_width * ratio);
					}
				}
			}
		}
	}
}
