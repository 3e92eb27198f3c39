// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium.view;

import android.view.MotionEvent;
import android.view.View;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.proxy.TiViewProxy;

/** The native side of a view proxy. */
public abstract class TiUIView
{
	public static class LayoutParams
	{
		public boolean autoFillsWidth;
		public boolean autoFillsHeight;
	}

	protected TiViewProxy proxy;
	private View nativeView;
	private final LayoutParams layoutParams = new LayoutParams();

	public TiUIView(TiViewProxy proxy)
	{
		this.proxy = proxy;
	}

	public LayoutParams getLayoutParams()
	{
		return layoutParams;
	}

	public void setNativeView(View view)
	{
		nativeView = view;
	}

	public View getNativeView()
	{
		return nativeView;
	}

	public void setProxy(TiViewProxy proxy)
	{
		this.proxy = proxy;
	}

	public void processProperties(KrollDict d)
	{
	}

	public void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy)
	{
	}

	public void release()
	{
		nativeView = null;
	}

	/** The touch's position in the view. */
	public KrollDict dictFromEvent(MotionEvent event)
	{
		KrollDict data = new KrollDict();
		data.put("x", (double) event.getX());
		data.put("y", (double) event.getY());
		return data;
	}
}
