/*
 * Styles Android views at runtime from a shared map of color appliers, kept per template key and
 * per state name, which setColorAppliersMap replaces as a whole. applyColors walks the view tree,
 * and each view's tag picks the keys whose appliers apply to it. applyTag sorts those appliers by
 * kind into background, border, text and icon groups. It then builds a StateListDrawable
 * background, a text ColorStateList with an optional shadow, or an image tint. The getters answer
 * single color and border queries from the same map and return 0 when a key, state or applier kind
 * is missing. The applier classes only hold values, and this class reads their private fields
 * directly.
 */
package com.zalnovio.app.layout;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.Utils;

import java.util.HashMap;

/**
 * Styles views from the color appliers that LayoutParser makes of the style template. A view's String
 * tag lists, separated by spaces, the "clr_..." keys whose appliers it takes and an optional
 * "round_edges_topLeft_topRight_bottomRight_bottomLeft" token (radii in dp); other tokens are ignored.
 */
public class LayoutApplier {

	private static final String COLOR_KEY_PREFIX = "clr_";
	private static final String ROUND_EDGES_PREFIX = "round_edges_";
	/**
	 * State names in the order a state list tries them; the default state comes last and matches all.
	 */
	private static final String[] STATES_ORDER = { LayoutParser.STATE_CLICKED, LayoutParser.STATE_SELECTED, LayoutParser.STATE_CHECKED, LayoutParser.STATE_DISABLED, LayoutParser.STATE_DEFAULT };

	/**
	 * Created eagerly, so every caller shares the one map set through setColorAppliersMap.
	 */
	private static final LayoutApplier sInstance = new LayoutApplier();

	/**
	 * Maps a key to state name to applier. It starts empty so that lookups find nothing before a
	 * map is set; a null map set later is guarded in getApplier and applyTag.
	 */
	private HashMap<String, HashMap<String, ColorApplier>> mColorAppliersMap = new HashMap<String, HashMap<String, ColorApplier>>();

	public static LayoutApplier getInstance() {
		return sInstance;
	}

	public void setColorAppliersMap(HashMap<String, HashMap<String, ColorApplier>> colorAppliersMap) {
		mColorAppliersMap = colorAppliersMap;
	}

	/**
	 * Styles root and each of its descendants that has a String tag.
	 */
	public void applyColors(View root) {
		// A null tag or a tag of another type skips this view only, and its children are still
		// visited.
		if (root.getTag() instanceof String) {
			applyTag(root, (String) root.getTag());
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// Recurses once per descendant, so the depth of the call stack follows the depth of
			// the view tree.
			for (int i = 0; i < group.getChildCount(); i++) {
				applyColors(group.getChildAt(i));
			}
		}
	}

	public int getDefaultBgColorForTag(String key) {
		return getColorForTag(key, LayoutParser.STATE_DEFAULT);
	}

	/**
	 * @return The background color of the key in the state (a gradient's first color), or 0
	 */
	public int getColorForTag(String key, String state) {
		ColorApplier applier = getApplier(key, state);
		// For a gradient with colors {c1, c2} this returns c1. Border, text and icon appliers give
		// 0.
		if (applier instanceof SolidBgColorApplier) {
			return ((SolidBgColorApplier) applier).mColor;
		} else if (applier instanceof GradientBgColorApplier) {
			return ((GradientBgColorApplier) applier).mColors[0];
		}
		return 0;
	}

	/**
	 * @param side 0 top, 1 bottom, 2 right, 3 left
	 * @return The border color of that side, or 0
	 */
	public int getBorderColorForTag(String key, String state, int side) {
		ColorApplier applier = getApplier(key, state);
		return applier instanceof BorderColorApplier ? ((BorderColorApplier) applier).mColors[side] : 0;
	}

