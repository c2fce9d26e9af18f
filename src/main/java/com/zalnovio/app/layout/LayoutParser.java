package com.zalnovio.app.layout;

import android.graphics.Color;

import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier.BorderColorApplier;
import com.zalnovio.app.layout.LayoutApplier.ColorApplier;
import com.zalnovio.app.layout.LayoutApplier.GradientBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.IconColorApplier;
import com.zalnovio.app.layout.LayoutApplier.SolidBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.TextColorApplier;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON de-serializer for colors in {@link LayoutApplier}.
 *
 */
public class LayoutParser {

	/** Logger tag string. */
	private static final String TAG = LayoutParser.class.getName();

	/** The type of the color element. */
	private static final String TYPE = "type";
	
	/** The colors element type for Background. */
	private static final String TYPE_BACKGROUND = "background";
	
	/** The colors element type for Border. */
	private static final String TYPE_BORDER = "border";
	
	/** The colors element type for Text. */
	private static final String TYPE_TEXT = "text";
	
	/** The colors element type for Icon. */
	private static final String TYPE_ICON = "icon";
	
	/** The colors element type for Server Icon. */
	private static final String TYPE_SERVER_ICON = "server_icon";

	/** The data element containing the color parameters. */
	private static final String DATA = "data";

	/** The color JSON object field name. */
	private static final String KEY_COLOR = "color";
	
	/** The selected color element field value. */
	public static final String STATE_SELECTED = "selected";

	/** The default color element field value. */
	public static final String STATE_DEFAULT = "default";

	/** The disabled color element field value. */
	public static final String STATE_DISABLED = "disabled";

	/** The clicked color element field value. */
	public static final String STATE_CLICKED = "clicked";

	/** The checked color element field value. */
	public static final String STATE_CHECKED = "checked";

	/** Shadow object - X position. */
	private static final String KEY_X = "x";

	/** Shadow object - Y position. */
	private static final String KEY_Y = "y";

	/** Shadow object - blur. */
	private static final String KEY_BLUR = "blur";

	/** The color JSON object shadow field name. */
	private static final String KEY_SHADOW = "shadow";

	/** Key name needs delimiter. */
	private static final String KEY_DELIMITER = "_";

	/** Color parser registry. */
	private static HashMap<String, ColorParser> mParsersMap;

	/**
	 * Instances are never created; the constructor only fills the shared parser registry, as parse
	 * does on each call.
	 */
	private LayoutParser() {
		createParsersMap();
	}

	/**
	 * Lazily fills the static registry once, and only while it is null. There is no locking, so
	 * two threads calling at the same time may each build a map.
	 */
	private static void createParsersMap() {
		if (mParsersMap == null) {
			// Initialize
			mParsersMap = new HashMap<String, ColorParser>();
			// Generate parsers map for color objects
			mParsersMap.put(TYPE_BACKGROUND, new BackgroundColorParser());
			mParsersMap.put(TYPE_BORDER, new BorderColorParser());
			mParsersMap.put(TYPE_TEXT, new TextColorParser());
			mParsersMap.put(TYPE_ICON, new IconColorParser());
			// "server_icon" reuses the icon parser, so both types yield IconColorApplier entries.
			mParsersMap.put(TYPE_SERVER_ICON, new IconColorParser());
		}
	}

	/**
	 * Parse colors JSON object into a {@link LayoutApplier} object tree.
	 *
	 * @param colors The JSON object.
	 * @return The LayoutApplier objects hash map.
	 * @throws JSONException if the json object is malformed.
	 */
	public static HashMap<String, HashMap<String, ColorApplier>> parse(final JSONObject colors) throws JSONException {
		// Makes sure the registry exists, because parse is static and the private constructor
		// never runs.
		createParsersMap();
		// Create the color map
		final HashMap<String, HashMap<String, ColorApplier>> colorAppliersMap = new HashMap<String, HashMap<String, ColorApplier>>();
		// Build color objects
		parseRecursive(colorAppliersMap, colors, "clr");
		return colorAppliersMap;
	}

