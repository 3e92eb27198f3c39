/*
 * Exposes push registration, a launcher badge count, storage helpers and a data payload to script,
 * and hands that payload back to script when asked. All state is static, so the most recently
 * built instance, the callbacks stored by registerForPushNotifications and the context captured in
 * onAppCreate are shared by every instance. Registration either reuses a token saved in app
 * properties or starts RegistrationIntentService. fireSuccess saves any token it receives, so the
 * next registration skips the service. setData can flag a payload as pending, and
 * executeActionsWhileIfForeground later delivers it through fireData.
 */
package com.torvalio.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module

public class AbannanuiModule extends KrollModule
{
	private static final String   LCAT             = "AbannanuiModule";
    /**
     * App-property key under which fireSuccess saves the device token and getAppTokenId reads it
     * back; an empty value means no token has been stored.
     */
    public static final String 	  PROPERTY_APN_TOKEN   = "APN_TOKEN";
    /**
     * App-property key holding the sender id; registration reports an error when it is missing or
     * empty.
     */
    public static final String 	  PROPERTY_SENDER_ID     = "GCM_SENDER_ID";
    public static final String 	  INTENT_EXTRA           = "abannanui.notification";

	/**
	 * Keys read from the options map given to registerForPushNotifications; each one maps to one
	 * stored callback.
	 */
	private static final String	  PROPERTY_ON_SUCCESS		= "success";
	private static final String	  PROPERTY_ON_ERROR       	= "error";
	private static final String	  PROPERTY_ON_MESSAGE     	= "callback";
	private static final String	  PROPERTY_ON_DATA        	= "data";

	/**
	 * Keys of the maps that the fire methods pass to the script callbacks.
	 */
	private static final String   EVENT_PROPERTY_DEVICE_TOKEN	= "deviceToken";
	private static final String   EVENT_PROPERTY_ERROR			= "error";
	private static final String   EVENT_PROPERTY_DATA			= "data";
	private static final String   EVENT_PROPERTY_BG				= "background";

	/**
	 * Set by setData when a non-null payload arrives while appWasNotRunning is false, and cleared
	 * by executeActionsWhileIfForeground just before it fires the data callback.
	 */
	private static boolean        _pendingData              = false;
	/**
	 * Last payload given to setData; getData returns it and fireData passes this same map to the
	 * data callback.
	 */
	private static HashMap<String, Object>        _data     = null;
	/**
	 * Only mirrors the last value passed to setAppBadge; getAppBadge reports this cached value, so
	 * it reads 0 in a new process until the badge is set again.
	 */
	private static int            _badgeCount               = 0;

	// Internal references
	private static AbannanuiModule _instance        = null;
	/**
	 * Null until onAppCreate runs; the storage getters and clearRemoteCache pass it to Common as
	 * is.
	 */
	private static Context        _context          = null;
	/**
	 * Kept for the life of the process so the activity-transition listener is registered at most
	 * once.
	 */
	private static AppStateListener _appStateListener = null;

	// debug logging flag
	private static boolean        DBG               = false;
	
	// Callbacks for register method
	private static KrollFunction onSuccessCallback   = null;
	/**
	 * Static like the success callback, so each registration replaces the callbacks for every
	 * instance, and each new instance clears them all.
	 */
	private static KrollFunction onErrorCallback     = null;
	private static KrollFunction onMessageCallback   = null;
	private static KrollFunction onUnregisterCallback         = null;
	private static KrollFunction onDataCallback		 = null;

	/**
	 * Both log helpers drop the message unless script has turned on the debug property; the flag
	 * starts off.
	 */
	public static void logd( String msg )
	{
		if( DBG ) {
			Log.d( LCAT, msg );
		}
	}

	public static void loge( String msg )
	{
		if( DBG ) {
			Log.e( LCAT, msg );
		}
	}

