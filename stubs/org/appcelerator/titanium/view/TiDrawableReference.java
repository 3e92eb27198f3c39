// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.io.TiBaseFile;

/** An image source by URL (a file:// URL or a plain path); equal URLs give equal references. */
public class TiDrawableReference
{
	private final String url;

	private TiDrawableReference(String url)
	{
		this.url = url;
	}

	public static TiDrawableReference fromUrl(KrollProxy proxy, String url)
	{
		return new TiDrawableReference(url);
	}

	public static TiDrawableReference fromFile(Activity activity, TiBaseFile file)
	{
		return new TiDrawableReference(Uri.fromFile(file.getNativeFile()).toString());
	}

	public static TiDrawableReference fromObject(Activity activity, Object object)
	{
		return new TiDrawableReference(object == null ? null : object.toString());
	}

	public String getUrl()
	{
		return url;
	}

	public Bitmap getBitmap()
	{
		if (url == null) {
			return null;
		}
		try (InputStream in = new FileInputStream(url.startsWith("file:") ? Uri.parse(url).getPath() : url)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public int hashCode()
	{
		return url == null ? 0 : url.hashCode();
	}
}