	/**
	 * @param side 0 top, 1 bottom, 2 right, 3 left
	 * @return The border width of that side in px, or 0 without a border
	 */
	public int getBorderHeightForTag(String key, String state, int side) {
		ColorApplier applier = getApplier(key, state);
		// A width of -1, meaning no border, is clamped to 0, and fractional pixels are truncated,
		// so 2.7 gives 2.
		return applier instanceof BorderColorApplier ? Math.max(0, (int) ((BorderColorApplier) applier).mWidths[side]) : 0;
	}

	private ColorApplier getApplier(String key, String state) {
		HashMap<String, ColorApplier> appliers = mColorAppliersMap == null ? null : mColorAppliersMap.get(key);
		return appliers == null ? null : appliers.get(state);
	}

	private void applyTag(View view, String tag) {
		// Per state name, the appliers of every key of the tag; a later key wins
		HashMap<String, ColorApplier> backgrounds = new HashMap<String, ColorApplier>();
		HashMap<String, BorderColorApplier> borders = new HashMap<String, BorderColorApplier>();
		HashMap<String, ColorApplier> texts = new HashMap<String, ColorApplier>();
		HashMap<String, ColorApplier> icons = new HashMap<String, ColorApplier>();
		float[] radii = null;
		// For example, "clr_header round_edges_8_8_0_0" gives two tokens. An empty tag gives one
		// empty token, which matches neither prefix.
		for (String token : tag.trim().split("\\s+")) {
			if (token.startsWith(ROUND_EDGES_PREFIX)) {
				// If several round_edges tokens appear, the last one wins.
				radii = parseRadii(token.substring(ROUND_EDGES_PREFIX.length()));
			} else if (token.startsWith(COLOR_KEY_PREFIX) && mColorAppliersMap != null && mColorAppliersMap.get(token) != null) {
				for (java.util.Map.Entry<String, ColorApplier> entry : mColorAppliersMap.get(token).entrySet()) {
					ColorApplier applier = entry.getValue();
					if (applier instanceof BorderColorApplier) {
						borders.put(entry.getKey(), (BorderColorApplier) applier);
					} else if (applier instanceof TextColorApplier) {
						texts.put(entry.getKey(), applier);
					} else if (applier instanceof IconColorApplier) {
						icons.put(entry.getKey(), applier);
					} else if (applier != null) {
						backgrounds.put(entry.getKey(), applier);
					}
				}
			}
		}
		if (!backgrounds.isEmpty() || !borders.isEmpty()) {
			StateListDrawable states = new StateListDrawable();
			// StateListDrawable uses the first spec that matches, so the default state, whose spec
			// is empty and matches everything, must be added last, as STATES_ORDER does. State
			// names outside STATES_ORDER are never added.
			for (String state : STATES_ORDER) {
				ColorApplier background = backgrounds.get(state);
				BorderColorApplier border = borders.get(state);
				if (background != null || border != null) {
					// The spec comes from the background applier when there is one, otherwise from
					// the border applier.
					states.addState(stateSpec(background != null ? background : border), createBackground(background, border, radii));
				}
			}
			view.setBackground(states);
		}
		if (!texts.isEmpty() && view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setTextColor(colorStateList(texts));
			// The shadow comes from the default state's applier, or else from whichever applier
			// the HashMap yields first. A blur of -1 means no shadow, and negative offsets are
			// clamped to 0.
			TextColorApplier text = (TextColorApplier) (texts.containsKey(LayoutParser.STATE_DEFAULT) ? texts.get(LayoutParser.STATE_DEFAULT) : texts.values().iterator().next());
			if (text.mBlur > 0) {
				textView.setShadowLayer(text.mBlur, Math.max(0, text.mX), Math.max(0, text.mY), text.mShadowColor);
			}
		}
		if (!icons.isEmpty() && view instanceof ImageView) {
			((ImageView) view).setImageTintList(colorStateList(icons));
			((ImageView) view).setImageTintMode(PorterDuff.Mode.SRC_ATOP);
		}
	}