	/**
	 * Walks nested objects depth-first. Any object without a "type" field counts as a container,
	 * and a non-object value fails getJSONObject with JSONException.
	 */
	private static void parseRecursive(final HashMap<String, HashMap<String, ColorApplier>> colorAppliersMap,
			final JSONObject colors, final String colorKey) throws JSONException {
		// Parse the colors
		for (final Iterator<?> i = colors.keys(); i.hasNext();) {
			// Get element value
			final String key = (String) i.next();
			// Get the current color element
			final JSONObject colorObj = colors.getJSONObject(key);
			// Build new color key
			final String newColorKey = colorKey + KEY_DELIMITER + key;
			// Color must be child of other color element
			if (colorObj.has(TYPE)) {
				final String type = colorObj.optString(TYPE);
				// Unknown types give no parser, so the element is dropped silently rather than
				// failing.
				final ColorParser colorParser = mParsersMap.get(type);
				HashMap<String, ColorApplier> colorAppliers = null;
				if (colorParser != null) {
					final JSONObject colorData = colorObj.optJSONObject(DATA);
					if (colorData != null) {
						colorAppliers = new HashMap<String, ColorApplier>();
						parseState(STATE_DEFAULT, colorParser, colorData, colorAppliers);
						parseState(STATE_CLICKED, colorParser, colorData, colorAppliers);
						parseState(STATE_SELECTED, colorParser, colorData, colorAppliers);
						parseState(STATE_DISABLED, colorParser, colorData, colorAppliers);
						// The "checked" state reuses the "selected" JSON data but is tagged with
						// state_checked, so a selected color also covers checked views.
						final JSONObject stateColor = colorData.optJSONObject(STATE_SELECTED);
						if (stateColor != null) {
							colorAppliers.put(STATE_CHECKED, colorParser.parse(stateColor, convertToStateInt(STATE_CHECKED)));
						}
					}
				}
				// An element is stored only when its type is known and it has "data". Parser
				// results may still be null inside the inner map.
				if (colorAppliers != null) {
					colorAppliersMap.put(newColorKey, colorAppliers);
				}
			} else {
				// If the element is a container go recursive
				parseRecursive(colorAppliersMap, colorObj, newColorKey);
			}
		}
	}

	private static void parseState(final String state, final ColorParser colorParser, final JSONObject colorObj,
			final HashMap<String, ColorApplier> colorAppliers) throws JSONException {
		final JSONObject stateColor = colorObj.optJSONObject(state);
		if (stateColor != null) {
			colorAppliers.put(state, colorParser.parse(stateColor, convertToStateInt(state)));
		}
	}

	/**
	 * Maps a state name to an Android state attribute. "disabled" and any other name fall through
	 * to state_empty.
	 */
	private static int convertToStateInt(final String state) {
		if (state.equals(STATE_DEFAULT)) {
			return android.R.attr.state_enabled;
		} else if (state.equals(STATE_CLICKED)) {
			return android.R.attr.state_pressed;
		} else if (state.equals(STATE_SELECTED)) {
			return android.R.attr.state_selected;
		} else if (state.equals(STATE_CHECKED)) {
			return android.R.attr.state_checked;
		} else {
			return android.R.attr.state_empty;
		}
	}

	/**
	 * Blank input and unparseable input both give 0. A color without a leading '#' gets one added,
	 * so "ff0000" is read as "#ff0000".
	 */
	private static int parseColor(String color) {
		if (Utils.Strings.isBlankString(color)) {
			return 0;
		} else {
			// Check if the color contains the pound sign
			color = color.startsWith("#") ? color : "#".concat(color);
			try {
				return Color.parseColor(color);
			} catch (final Exception e) {
				Utils.Log.e(TAG, "", e);
			}
			return 0;
		}
	}

