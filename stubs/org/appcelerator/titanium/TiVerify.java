// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium;

import java.util.Arrays;

public class TiVerify
{
	/** Gives the range as it is stored; this stand-in decodes nothing. */
	public static byte[] filterDataInRange(byte[] data, int offset, int length)
	{
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
