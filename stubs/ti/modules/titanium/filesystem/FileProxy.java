// Stand-in for the Titanium host program: only the members this project calls.
package ti.modules.titanium.filesystem;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.io.TiBaseFile;

public class FileProxy extends KrollProxy
{
	private final TiBaseFile baseFile;

	public FileProxy(TiBaseFile baseFile)
	{
		this.baseFile = baseFile;
	}

	public TiBaseFile getBaseFile()
	{
		return baseFile;
	}
}
