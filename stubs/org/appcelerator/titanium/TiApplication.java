// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appcelerator.kroll.common.Log;

public class TiApplication extends Application
{
	private static final String TAG = "TiApplication";

	public interface ActivityTransitionListener
	{
		/** state is true when an activity of the app pauses, false when one resumes. */
		void onActivityTransition(boolean state);
	}

	private static TiApplication instance;
	private static final List<ActivityTransitionListener> transitionListeners =
		new CopyOnWriteArrayList<ActivityTransitionListener>();

	protected ITiAppInfo appInfo;
	private TiProperties appProperties;
	private Activity rootActivity;
	private Activity currentActivity;

	public static TiApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		appProperties = new TiProperties(this, "titanium");
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				if (activity instanceof TiRootActivity) {
					rootActivity = activity;
				}
			}
			public void onActivityResumed(Activity activity) {
				currentActivity = activity;
				fireTransition(false);
			}
			public void onActivityPaused(Activity activity) {
				if (currentActivity == activity) {
					currentActivity = null;
				}
				fireTransition(true);
			}
			public void onActivityDestroyed(Activity activity) {
				if (rootActivity == activity) {
					rootActivity = null;
				}
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
		});
	}

	private static void fireTransition(boolean state)
	{
		for (ActivityTransitionListener listener : transitionListeners) {
			listener.onActivityTransition(state);
		}
	}

	public static void addActivityTransitionListener(ActivityTransitionListener listener)
	{
		transitionListeners.add(listener);
	}

	public void postAppInfo()
	{
		Log.d(TAG, "Application: " + appInfo.getName() + " " + appInfo.getVersion() + " (" + appInfo.getId() + ")");
	}

	public void postOnCreate()
	{
	}

	/**
	 * An empty body here, unlike Titanium, which checks the app's custom modules at startup.
	 */
	public void verifyCustomModules(TiRootActivity rootActivity)
	{
	}

	public ITiAppInfo getAppInfo()
	{
		return appInfo;
	}

	public TiProperties getAppProperties()
	{
		return appProperties;
	}

	public String getAppGUID()
	{
		return appInfo.getGUID();
	}

	public String getTiBuildVersion()
	{
		// Returns a fixed string here, unlike Titanium, which reports the SDK build the app was
		// built with.
		return "stand-in";
	}

	/** The resumed activity, else the root one; null before either exists. */
	public static Activity getAppRootOrCurrentActivity()
	{
		if (instance == null) {
			return null;
		}
		return instance.currentActivity != null ? instance.currentActivity : instance.rootActivity;
	}

	public static boolean isUIThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
