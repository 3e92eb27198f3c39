/*
 * Checks under Robolectric that starting the application has set up the Titanium app, its V8
 * runtime and both custom modules. It also checks that the module holds the application as its
 * context and that the launcher activity becomes the current activity. A second test reads one
 * asset that exists and one that does not.
 */
package com.elrevio.trlhdlandcvdhandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torvalio.ui.AbannanuiBootstrap;
import com.torvalio.ui.AbannanuiModule;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void appStartsWithItsModulesAndLauncherActivity()
	{
		TiApplication app = (TiApplication) RuntimeEnvironment.getApplication();
		assertTrue(app instanceof TrlHdlAndCvdApplication);
		assertEquals("TRL HDL and CVD", app.getAppInfo().getName());
		assertTrue(KrollRuntime.isInitialized());
		V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
		// The runtime maps each module id to a bootstrap class, and the torvalio id must map to
		// AbannanuiBootstrap.
		assertEquals(AbannanuiBootstrap.class, runtime.getExternalModules().get("com.torvalio.ui"));
		assertTrue(runtime.getExternalModules().containsKey("analytics.google"));
		List<String> ids = new ArrayList<String>();
		// The custom module info list is checked apart from the runtime map, so a module
		// registered in only one of the two still fails the test.
		for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
			ids.add(info.getId());
		}
		assertTrue(ids.contains("com.torvalio.ui") && ids.contains("analytics.google"));
		assertSame(app, AbannanuiModule.getContext());

		Activity activity = Robolectric.buildActivity(TrlHdlAndCvdActivity.class).setup().get();
		assertSame(activity, TiApplication.getAppRootOrCurrentActivity());
		assertEquals(TrlHdlAndCvdActivity.class.getName(), new AbannanuiModule().getMainActivityClassName());
	}

	@Test
	public void assetsAreReadThroughAssetCrypt()
	{
		// app.js must read back as exactly 1088 characters, and an asset that does not exist must
		// give null.
		assertEquals(1088, KrollAssetHelper.readAsset("app.js").length());
		assertNull(KrollAssetHelper.readAsset("missing.js"));
	}
}
