// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.kroll;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;

/**
 * Native side of a JavaScript object: its properties (the creation dictionary first), its event
 * listeners and the activity it was created in.
 */
public class KrollProxy
{
	protected KrollDict properties = new KrollDict();
	private final Map<String, List<KrollFunction>> listeners = new HashMap<String, List<KrollFunction>>();
	private final KrollObject krollObject = new KrollObject();
	private final Activity activity = TiApplication.getAppRootOrCurrentActivity();

	public void handleCreationDict(KrollDict options)
	{
		if (options != null) {
			properties.putAll(options);
		}
	}

	public String getApiName()
	{
		return "Ti.Proxy";
	}

	/** Stores the value and tells the proxy's view. */
	public void setPropertyAndFire(String name, Object value)
	{
		Object oldValue = properties.put(name, value);
		onPropertyChanged(name, oldValue, value);
	}

	protected void onPropertyChanged(String name, Object oldValue, Object newValue)
	{
	}

	public synchronized void addEventListener(String eventName, KrollFunction listener)
	{
		List<KrollFunction> list = listeners.get(eventName);
		if (list == null) {
			list = new ArrayList<KrollFunction>();
			listeners.put(eventName, list);
		}
		list.add(listener);
	}

	public synchronized boolean hasListeners(String eventName)
	{
		List<KrollFunction> list = listeners.get(eventName);
		return list != null && !list.isEmpty();
	}

	/** Calls each listener of the event with a copy of data, on the calling thread. */
	@SuppressWarnings("unchecked")
	public boolean fireEvent(String eventName, Object data)
	{
		List<KrollFunction> list;
		synchronized (this) {
			list = listeners.containsKey(eventName) ? new ArrayList<KrollFunction>(listeners.get(eventName)) : null;
		}
		if (list == null) {
			return false;
		}
		for (KrollFunction listener : list) {
			HashMap<String, Object> event = new HashMap<String, Object>();
			if (data instanceof Map) {
				event.putAll((Map<String, Object>) data);
			}
			listener.call(krollObject, event);
		}
		return !list.isEmpty();
	}

	/** Calls the function held in the property, if there is one, on the main thread. */
	public void callPropertyAsync(String name, final Object[] args)
	{
		final Object function = properties.get(name);
		if (function instanceof KrollFunction) {
			TiMessenger.postOnMain(new Runnable() {
				public void run() {
					HashMap argument = args.length > 0 && args[0] instanceof HashMap ? (HashMap) args[0] : new HashMap();
					((KrollFunction) function).call(krollObject, argument);
				}
			});
		}
	}

	public Activity getActivity()
	{
		return activity;
	}

	public KrollObject getKrollObject()
	{
		return krollObject;
	}
}
