/*
 * Starts the Titanium application. It publishes the app's metadata, sets the asset decryption
 * helper, and builds a V8 JavaScript runtime with two native modules registered. It then starts
 * that runtime and lets each module run its own start-up hook. Its name, ID, version and license
 * are recorded with Kroll. The order inside onCreate matters, because each step relies on state
 * set by the one before it.
 */
package com.elrevio.trlhdlandcvdhandheld;

import analytics.google.AnalyticsGoogleBootstrap;

import com.torvalio.ui.AbannanuiBootstrap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class TrlHdlAndCvdApplication
    extends TiApplication
{
    private static final String TAG = "TrlHdlAndCvdApplication";

    @Override
    public void onCreate()
    {
        super.onCreate();

        // appInfo must be assigned before postAppInfo runs, so that call sees this app's metadata
        // and not a missing value.
        appInfo = new TrlHdlAndCvdAppInfo(this);
        postAppInfo();

        // Sets the asset crypt before the runtime starts, so that any asset read through
        // KrollAssetHelper afterwards uses AssetCryptImpl.
        KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());

        // Both external modules must be added before KrollRuntime.init, since the runtime is
        // handed over in that call.
        V8Runtime runtime = new V8Runtime();
        // Register the external modules to be loaded into this runtime.
        runtime.addExternalModule("com.torvalio.ui", AbannanuiBootstrap.class);
        runtime.addExternalModule("analytics.google", AnalyticsGoogleBootstrap.class);
        // Specify this runtime to be used by the app.
        KrollRuntime.init(this, runtime);

        // Runs after the runtime is set, so the remaining framework start-up has a JavaScript
        // engine to work with.
        postOnCreate();

        // The module hook runs only once the runtime exists, and its descriptive info is
        // registered right after it.
        com.torvalio.ui.AbannanuiModule.onAppCreate(this);
        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "abannanui",
            "com.torvalio.ui",
            "3b30c8bf-defe-4f2d-b1b1-45b2c7842156",
            "2.0.0",
            "abannanui",
            "Jane Doe",
            "Specify your license",
            "Copyright (c) 2017 by Sample Apps Ltd"));

        // Follows the same steps as the UI module: its start-up hook first, then its module info.
        analytics.google.AnalyticsGoogleModule.onAppCreate(this);
        KrollModule.addCustomModuleInfo(new KrollModuleInfo(
            "analytics.google",
            "analytics.google",
            "6bdae9d9-4154-4d21-aacf-c0f95b193dae",
            "4.0.0",
            "Google Analytics for Titanium Appcelerator",
            "John Roe",
            "MIT",
            "Copyright (c) 2017 by John Roe"));

    }

    // Custom module verification is skipped.
    @Override
    public void verifyCustomModules(TiRootActivity rootActivity)
    {
    }

}
