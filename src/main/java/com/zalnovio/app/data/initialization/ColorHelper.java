/*
 * Recolors hex color strings by converting them to HSL, scaling hue, saturation and lightness by
 * factors, and converting back. The entry points hsla and t_hsla both run hexToRgba, then
 * rgbToHsl, then hslToRgb, then rgbaToHex. Rgba holds channels as 0–255 doubles and Hsl holds
 * components as 0–1 fractions. The output is always "#AARRGGBB".
 */
package com.zalnovio.app.data.initialization;

import com.zalnovio.app.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class ColorHelper {
	
	private final static String HEX_STRING = "0123456789ABCDEF";
	private static class Rgba{
		public double a;
		public double r;
		public double g;
		public double b;
		
		private Rgba(double a, double r, double g, double b){
			this.a = a;
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}
	
	private static class Hsl{
		public double h;
		public double s;
		public double l;
		
		private Hsl(double h, double s, double l){
			this.h = h;
			this.s = s;
			this.l = l;
		}
	}
	
	/**
	 * Each factor multiplies its component, and the product is capped at 1. Alpha is carried over
	 * from the input and is scaled, capped at 255, only when a is positive. For example, "#FF0000"
	 * is h 0, s 1, l 0.5, and factors 1, 1, 0.5, 0 give l 0.25 and "#FF7F0000".
	 */
	public static String hsla(String color, double h, double s, double l, double a){
		Rgba mRgba = hexToRgba(color);
		Hsl mHsl = rgbToHsl(mRgba);
		
		mHsl.h = Math.min(1, mHsl.h * h);
	    mHsl.s = Math.min(1, mHsl.s * s);
	    mHsl.l = Math.min(1, mHsl.l * l);
	    
	    Rgba res = hslToRgb(mHsl);
	    res.a = mRgba.a;
	    
	    if(a > 0){
	    	res.a = Math.min(255, res.a * a);
	    }
	    
	    return rgbaToHex(res);
	}
	
	/**
	 * Always returns four values. Slots past the array's end, or entries that can't be read as
	 * numbers, stay 0, so a missing alpha factor leaves alpha unchanged in hsla.
	 */
	public static double[] returnDoubleParams(JSONArray params){
		double[] ans = new double[4];
		for (int i = 0; i < params.length(); i++){
			try {
				ans[i] = params.getDouble(i);
			} catch (JSONException e1) {
				try {
					ans[i] = params.getInt(i);
				} catch (JSONException e2) {
					Utils.Log.e("ColorHelper class", "Error in returnDoubleParams function");
				}
			}
		}
		return ans;
	}
	
	/**
	 * Chooses the factor set by the input's lightness: hsla_h at or above the threshold lt, hsla_l
	 * below it.
	 */
	public static String t_hsla(String color, double lt, JSONArray hsla_l, JSONArray hsla_h){
		String s;
		Rgba mRgba = hexToRgba(color);
		Hsl mHsl = rgbToHsl(mRgba);
		
		if (mHsl.l >= lt){
			double[] params = returnDoubleParams(hsla_h);
			s = hsla(color, params[0], params[1], params[2], params[3]);
		}
		else{
			double[] params = returnDoubleParams(hsla_l);
			s = hsla(color, params[0], params[1], params[2], params[3]);
		}	
		
		return s;
	}
	
	/**
	 * Takes six hex digits as RRGGBB or eight as AARRGGBB, with an optional leading '#'. With six
	 * digits, alpha stays 255.
	 */
	public static Rgba hexToRgba(String hex){
		if(hex.charAt(0) == '#') hex = hex.substring(1);
		
		Rgba mRgba = new Rgba(255, 0, 0, 0);
		
		int offset = 0;
		
		if (hex.length() > 6) {
			mRgba.a = Integer.parseInt(hex.substring(offset, 2), 16);
			offset = offset + 2;
		}
				
		mRgba.r = Integer.parseInt(hex.substring(offset, offset + 2), 16);
		mRgba.g = Integer.parseInt(hex.substring(offset + 2, offset + 4), 16);
		mRgba.b = Integer.parseInt(hex.substring(offset + 4, offset + 6), 16);
		
		return mRgba;
	}
	
	public static String rgbaToHex(Rgba mRgba){
		  String hex = "#";
		  
		  // An alpha of exactly 0 is written as FF.
		  if(mRgba.a == 0){
		    hex = hex + toHex(255);
		    
		  } else{
		    hex = hex + toHex(mRgba.a);
		    
		  }
		  hex = hex + toHex(mRgba.r);
		  hex = hex + toHex(mRgba.g);
		  hex = hex + toHex(mRgba.b);

		  return hex;
		}
	
	/**
	 * Clamps to 0–255, truncates, and writes two uppercase digits. For 200 that is 192/16 = 12 and
	 * 200 % 16 = 8, giving "C8". NaN becomes "00".
	 */
	private static String toHex(double n){
		  String s;
		  if (Double.valueOf(n).isNaN()) s= "00";
		  else {
			  int _n = (int) Math.max(0, Math.min(n,255));
			  s = String.valueOf(HEX_STRING.charAt((_n - _n % 16) / 16)) + HEX_STRING.charAt(_n % 16);
		  }
		  
		  return s;
	}
	
	/**
	 * Lightness is the mean of the largest and smallest channel. Hue is the largest channel's
	 * sector offset divided by 6, so it lies in [0, 1). Equal channels give a gray with hue and
	 * saturation 0.
	 */
	public static Hsl rgbToHsl(Rgba mRgba){
		double r = mRgba.r / 255,
				g = mRgba.g / 255,
				b = mRgba.b / 255,
				h = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2,
				l = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2,
				s, d;
		if (Math.max(r, Math.max(g, b)) == Math.min(r, Math.min(g, b))){
			h = s = 0;
		}
		else{
			d = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
			s = l > 0.5 ? d / (2 - Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b))) : d / (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b)));
			if (Math.max(r, Math.max(g, b)) == r){
				h = (g - b) / d + (g < b ? 6 : 0);
			}
			else if (Math.max(r, Math.max(g, b)) == g){
				h = (b - r) / d + 2;
			}
			else if (Math.max(r, Math.max(g, b)) == b){
				h = (r - g) / d + 4;
			}
			h = h / 6;
		}
		
		return new Hsl(h,s,l);
	}
	
	public static Rgba hslToRgb(Hsl mHsl){
		double h = mHsl.h,
				s = mHsl.s,
				l = mHsl.l,
				r, g, b;
				
		if (s == 0){
			  r = g = b = l; // achromatic
		}
		else {
			double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
			double p = 2 * l - q;
			r = hue2rgb(p, q, h + 1f / 3f);
			g = hue2rgb(p, q, h);
			b = hue2rgb(p, q, h - 1f / 3f);
		}
		
		// Channels come back scaled to 0–255 but not rounded. The -1 alpha is replaced by hsla.
		return new Rgba(-1, r * 255,g * 255,b * 255);		
	}
	
	/**
	 * Wraps t once into 0–1, then interpolates between p and q by the sixth of the hue circle that
	 * t falls in.
	 */
	public static double hue2rgb(double p, double q, double t){
		
		if(t < 0) t += 1;
		if(t > 1) t -= 1;
		if(t < 1f / 6f) return p + (q - p) * 6 * t;
		if(t < 0.5) return q;
		if(t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6;
		return p;
	}
}
