// Stand-in for Google's push service client (play-services-iid): the token is issued on this machine.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/** This app install's identity; its token for a sender joins the install's id with the sender id. */
public class InstanceID
{
	private final SharedPreferences preferences;

	private InstanceID(Context context)
	{
		preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context)
	{
		return new InstanceID(context.getApplicationContext());
	}

	/** A sender id is a project number; any other gives INVALID_SENDER. */
	public String getToken(String authorizedEntity, String scope) throws IOException
	{
		if (authorizedEntity == null || !authorizedEntity.matches("[0-9]+")) {
			throw new IOException("INVALID_SENDER");
		}
		String id = preferences.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("id", id).apply();
		}
		return id + ":" + scope + ":" + authorizedEntity;
	}
}
