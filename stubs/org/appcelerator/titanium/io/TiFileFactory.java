// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium.io;

import java.io.File;

public class TiFileFactory
{
	/** path is a plain path on this device; stream is not used here. */
	public static TiBaseFile createTitaniumFile(String path, boolean stream)
	{
		return new TiBaseFile(new File(path));
	}
}
