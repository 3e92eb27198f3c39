// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium.util;

import android.graphics.Color;

import java.util.HashMap;

/** Converts JavaScript values (numbers, strings) to Java types. */
public class TiConvert
{
	public static int toInt(Object value)
	{
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return value == null ? 0 : (int) Double.parseDouble(value.toString().trim());
	}

	public static int toInt(HashMap<String, Object> map, String key)
	{
		return toInt(map.get(key));
	}

	public static float toFloat(Object value)
	{
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		return value == null ? 0f : Float.parseFloat(value.toString().trim());
	}

	/** A colour name or #RRGGBB / #AARRGGBB. */
	public static int toColor(String value)
	{
		return Color.parseColor(value.trim());
	}

	public static String toString(Object value)
	{
		return value == null ? null : value.toString();
	}
}
