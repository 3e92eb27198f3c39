package com.torvalio.ui;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets this install's push token for the app's GCM sender id, then reports it, or the failure,
 * to the module.
 */
public class RegistrationIntentService extends IntentService
{
	private static final String LCAT = "RegistrationIntentService";
	private static final String INSTANCE_ID_SCOPE = "GCM";

	public RegistrationIntentService()
	{
		super( LCAT );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		AbannanuiModule module = AbannanuiModule.getInstance();
		try {
			String token = InstanceID.getInstance( this ).getToken( module.getSenderId(), INSTANCE_ID_SCOPE );
			AbannanuiModule.logd( "Got token: " + token );
			module.fireSuccess( token );
		} catch( IOException e ) {
			module.fireError( e.getMessage() );
		}
	}
}