	/**
	 * Building an instance clears every stored callback, so nothing fires until
	 * registerForPushNotifications runs again, and makes this the instance that getInstance
	 * returns.
	 */
	public AbannanuiModule()
	{
		super();

		onSuccessCallback    = null;
		onErrorCallback      = null;
		onMessageCallback    = null;
		onUnregisterCallback = null;
		onDataCallback       = null;

		_instance = this;

		// Guarded so building the module again does not add a second listener.
		if( _appStateListener == null ) {
			_appStateListener = new AppStateListener();
			TiApplication.addActivityTransitionListener( _appStateListener );
		}
	}

	public static AbannanuiModule getInstance()
	{
		return _instance;
	}

	public static Context getContext()
	{
		return _context;
	}

	@Kroll.getProperty
	public boolean isInFg()
	{
		// Foreground means the Kroll runtime is initialized and AppStateListener reports a resumed
		// activity.
		return KrollRuntime.isInitialized() && AppStateListener.oneActivityIsResumed;
	}

	@Kroll.getProperty
	public String getMainActivityClassName()
	{
		// Resolves the launcher activity's class from the package manager's launch intent for this
		// app's package.
		String package_name = TiApplication.getInstance().getPackageName();
		PackageManager pm = TiApplication.getInstance().getPackageManager();
		ComponentName app = pm.getLaunchIntentForPackage( package_name ).getComponent();
		return app.getClassName();
	}

	@Kroll.getProperty
	public boolean getIsLauncherActivity()
	{
		return AppStateListener.appWasNotRunning;
	}

	@Kroll.getProperty
	public HashMap getData()
	{
		return _data;
	}

	@Kroll.setProperty
	public void setData( HashMap pData )
	{
		logd( "Setting data." );

		// While appWasNotRunning is true the payload is only stored; otherwise a non-null payload
		// is flagged as pending. Setting null stores null but leaves an earlier pending flag as it
		// was.
		_data = pData;

		if( AppStateListener.appWasNotRunning ) {
			logd( "Setting data while we're in bg." );
		} else {
			if( _data != null ) {
				logd( "Mark pending data." );
				_pendingData = true;
			} else {
				logd( "No pending data to mark." );
			}
		}
	}

	@Kroll.setProperty
	public void setDebug( boolean value )
	{
		DBG = value;
	}

	@Kroll.getProperty
	public String[] getStorageDirectories()
	{
		return Common.getStorageDirectories();
	}

	@Kroll.getProperty
	public String getExternalStorageDirectory()
	{
		// Relies on the context captured in onAppCreate.
		return Common.getExternalStorageDirectory( _context );
	}

	@Kroll.onAppCreate
	public static void onAppCreate( TiApplication app )
	{
		// Called by Titanium with the application; it only captures the application context that
		// the storage and cache helpers use.
		_context = app.getApplicationContext();
	}

	@Kroll.method
	public void clearRemoteCache()
	{
		Common.clearRemoteCache( _context );
	}

    @Kroll.method
    public void setAppBadge( int count )
    {
        // Caches the count for getAppBadge, then pushes it to the launcher badge through
        // BadgeUtils.
        _badgeCount = count;
        BadgeUtils.setBadge( TiApplication.getInstance().getApplicationContext(), count );
    }

    @Kroll.method
    public int getAppBadge()
    {
        return _badgeCount;
    }

	@Kroll.method
	public void registerForPushNotifications( HashMap options )
	{
		// Missing option keys leave the matching callback null, and a value that is not a function
		// makes its cast throw ClassCastException before anything is stored.
		Activity          activity = TiApplication.getAppRootOrCurrentActivity();
		String            senderId = this.getSenderId();
		KrollFunction     success  = (KrollFunction) options.get( PROPERTY_ON_SUCCESS );
		KrollFunction     error    = (KrollFunction) options.get( PROPERTY_ON_ERROR );
		KrollFunction     message  = (KrollFunction) options.get( PROPERTY_ON_MESSAGE );
		KrollFunction     data     = (KrollFunction) options.get( PROPERTY_ON_DATA );
		String			  appToken = getAppTokenId();

		// The callbacks are stored before any branch runs, so every path below can report through
		// them.
		this.onSuccessCallback      = success;
		this.onErrorCallback        = error;
		this.onMessageCallback      = message;
		this.onDataCallback         = data;

		// If there is an Application Token ID stored in the preferences the app is already
		// registered so don't register it again
		if( !"".equals( appToken ) ) {
			logd( "Previously registered for GCM notifications, firing success event." );
			fireSuccess( appToken );
		} else if( senderId == null || senderId.isEmpty() ) {
			// Without a sender id, only the error callback runs and no service is started.
			fireError("No GCM senderId specified; get it from the Google Play Developer Console");
		} else {
			// Starts RegistrationIntentService from the root or current activity and returns
			// without waiting for a token.
			activity.startService(new Intent(activity, RegistrationIntentService.class));
			logd( "Started service..." );
		}
	}