	/**
	 * Returns pixels, with -1 on any parse failure. "12px" stays 12, "12dp" and "12" go through dp
	 * conversion, and "12.5px" fails because the px and dp branches use Integer.
	 */
	public static float parsePixelSize(final String width) {
		float size = -1;
		// Parse the size value
		try {
			if (width.endsWith("px")) {
				// Parse px value
				size = Integer.valueOf(width.substring(0, width.length() - 2));
			} else if (width.endsWith("dp")) {
				size = Utils.UI.convertDpToPx(Integer.valueOf(width.substring(0, width.length() - 2)));
			} else {
				size = Utils.UI.convertDpToPx(Float.valueOf(width));
			}
		} catch (final Exception e) {
			Utils.Log.e(TAG, "", e);
		}
		return size;
	}

	/**
	 * Internal parser class for color elements.
	 *
	 */
	private static interface ColorParser {

		/**
		 * Parse color element and create {@link ColorApplier} object.
		 * @param colorJsonObj The JSON color object to be parsed.
		 * @return The {@link ColorApplier} object representing the color element.
		 * @throws JSONException if the color object is malformed.
		 */
		public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException;

	}

	/**
	 * Background color parser.
	 *
	 */
	private static class BackgroundColorParser implements ColorParser {

		private static final String KEY_RADIAL = "radial";

		private static final String KEY_DIAGONAL2 = "diagonal2";

		private static final String KEY_DIAGONAL = "diagonal";

		private static final String KEY_HORIZONTAL = "horizontal";

		private static final String KEY_ORIENTATION = "orientation";

		private static final String KEY_LOCATION = "location";

		private static final String BG_TYPE_SOLID = "solid";

		private static final String BG_TYPE_GRADIENT = "gradient";

		/**
		 * Returns null for a background type other than "solid" or "gradient".
		 */
		@Override
		public ColorApplier parse(final JSONObject colorJsonObj, int state) throws JSONException {
			ColorApplier colorApplyer = null;
			final String backGroundType = colorJsonObj.optString(TYPE);
			if (BG_TYPE_SOLID.equals(backGroundType)) {
				// Solid color
				colorApplyer = parseSolidMetaData(colorJsonObj, state);
			} else if (BG_TYPE_GRADIENT.equals(backGroundType)) {
				// Gradient
				colorApplyer = parseGradientMetaData(colorJsonObj, state);
			}
			return colorApplyer;
		}

		/**
		 * Returns null when "color" is missing or empty. A shadow object adds the shadow color,
		 * offsets and blur; each unparseable size is passed as -1.
		 */
		private ColorApplier parseSolidMetaData(final JSONObject colorData, final int state) throws JSONException {
			final String color = colorData.optString(KEY_COLOR);
			ColorApplier applier = null;
			if (!color.equals("")) {
				final JSONObject shadow = colorData.optJSONObject(KEY_SHADOW);
				if (shadow != null) {
					// Shadow exists
					final int shadowColor = parseColor(shadow.optString(KEY_COLOR));
					final float x = parsePixelSize(shadow.optString(KEY_X));
					final float y = parsePixelSize(shadow.optString(KEY_Y));
					final float blur = parsePixelSize(shadow.optString(KEY_BLUR));
					applier = new SolidBgColorApplier(parseColor(color), state, shadowColor, blur, x, y);
				}
				if (applier == null) {
					applier = new SolidBgColorApplier(parseColor(color), state);
				}
			}
			return applier;
		}

