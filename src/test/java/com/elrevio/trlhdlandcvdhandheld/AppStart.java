/*
 * Runs as a Robolectric test with a single method. The application object comes from Robolectric,
 * and its launch intent names the activity class that is built and taken through setup. The test
 * then prints the app info, the ids of the runtime's external modules and the main activity class
 * name. When the zip system property is set, the archive is extracted with a 4096-byte buffer and
 * every regular file under the destination is listed.
 */
package com.elrevio.trlhdlandcvdhandheld;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.torvalio.ui.AbannanuiModule;
import com.torvalio.ui.CompressionProxy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: `mvn -B -q test -Dtest=AppStart [-Dzip=FILE]`. It launches the launcher
 * activity as Android does and, given a zip, does Titanium's part for one module call: it
 * unzips FILE into target/start/ through the module's Compression proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		TiApplication app = (TiApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ComponentName launcher = launch.getComponent();
		// Class.forName loads the class named in the launch intent, and asSubclass throws
		// ClassCastException if that class is not an Activity. setup() drives the activity from
		// creation to resumed and visible.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.getClassName()).asSubclass(Activity.class), launch)
			.setup().get();

		System.out.println("App: " + app.getAppInfo().getName() + " " + app.getAppInfo().getVersion()
			+ " (" + app.getAppInfo().getId() + ")");
		System.out.println("Runtime modules: " + ((V8Runtime) KrollRuntime.getInstance()).getExternalModules().keySet());
		// isFinishing is true only when the activity called finish during setup, so anything else
		// is reported as resumed.
		System.out.println("Main activity: " + new AbannanuiModule().getMainActivityClassName()
			+ (activity.isFinishing() ? " (finishing)" : " (resumed)"));

		String zip = System.getProperty("zip");
		if (zip != null) {
			// The relative path resolves against the working directory. mkdirs leaves an existing
			// folder as it is.
			File destination = new File("target/start").getAbsoluteFile();
			destination.mkdirs();
			boolean done = new CompressionProxy().unzip(destination.getPath(), new File(zip).getAbsolutePath(), 4096);
			System.out.println("Unzip " + zip + ": " + (done ? "done" : "failed"));
			// Files.walk keeps directory handles open, so try-with-resources closes the stream
			// after listing.
			try (Stream<Path> files = Files.walk(destination.toPath())) {
				files.filter(Files::isRegularFile).forEach(file -> System.out.println("  " + file));
			}
		}
	}
}
