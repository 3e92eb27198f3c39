/*
 * Builds one BADGE_COUNT_UPDATE broadcast that carries the count, the package name and the class
 * name of the launcher activity, and sends it from the given context.
 */
package com.torvalio.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the app's badge on launchers that listen for the BADGE_COUNT_UPDATE broadcast.
 */
public class BadgeUtils
{
	public static void setBadge( Context context, int count )
	{
		Intent launch = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		// Without a launch intent there is no launcher class to name, so no broadcast is sent.
		if( launch == null ) {
			return;
		}

		Intent intent = new Intent( "android.intent.action.BADGE_COUNT_UPDATE" );
		intent.putExtra( "badge_count", count );
		intent.putExtra( "badge_count_package_name", context.getPackageName() );
		intent.putExtra( "badge_count_class_name", launch.getComponent().getClassName() );
		context.sendBroadcast( intent );
	}
}