		/**
		 * Both "orientation" and the "color" array are required and throw JSONException when
		 * missing. Every array item needs "color" and a numeric "location", and both arrays keep
		 * the JSON order.
		 */
		private ColorApplier parseGradientMetaData(final JSONObject colorData, final int state) throws JSONException {
			final String orientationStr = colorData.getString(KEY_ORIENTATION);
			final JSONArray colorsAndPositions = colorData.getJSONArray(KEY_COLOR);
			final int length = colorsAndPositions.length();
			final int[] gradientColors = new int[length];
			final float[] gradientPositions = new float[length];
			for (int i = 0; i < length; i++) {
				final JSONObject singleItem = colorsAndPositions.getJSONObject(i);
				gradientColors[i] = parseColor(singleItem.getString(KEY_COLOR));
				gradientPositions[i] = (float) singleItem.getDouble(KEY_LOCATION);
			}
			// Any unrecognised orientation stays 0. The others map as horizontal=1, diagonal=2,
			// diagonal2=3, radial=4.
			int orientation = 0;
			if (KEY_HORIZONTAL.equals(orientationStr)) {
				orientation = 1;
			} else if (KEY_DIAGONAL.equals(orientationStr)) {
				orientation = 2;
			} else if (KEY_DIAGONAL2.equals(orientationStr)) {
				orientation = 3;
			} else if (KEY_RADIAL.equals(orientationStr)) {
				orientation = 4;
			}
			return new GradientBgColorApplier(gradientColors, gradientPositions, orientation, state);
		}

	}

	/**
	 * Text color parser.
	 *
	 */
	private static class TextColorParser implements ColorParser {

		@Override
		public ColorApplier parse(final JSONObject colorJsonObj, int state) throws JSONException {
			if (colorJsonObj == null) {
				return null;
			}
			// Without a shadow object, all shadow fields stay -1.
			float x = -1, y = -1, blur = -1;
			int shadowColor = -1;
			// Parse text color
			final int color = parseColor(colorJsonObj.optString(KEY_COLOR));
			// Parse shadow
			final JSONObject shadow = colorJsonObj.optJSONObject(KEY_SHADOW);
			if (shadow != null) {
				shadowColor = parseColor(shadow.optString(KEY_COLOR));
				x = parsePixelSize(shadow.optString(KEY_X));
				y = parsePixelSize(shadow.optString(KEY_Y));
				blur = parsePixelSize(shadow.optString(KEY_BLUR));
			}
			return new TextColorApplier(color, blur, shadowColor, x, y, state);
		}

	}

	static class BorderColorParser implements ColorParser {

		private static final String KEY_WIDTH = "width";

		/**
		 * The index order top, bottom, right, left is shared by the colors and widths arrays
		 * passed to BorderColorApplier.
		 */
		private final String[] KEY_BORDRES = { "top", "bottom", "right", "left" };
		
		static final int NO_BORDER = -1;

		@Override
		public ColorApplier parse(final JSONObject colorJsonObj, int state) throws JSONException {
			// Prepare for custom parsing
			final int[] colors = { 0, 0, 0, 0 };
			final float[] widths = { NO_BORDER, NO_BORDER, NO_BORDER, NO_BORDER };
			BorderColorApplier applier = null;
			if (colorJsonObj == null) {
				return applier;
			} else {
				for (int i = 0; i < 4; i++) {
					// A side that is absent or null keeps color 0 and width NO_BORDER. A present
					// side needs both "color" and "width", or getString throws.
					if (!colorJsonObj.isNull(KEY_BORDRES[i])) {
						final JSONObject border = colorJsonObj.getJSONObject(KEY_BORDRES[i]);
						colors[i] = parseColor(border.getString(KEY_COLOR));
						widths[i] = parsePixelSize(border.getString(KEY_WIDTH)); 
						// A computed width of exactly 1px is widened to 2, so "1px" becomes 2. Any
						// other value is kept as is.
						if (widths[i] == 1) {
							widths[i] += 1;
						}
					}
				}
				return new BorderColorApplier(colors, widths, state);
			}
		}

	}

	/**
	 * Icon color parser.
	 *
	 */
	private static class IconColorParser implements ColorParser {

		@Override
		public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException {
			ColorApplier applier = null;
			final String color = colorJsonObj.optString(KEY_COLOR);
			// Returns null when "color" is missing or empty.
			if (!"".equals(color)) {
				applier = new IconColorApplier(parseColor(color), state);
			}
			return applier;
		}
		
	}

}