	private static float[] parseRadii(String values) {
		String[] parts = values.split("_");
		// GradientDrawable takes eight values, an x and y radius per corner, in the order
		// top-left, top-right, bottom-right, bottom-left. So "8_8_0_0" sets the first four values
		// to 8dp in px and leaves the rest at 0.
		float[] radii = new float[8];
		for (int i = 0; i < 4 && i < parts.length; i++) {
			try {
				radii[2 * i] = radii[2 * i + 1] = Utils.UI.convertDpToPx(Float.parseFloat(parts[i]));
			} catch (NumberFormatException e) {
				Utils.Log.e(LayoutApplier.class.getName(), "Bad round edges value " + values);
			}
		}
		return radii;
	}

	private static int[] stateSpec(ColorApplier applier) {
		// An applier whose state is state_enabled gets an empty spec, which matches any state.
		// state_empty becomes a negated state_enabled, which matches only when the view is
		// disabled. Other attributes are used as they are.
		if (applier.mState == android.R.attr.state_enabled) {
			return new int[0];
		} else if (applier.mState == android.R.attr.state_empty) {
			return new int[] { -android.R.attr.state_enabled };
		}
		return new int[] { applier.mState };
	}

	private static ColorStateList colorStateList(HashMap<String, ColorApplier> appliers) {
		int count = 0;
		// Both arrays are sized to the map, and count fills them in STATES_ORDER order, so the
		// catch-all default entry ends up last.
		int[][] specs = new int[appliers.size()][];
		int[] colors = new int[appliers.size()];
		for (String state : STATES_ORDER) {
			ColorApplier applier = appliers.get(state);
			if (applier != null) {
				specs[count] = stateSpec(applier);
				// applyTag passes a map that holds only text appliers or only icon appliers, which
				// is why the cast falls back to IconColorApplier.
				colors[count++] = applier instanceof TextColorApplier ? ((TextColorApplier) applier).mColor : ((IconColorApplier) applier).mColor;
			}
		}
		return new ColorStateList(specs, colors);
	}

	/**
	 * The background shape (with its shadow) and, over it, a strip per bordered side.
	 */
	private static Drawable createBackground(ColorApplier background, BorderColorApplier border, float[] radii) {
		// New drawables are made for each call, so each state gets its own instances.
		GradientDrawable shape = new GradientDrawable();
		if (radii != null) {
			shape.setCornerRadii(radii);
		}
		LayerDrawable layers;
		if (background instanceof GradientBgColorApplier) {
			((GradientBgColorApplier) background).applyTo(shape);
			layers = new LayerDrawable(new Drawable[] { shape });
		} else if (background instanceof SolidBgColorApplier && ((SolidBgColorApplier) background).mShadowColor != 0) {
			SolidBgColorApplier solid = (SolidBgColorApplier) background;
			shape.setColor(solid.mColor);
			GradientDrawable shadow = new GradientDrawable();
			shadow.setColor(solid.mShadowColor);
			if (radii != null) {
				shadow.setCornerRadii(radii);
			}
			layers = new LayerDrawable(new Drawable[] { shadow, shape });
			// With an offset of x=4 and y=6, the shadow is inset 4 from the left and 6 from the
			// top, and the shape is inset 4 from the right and 6 from the bottom. The shadow
			// therefore shows below and to the right of the shape. Offsets of -1 become 0.
			int x = (int) Math.max(0, solid.mX), y = (int) Math.max(0, solid.mY);
			layers.setLayerInset(0, x, y, 0, 0);
			layers.setLayerInset(1, 0, 0, x, y);
		} else {
			// A border with no background gets a transparent shape, since 0 is a fully transparent
			// color.
			shape.setColor(background instanceof SolidBgColorApplier ? ((SolidBgColorApplier) background).mColor : 0);
			layers = new LayerDrawable(new Drawable[] { shape });
		}
		if (border != null) {
			// The order of these gravities matches the border arrays, which run top, bottom,
			// right, left.
			int[] gravities = { Gravity.TOP | Gravity.FILL_HORIZONTAL, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, Gravity.RIGHT | Gravity.FILL_VERTICAL, Gravity.LEFT | Gravity.FILL_VERTICAL };
			for (int side = 0; side < 4; side++) {
				// Sides with a width of -1 or 0 get no strip.
				if (border.mWidths[side] > 0) {
					GradientDrawable strip = new GradientDrawable();
					strip.setColor(border.mColors[side]);
					int index = layers.addLayer(strip);
					layers.setLayerGravity(index, gravities[side]);
					// Top and bottom strips get a fixed height and fill the width; right and left
					// strips get a fixed width and fill the height.
					if (side < 2) {
						layers.setLayerHeight(index, (int) border.mWidths[side]);
					} else {
						layers.setLayerWidth(index, (int) border.mWidths[side]);
					}
				}
			}
		}
		return layers;
	}

