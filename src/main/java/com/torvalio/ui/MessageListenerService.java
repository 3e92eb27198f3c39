package com.torvalio.ui;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push messages and hands each one's data, as a JSON object string, to the module's
 * callback; bg is true when the app is not in the foreground.
 */
public class MessageListenerService extends GcmListenerService
{
	@Override
	public void onMessageReceived( String from, Bundle data )
	{
		AbannanuiModule module = AbannanuiModule.getInstance();
		if( module == null ) {
			return;
		}

		JSONObject json = new JSONObject();
		try {
			for( String key : data.keySet() ) {
				json.put( key, JSONObject.wrap( data.get( key ) ) );
			}
		} catch( JSONException e ) {
			AbannanuiModule.loge( "Message data not converted: " + e.getMessage() );
		}
		AbannanuiModule.logd( "Message from " + from );
		module.fireMessage( json.toString(), !module.isInFg() );
	}
}
