// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.kroll;

import java.util.HashMap;

import org.appcelerator.titanium.util.TiConvert;

public class KrollDict extends HashMap<String, Object>
{
	public int getInt(String key)
	{
		return TiConvert.toInt(get(key));
	}

	public String getString(String key)
	{
		return TiConvert.toString(get(key));
	}

	/** Code 0 is success; a message, when there is one, goes under "error". */
	public void putCodeAndMessage(int code, String message)
	{
		put("code", code);
		put("success", code == 0);
		if (message != null) {
			put("error", message);
		}
	}
}