	/**
	 * A color of one state of a template key.
	 */
	public static abstract class ColorApplier {

		/**
		 * The Android state attribute the color is for.
		 */
		protected final int mState;

		protected ColorApplier(int state) {
			mState = state;
		}
	}

	public static class SolidBgColorApplier extends ColorApplier {

		private final int mColor;
		private final int mShadowColor;
		private final float mBlur;
		private final float mX;
		private final float mY;

		public SolidBgColorApplier(int color, int state) {
			// A shadow color of 0 makes createBackground draw a plain shape with no shadow layer.
			this(color, state, 0, -1, -1, -1);
		}

		/**
		 * Sizes are in px; -1 means the size could not be read.
		 */
		public SolidBgColorApplier(int color, int state, int shadowColor, float blur, float x, float y) {
			super(state);
			mColor = color;
			mShadowColor = shadowColor;
			mBlur = blur;
			mX = x;
			mY = y;
		}
	}

	public static class GradientBgColorApplier extends ColorApplier {

		/**
		 * Indexed by orientations 0 to 3. Orientation 4, radial, is handled separately in applyTo.
		 */
		private static final GradientDrawable.Orientation[] ORIENTATIONS = { GradientDrawable.Orientation.TOP_BOTTOM, GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.TL_BR, GradientDrawable.Orientation.TR_BL };

		private final int[] mColors;
		private final float[] mPositions;
		private final int mOrientation;

		/**
		 * @param orientation 0 top to bottom, 1 horizontal, 2 diagonal, 3 diagonal2, 4 radial
		 */
		public GradientBgColorApplier(int[] colors, float[] positions, int orientation, int state) {
			super(state);
			mColors = colors;
			mPositions = positions;
			mOrientation = orientation;
		}

		private void applyTo(GradientDrawable shape) {
			if (mOrientation == 4) {
				shape.setGradientType(GradientDrawable.RADIAL_GRADIENT);
				// A radial gradient always gets a radius of 100dp, whatever the size of the view.
				shape.setGradientRadius(Utils.UI.convertDpToPx(100));
			} else {
				shape.setOrientation(ORIENTATIONS[mOrientation]);
			}
			// A single color is drawn as a solid fill, and its positions are not used.
			if (mColors.length == 1) {
				shape.setColor(mColors[0]);
			} else {
				shape.setColors(mColors, mPositions);
			}
		}
	}

	public static class TextColorApplier extends ColorApplier {

		private final int mColor;
		private final float mBlur;
		private final int mShadowColor;
		private final float mX;
		private final float mY;

		/**
		 * Without a shadow, blur, shadowColor, x and y are -1.
		 */
		public TextColorApplier(int color, float blur, int shadowColor, float x, float y, int state) {
			super(state);
			mColor = color;
			mBlur = blur;
			mShadowColor = shadowColor;
			mX = x;
			mY = y;
		}
	}

	public static class BorderColorApplier extends ColorApplier {

		private final int[] mColors;
		private final float[] mWidths;

		/**
		 * Both arrays are indexed top, bottom, right, left; a width of -1 means no border on that side.
		 */
		public BorderColorApplier(int[] colors, float[] widths, int state) {
			super(state);
			mColors = colors;
			mWidths = widths;
		}
	}

	public static class IconColorApplier extends ColorApplier {

		private final int mColor;

		public IconColorApplier(int color, int state) {
			super(state);
			mColor = color;
		}
	}
}
