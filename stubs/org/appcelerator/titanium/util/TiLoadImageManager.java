// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium.util;

import android.graphics.Bitmap;

import org.appcelerator.titanium.view.TiDrawableReference;

public class TiLoadImageManager
{
	private static final TiLoadImageManager instance = new TiLoadImageManager();

	public static TiLoadImageManager getInstance()
	{
		return instance;
	}

	/** Loads the bitmap off the main thread and hands it to the listener with the reference's hash. */
	public void load(final TiDrawableReference reference, final TiLoadImageListener listener)
	{
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = reference.getBitmap();
				if (bitmap == null) {
					listener.loadImageFailed();
				} else {
					listener.loadImageFinished(reference.hashCode(), bitmap);
				}
			}
		}).start();
	}
}
