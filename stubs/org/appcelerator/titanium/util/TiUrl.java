// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium.util;

import android.net.Uri;

public class TiUrl
{
	public static Uri getCleanUri(String url)
	{
		return Uri.parse(url);
	}
}