	/**
	 * Delivers a flagged payload at most once, because the flag is cleared before fireData runs.
	 */
	public void executeActionsWhileIfForeground()
	{
		logd( "Checking for foreground pending actions." );

		if( _pendingData ) {
			logd( "Found pending data." );

			_pendingData = false;
			this.fireData();
		} else {
			logd( "No pending data found." );
		}
	}

	public String getSenderId()
	{
		// An empty default here is what registerForPushNotifications treats as no sender id.
		return TiApplication.getInstance().getAppProperties().getString(PROPERTY_SENDER_ID, "");
	}

	private String getAppTokenId() {
		return TiApplication.getInstance().getAppProperties().getString(PROPERTY_APN_TOKEN, "");
	}

	private void setAppTokenId( String token ) {
		TiApplication.getInstance().getAppProperties().setString(PROPERTY_APN_TOKEN, token);
	}

	/**
	 * Saves the token even when no success callback is set, so later registrations take the
	 * already-registered path; the callback receives {deviceToken: id}.
	 */
	public void fireSuccess( String id )
	{
		logd( "Start firing success." );

		// Store the token in app properties
		setAppTokenId( id );

		if( this.onSuccessCallback != null ) {
			HashMap<String, String> resultData = new HashMap<String, String>();
			resultData.put( EVENT_PROPERTY_DEVICE_TOKEN, id );

			this.onSuccessCallback.call( getKrollObject(), resultData );

			logd( "Success event should have been fired." );
		}
	}

	/**
	 * The callback receives {error: message}; with no error callback the message is dropped.
	 */
	public void fireError( String error )
	{
		logd( "Start firing error." );

		if( this.onErrorCallback != null ) {
			HashMap<String, String> resultData = new HashMap<String, String>();
			resultData.put( EVENT_PROPERTY_ERROR, error );

			this.onErrorCallback.call( getKrollObject(), resultData );

			logd( "Error event should have been fired." );
		}
	}

	public void fireUnregister( String id )
	{
		logd( "Start firing unregister." );

		if( this.onUnregisterCallback != null ) {
			logd( "Should fire unregister." );

			HashMap<String, String> resultData = new HashMap<String, String>();
			resultData.put( EVENT_PROPERTY_DEVICE_TOKEN, id );

			this.onUnregisterCallback.call( getKrollObject(), resultData );
		}
	}

	/**
	 * Passes the message string and the background flag as {data: data, background: bg}.
	 */
	public void fireMessage( String data, boolean bg )
	{
		if( this.onMessageCallback != null ) {
			logd( "Start firing callback." );

			HashMap<String, Object> resultData = new HashMap<String, Object>();
			resultData.put( EVENT_PROPERTY_DATA, data );
			resultData.put( EVENT_PROPERTY_BG, bg );

			this.onMessageCallback.call( getKrollObject(), resultData );

			logd( "Callback event should have been fired." );
		} else {
			logd( "Callback not defined." );
		}
	}

	/**
	 * Hands the stored _data map itself to the callback, so script sees whatever setData stored
	 * last, null included.
	 */
	public void fireData()
	{
		logd( "Start firing data." );

		if( this.onDataCallback != null ) {
			this.onDataCallback.call( getKrollObject(), this._data );

			logd( "Data event should have been fired." );
		}
	}
}
