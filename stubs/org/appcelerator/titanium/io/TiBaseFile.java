// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A file on this device. */
public class TiBaseFile
{
	private final File file;

	public TiBaseFile(File file)
	{
		this.file = file;
	}

	public File getNativeFile()
	{
		return file;
	}

	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(file);
	}
}
