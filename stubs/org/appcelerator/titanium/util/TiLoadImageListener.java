// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium.util;

import android.graphics.Bitmap;

public interface TiLoadImageListener
{
	void loadImageFinished(int hash, Bitmap bitmap);

	void loadImageFailed();
}
