// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium.util;

import java.util.Locale;

public class TiPlatformHelper
{
	private static final TiPlatformHelper instance = new TiPlatformHelper();

	public static TiPlatformHelper getInstance()
	{
		return instance;
	}

	public String getLocale()
	{
		return Locale.getDefault().toLanguageTag();
	}
}
