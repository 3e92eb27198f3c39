package com.torvalio.ui;

import org.appcelerator.titanium.TiApplication;

/**
 * Follows the app's activities for AbannanuiModule: oneActivityIsResumed while one is resumed,
 * and appWasNotRunning until the first one has resumed.
 */
public class AppStateListener implements TiApplication.ActivityTransitionListener
{
	public static boolean oneActivityIsResumed = false;
	public static boolean appWasNotRunning = true;

	@Override
	public void onActivityTransition( boolean state )
	{
		// state is true when an activity pauses and false when one resumes.
		oneActivityIsResumed = !state;

		if( !state ) {
			appWasNotRunning = false;

			AbannanuiModule module = AbannanuiModule.getInstance();
			if( module != null ) {
				module.executeActionsWhileIfForeground();
			}
		}
	}
}
