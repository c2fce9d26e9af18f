/*
 * Resolves color placeholders in a layout template by walking its JSON tree and replacing each
 * "color" object with a hex string computed from a color theme. replaceTemplateWithColors does the
 * walk, and parseColorJson resolves one placeholder, calling ColorHelper for hsla or t_hsla
 * transforms.
 */
package com.zalnovio.app.data.initialization;

import com.zalnovio.app.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorsEngine {
	
	/**
	 * Edits template in place and returns the same object. String colors are kept. An object under
	 * "color" becomes parseColorJson's result, and arrays under "color" and any other nested
	 * object are walked recursively.
	 */
	public static JSONObject replaceTemplateWithColors(JSONObject template, JSONObject colors){
		Iterator<String> iter = template.keys();
		while(iter.hasNext()){
			String next = iter.next();
			Object iterObject = template.opt(next);
			
			if(next.equals("color")){
				if(iterObject instanceof String){
					continue;
				}
				else if (iterObject instanceof JSONObject){
					JSONObject colorObject = (JSONObject)iterObject;
					
					String newColor = parseColorJson(colors, colorObject);	
					try {
						// putOpt does nothing for a null value, so an unresolved placeholder keeps
						// its object form.
						template.putOpt("color", newColor);
					} catch (JSONException e) {
						Utils.Log.e("ColorsEngine class", "Error while removing color Json");
					}
					
				}
				else if (iterObject instanceof JSONArray){
					JSONArray iterArray = (JSONArray)iterObject;
					for (int j =0; j<iterArray.length(); j++){
						JSONObject object = iterArray.optJSONObject(j);
						if (object != null){
							replaceTemplateWithColors(object, colors);
						}
					}
				}
			}
			else if(iterObject instanceof JSONObject){
				replaceTemplateWithColors((JSONObject)iterObject, colors);
			}
		}

		return template;	
	}

	/**
	 * Only the first "_replace" entry is used, and its "param" names the theme key. For example,
	 * {"_replace":[{"param":"primary"}]} with colors {"primary":"#FF336699"} returns "#FF336699".
	 */
	private static String parseColorJson(JSONObject colors,
			JSONObject colorObject) {
		if(colorObject.has("_replace")){
			JSONArray replaceArray = colorObject.optJSONArray("_replace");
			JSONObject replaceObject = null;
			try {
				replaceObject = replaceArray.getJSONObject(0);
			} catch (JSONException e) {
				Utils.Log.e("Color Engine Class","Error while retrieving the replace JSONObject");
			}
			if (replaceObject != null){
				String colorParam = replaceObject.optString("param");
				if (!replaceObject.has("fn")){
					return colors.optString(colorParam);
				}
				else{
					String amsColor = colors.optString(colorParam);
					// A param the colors lack gives an empty color, as the plain copy above does.
					if (amsColor.length() == 0) {
						return amsColor;
					}
					String functionName = replaceObject.optString("fn");
					JSONArray params = replaceObject.optJSONArray("params");
					// Any fn other than hsla is handled as t_hsla, whose params are a lightness
					// threshold followed by the low and high factor arrays.
					if(functionName.equals("hsla")){
						double[] doubleParams = ColorHelper.returnDoubleParams(params);
						return ColorHelper.hsla(amsColor, doubleParams[0], doubleParams[1], doubleParams[2], doubleParams[3]);
					}
					else{
						try {
							return ColorHelper.t_hsla(amsColor, params.getDouble(0), params.getJSONArray(1), params.getJSONArray(2));
						} catch (JSONException e) {
							Utils.Log.e("Color Engine Class","Error while trying to call t_hsla function");
						}
					}
				}
			}
		}
		// Reached when there is no "_replace" key, the entry is unreadable, or the t_hsla params
		// are bad.
		return null;
	}
}
