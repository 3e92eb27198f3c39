// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.kroll;

import java.util.HashMap;

/** A JavaScript function handed to native code; the caller passes one map of arguments. */
public interface KrollFunction
{
	Object call(KrollObject krollObject, HashMap args);
}
