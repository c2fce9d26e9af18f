/*
 * Checks colour templating and how it is applied. ColorsEngine replaces each _replace entry with a
 * colour from the theme object, LayoutParser turns the result into appliers, and LayoutApplier
 * paints the views whose tags name those appliers. The first test then reads back the per-state
 * drawables, the text colours and the tag-based getters. The second checks what a function of a
 * colour missing from the theme yields.
 */
package com.zalnovio.app.layout;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.data.initialization.ColorsEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorsTest {

	/**
	 * A bubble item with three appliers: a background whose default colour is the theme's main and
	 * whose clicked colour is green, a blue 3px top border, and a text colour of #111111 that
	 * becomes main when clicked.
	 */
	private static final String TEMPLATE = "{'contTypeB':{'bubbleItem':{"
			+ "'bg':{'type':'background','data':{"
			+ "'default':{'type':'solid','color':{'_replace':[{'param':'main'}]}},"
			+ "'clicked':{'type':'solid','color':'#00ff00'}}},"
			+ "'brdr':{'type':'border','data':{'default':{'top':{'color':'#0000ff','width':'3px'}}}},"
			+ "'txt':{'type':'text','data':{'default':{'color':'#111111'},'clicked':{'color':{'_replace':[{'param':'main'}]}}}}}}}";

	@Test
	public void templateAndThemeColorATaggedViewInItsStates() throws Exception {
		JSONObject template = ColorsEngine.replaceTemplateWithColors(new JSONObject(TEMPLATE), new JSONObject("{'main':'#ff0000'}"));
		LayoutApplier.getInstance().setColorAppliersMap(LayoutParser.parse(template));

		LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
		View item = new View(root.getContext());
		// One tag holds several space-separated names: the two colour appliers plus PAGE0 and a
		// round_edges token.
		item.setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr PAGE0 round_edges_4_4_4_4");
		TextView text = new TextView(root.getContext());
		text.setTag("clr_contTypeB_bubbleItem_txt");
		root.addView(item);
		root.addView(text);
		// Applying colours to the root reaches both child views through their tags.
		LayoutApplier.getInstance().applyColors(root);

		// The background is a state list; getCurrent gives the layer list for the present state,
		// with the fill at index 0 and the border at index 1.
		LayerDrawable normal = (LayerDrawable) item.getBackground().getCurrent();
		assertEquals(Color.RED, ((GradientDrawable) normal.getDrawable(0)).getColor().getDefaultColor());
		assertEquals(Color.BLUE, ((GradientDrawable) normal.getDrawable(1)).getColor().getDefaultColor());
		// Pressing switches the state list to the clicked fill.
		item.setPressed(true);
		LayerDrawable pressed = (LayerDrawable) item.getBackground().getCurrent();
		assertEquals(Color.GREEN, ((GradientDrawable) pressed.getDrawable(0)).getColor().getDefaultColor());

		// The 0xff prefix is full alpha, added to the six-digit #111111.
		assertEquals(0xff111111, text.getTextColors().getDefaultColor());
		assertEquals(Color.RED, text.getTextColors().getColorForState(new int[] { android.R.attr.state_pressed }, 0));

		assertEquals(Color.RED, LayoutApplier.getInstance().getDefaultBgColorForTag("clr_contTypeB_bubbleItem_bg"));
		assertEquals(Color.BLUE, LayoutApplier.getInstance().getBorderColorForTag("clr_contTypeB_bubbleItem_brdr", "default", 0));
		// The 3px border width reads back as 3 for index 0, the side set in the template, and as 0
		// for index 1, where nothing is set.
		assertEquals(3, LayoutApplier.getInstance().getBorderHeightForTag("clr_contTypeB_bubbleItem_brdr", "default", 0));
		assertEquals(0, LayoutApplier.getInstance().getBorderHeightForTag("clr_contTypeB_bubbleItem_brdr", "default", 1));
	}

	@Test
	public void aFunctionOfAColorTheThemeLacksGivesNoColor() throws Exception {
		// Param none is not in the theme, so the hsla function has no colour to work on and gives
		// an empty string, while b in the same template still resolves.
		JSONObject template = ColorsEngine.replaceTemplateWithColors(new JSONObject("{'a':{'color':{'_replace':"
				+ "[{'param':'none','fn':'hsla','params':[1,1,1,0]}]}},'b':{'color':{'_replace':[{'param':'main'}]}}}"),
				new JSONObject("{'main':'#ff0000'}"));
		assertEquals("", template.getJSONObject("a").getString("color"));
		assertEquals("#ff0000", template.getJSONObject("b").getString("color"));
	}
}
