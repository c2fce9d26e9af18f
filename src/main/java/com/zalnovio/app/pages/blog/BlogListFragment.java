/*
 * Renders the blog feed as a list whose rows use one of six layout types, each with a
 * left-to-right and a right-to-left layout. The base list fragment drives the cycle:
 * getRowViewTypesMap supplies the layouts, getRowType picks one per row, processNewRowType
 * attaches a view holder to each newly inflated row, and bindRow reads that holder back to fill
 * title, description, time and image. The constructor lowers the inherited layout type by one, and
 * getRowType compares that lowered value with the constants.
 */
package com.zalnovio.app.pages.blog;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.HashMap;
import java.util.Map;

public class BlogListFragment extends
		BaseListFragment<IBlogPageData.IBlogFeedItemData> {
	
	/**
	 * Values run 0 to 5 while the names skip 1, so ROW_LAYOUT_TYPE_2 is value 1 and
	 * ROW_LAYOUT_TYPE_6 is value 5.
	 */
	private static final int ROW_LAYOUT_TYPE_0	= 0;
	private static final int ROW_LAYOUT_TYPE_2	= 1;
	private static final int ROW_LAYOUT_TYPE_3	= 2;
	private static final int ROW_LAYOUT_TYPE_4	= 3;
	private static final int ROW_LAYOUT_TYPE_5	= 4;
	private static final int ROW_LAYOUT_TYPE_6	= 5;
	
	/**
	 * Keeps a row's child views and its AQuery, stored on the row under VIEW_HOLDER_TAG, so
	 * bindRow reads them without searching the view tree again.
	 */
	private static class BlogViewHolder {
    	TextView entryTitle;
		TextView entryDescription;
		TextView entryTime;
		ImageView entryImage;
    	AQuery entryQuery;
    }
	
	/**
	 * After the base constructor sets mLayoutType, any positive value is lowered by one: an
	 * inherited 3 becomes 2, which is ROW_LAYOUT_TYPE_3, while 0 stays 0.
	 */
	public BlogListFragment(IFragmentListController controller) {
	    super(controller);
	    // shift the base list's layout type down by one
	    mLayoutType = (mLayoutType > 0) ? mLayoutType - 1 : mLayoutType;
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {

		// Each row type maps to a pair of layout resources, the plain layout first and its _rtl
		// counterpart second.
		Map<Integer, Pair<Integer, Integer>> viewMap = new HashMap<Integer, Pair<Integer, Integer>>();

        viewMap.put(ROW_LAYOUT_TYPE_0, new Pair<Integer, Integer>(R.layout.blog_page_list_item_0, R.layout.blog_page_list_item_0_rtl));
		viewMap.put(ROW_LAYOUT_TYPE_2, new Pair<Integer, Integer>(R.layout.blog_page_list_item_2, R.layout.blog_page_list_item_2_rtl));
		viewMap.put(ROW_LAYOUT_TYPE_3, new Pair<Integer, Integer>(R.layout.blog_page_list_item_3, R.layout.blog_page_list_item_3_rtl));
		viewMap.put(ROW_LAYOUT_TYPE_4, new Pair<Integer, Integer>(R.layout.blog_page_list_item_4, R.layout.blog_page_list_item_4_rtl));
		viewMap.put(ROW_LAYOUT_TYPE_5, new Pair<Integer, Integer>(R.layout.blog_page_list_item_5, R.layout.blog_page_list_item_5_rtl));
		viewMap.put(ROW_LAYOUT_TYPE_6, new Pair<Integer, Integer>(R.layout.blog_page_list_item_6, R.layout.blog_page_list_item_6_rtl));


		return viewMap;
	}

	@Override
	public int getRowType(IBlogPageData.IBlogFeedItemData rowItem, int position) {
	    // Example: with list type 0, position 0 returns 1 (ROW_LAYOUT_TYPE_2) and position 4
	    // returns 0; with any other list type every row gets that same type.
	    return (position == 0) && (mLayoutType == ROW_LAYOUT_TYPE_0) ? ROW_LAYOUT_TYPE_2 : mLayoutType; // first row uses layout 2 when the list uses layout 0
	}

	@Override
	public void processNewRowType(View newRowView, int rowType) {
		BlogViewHolder rowHolderObject = new BlogViewHolder();
		rowHolderObject.entryTitle = (TextView) newRowView.findViewById(R.id.blog_item_title);
		rowHolderObject.entryDescription = (TextView) newRowView.findViewById(R.id.blog_item_description);
		rowHolderObject.entryImage = (ImageView) newRowView.findViewById(R.id.blog_item_image);
		rowHolderObject.entryTime = (TextView) newRowView.findViewById(R.id.blog_item_date);
		rowHolderObject.entryQuery = new AQuery(newRowView);
        // bindRow casts the tag stored under this key, so every row must pass through here before
        // it is bound.
        newRowView.setTag(VIEW_HOLDER_TAG, rowHolderObject);
        addRoundEdges((ViewGroup)newRowView);
	}

	@Override
	public void bindRow(View rowView, int rowType, IBlogPageData.IBlogFeedItemData rowData, int position, ViewGroup parent) {
		BlogListFragment.BlogViewHolder rowHolderObject = (BlogListFragment.BlogViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		
		rowHolderObject.entryTitle.setText(rowData.getTitle());
		rowHolderObject.entryDescription.setText(rowData.getDescription());
		rowHolderObject.entryTime.setText(Utils.DateTime.toTimeAgo(rowData.getDateTime()));

        // While AQuery's shouldDelay asks to postpone loading for this position, the image view is
        // given a null URL instead of a network request.
        if (rowHolderObject.entryQuery.shouldDelay(position, rowView, parent, rowData.getImageUrl())) {
        	rowHolderObject.entryQuery.id(rowHolderObject.entryImage).image(null, 0.75f);
		} else {
	        switch (rowType) {
	        case ROW_LAYOUT_TYPE_0:
	            // In layout 0 a blank image URL hides the image view; otherwise the view is made
	            // visible and the image is loaded with memory and file caching and a network
	            // fade-in.
	            if (Utils.Strings.isBlankString(rowData.getImageUrl())) {
	                rowHolderObject.entryImage.setVisibility(View.GONE);
	            } else {
		            rowHolderObject.entryQuery.id(rowHolderObject.entryImage).visible()
		            	.image(rowData.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
	            }
	            break;
	        case ROW_LAYOUT_TYPE_2:
	        case ROW_LAYOUT_TYPE_3:
	        case ROW_LAYOUT_TYPE_4:
	        case ROW_LAYOUT_TYPE_5:
	        	// Types 2 to 5 keep the image view gone yet still request the image into it.
	        	rowHolderObject.entryQuery.id(rowHolderObject.entryImage).gone()
	            	.image(rowData.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
	            break;
            case ROW_LAYOUT_TYPE_6:
            	// Type 6 shows no image and fetches none.
            	rowHolderObject.entryQuery.id(rowHolderObject.entryImage).image(null, 0.75f);
                break;
	        // Any other row type leaves the image view as it was.
	        default:
                break;
	        }
		}
	}
}
