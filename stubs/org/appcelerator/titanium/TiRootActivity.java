// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium;

import android.app.Activity;
import android.os.Bundle;

/** The app's launcher activity; it asks the application to verify the custom modules. */
public class TiRootActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TiApplication.getInstance().verifyCustomModules(this);
	}
}
