// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium.proxy;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.view.TiUIView;

/** A proxy with a native view, made on first use in the proxy's activity. */
public abstract class TiViewProxy extends KrollProxy
{
	private TiUIView view;

	public abstract TiUIView createView(Activity activity);

	public TiUIView getOrCreateView()
	{
		if (view == null) {
			view = createView(getActivity());
			KrollDict copy = new KrollDict();
			copy.putAll(properties);
			view.processProperties(copy);
		}
		return view;
	}

	@Override
	protected void onPropertyChanged(String name, Object oldValue, Object newValue)
	{
		if (view != null) {
			view.propertyChanged(name, oldValue, newValue, this);
		}
	}
}
