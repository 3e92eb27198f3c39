// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.kroll;

import android.content.Context;

/** Holds the runtime the app chose; there is no JavaScript engine to start. */
public abstract class KrollRuntime
{
	private static KrollRuntime instance;

	public static void init(Context context, KrollRuntime runtime)
	{
		instance = runtime;
	}

	public static KrollRuntime getInstance()
	{
		return instance;
	}

	public static boolean isInitialized()
	{
		return instance != null;
	}
}
