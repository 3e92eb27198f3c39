/*
 * Tests the module's push registration, foreground tracking, launch data delivery, storage paths,
 * cache clearing and badge calls under Robolectric. Callbacks in the options are Script recorders,
 * and each call appends its argument dictionary to a list, so a test reads back in order what the
 * module delivered. Several tests build the launcher activity first, because the module's state
 * follows activity resumes and pauses through AppStateListener.
 */
package com.torvalio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.elrevio.trlhdlandcvdhandheld.TrlHdlAndCvdActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.titanium.TiApplication;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AbannanuiModuleTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each list collects one HashMap per call of its callback. JUnit makes a new instance for each
	 * test, so every test starts with empty lists.
	 */
	private final List<HashMap> successes = new ArrayList<HashMap>();
	private final List<HashMap> errors = new ArrayList<HashMap>();
	private final List<HashMap> messages = new ArrayList<HashMap>();

	@Before
	public void appNotYetRunning()
	{
		// The listener's state lives as long as the process, which here spans the tests.
		AppStateListener.appWasNotRunning = true;
		AppStateListener.oneActivityIsResumed = false;
	}

	/**
	 * Options for registerForPushNotifications, with success, error and callback recorders that
	 * feed the three lists.
	 */
	private HashMap<String, Object> options()
	{
		return Script.dict("success", Script.recorder(successes), "error", Script.recorder(errors),
			"callback", Script.recorder(messages));
	}

	/**
	 * Takes the service start that registration queued on the shadow application and checks that
	 * it targets RegistrationIntentService. It then runs that intent synchronously, so the token
	 * or the error is recorded before this method returns.
	 */
	private void handleStartedRegistration()
	{
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
	}

	@Test
	public void pushRegistrationBranches()
	{
		AbannanuiModule module = new AbannanuiModule();
		Robolectric.buildActivity(TrlHdlAndCvdActivity.class).setup();

		// No GCM_SENDER_ID property is set yet, so the first error is expected to name the missing
		// sender id.
		module.registerForPushNotifications(options());
		assertTrue(((String) errors.get(0).get("error")).startsWith("No GCM senderId"));

		// A sender id that the instance-id lookup rejects is expected to give INVALID_SENDER as
		// the second error.
		TiApplication.getInstance().getAppProperties().setString("GCM_SENDER_ID", "sender");
		module.registerForPushNotifications(options());
		handleStartedRegistration();
		assertEquals("INVALID_SENDER", errors.get(1).get("error"));

		TiApplication.getInstance().getAppProperties().setString("GCM_SENDER_ID", "1234567");
		module.registerForPushNotifications(options());
		handleStartedRegistration();
		String token = (String) successes.get(0).get("deviceToken");
		// The token is expected to end with the sender id and to be saved in the APN_TOKEN app
		// property.
		assertTrue(token.endsWith("1234567"));
		assertEquals(token, TiApplication.getInstance().getAppProperties().getString("APN_TOKEN", ""));

		// With a token already saved, a fourth call is expected to start no service and to report
		// the same token again, which leaves the error count at two.
		module.registerForPushNotifications(options());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(token, successes.get(1).get("deviceToken"));
		assertEquals(2, errors.size());
	}

	@Test
	public void appStateFollowsTheActivities()
	{
		AbannanuiModule module = new AbannanuiModule();
		// getIsLauncherActivity is expected to be true until the launcher activity has resumed,
		// and false after that.
		assertFalse(module.isInFg());
		assertTrue(module.getIsLauncherActivity());

		ActivityController<TrlHdlAndCvdActivity> launcher = Robolectric.buildActivity(TrlHdlAndCvdActivity.class).setup();
		assertTrue(module.isInFg());
		assertFalse(module.getIsLauncherActivity());

		// Pausing the only resumed activity is expected to turn isInFg false.
		launcher.pause();
		assertFalse(module.isInFg());
	}

	@Test
	public void pushMessageReachesTheCallback() throws Exception
	{
		AbannanuiModule module = new AbannanuiModule();
		Robolectric.buildActivity(TrlHdlAndCvdActivity.class).setup();
		module.registerForPushNotifications(options());

		// The intent is shaped like a GCM receive. The test expects the from extra to be left out
		// of the data, and title and issueId to be kept as strings.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
			.putExtra("from", "1234567").putExtra("title", "New issue").putExtra("issueId", "42");
		// The listener service gets the intent through startCommand. The launcher was resumed
		// beforehand, so background is expected to be false.
		Robolectric.buildService(MessageListenerService.class, message).create().startCommand(0, 1);

		JSONObject data = new JSONObject((String) messages.get(0).get("data"));
		assertEquals("New issue", data.getString("title"));
		assertEquals("42", data.getString("issueId"));
		assertFalse(data.has("from"));
		assertEquals(false, messages.get(0).get("background"));
	}

	/**
	 * Counts log lines under the AbannanuiModule tag whose text matches exactly. ShadowLog keeps
	 * every line written during the test.
	 */
	private int logsSaying(String text)
	{
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AbannanuiModule")) {
			count += item.msg.equals(text) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void launchDataIsKeptBeforeStartAndDeliveredOnceOnResume()
	{
		AbannanuiModule module = new AbannanuiModule();
		// Debug mode is switched on so that the module's pending-data messages reach the log that
		// logsSaying reads.
		module.setDebug(true);
		List<HashMap> delivered = new ArrayList<HashMap>();
		HashMap<String, Object> options = options();
		// A data recorder in the options receives any pending launch data.
		options.put("data", Script.recorder(delivered));
		module.registerForPushNotifications(options);
		HashMap<String, Object> launchData = Script.dict("issueId", "7");
		// Data set before any activity has resumed is held by the module and returned by getData.
		module.setData(launchData);
		assertSame(launchData, module.getData());

		ActivityController<TrlHdlAndCvdActivity> launcher = Robolectric.buildActivity(TrlHdlAndCvdActivity.class).setup();
		// The first resume is expected neither to log pending data nor to deliver the data that
		// was set before start.
		assertEquals(0, logsSaying("Found pending data."));
		assertTrue(delivered.isEmpty());

		HashMap<String, Object> whileRunning = Script.dict("issueId", "8");
		module.setData(whileRunning);
		// Data set while the app runs is logged as found on the next resume and delivered as the
		// same dictionary. The resume after that finds nothing, so delivery happens once.
		launcher.pause().resume();
		assertEquals(1, logsSaying("Found pending data."));
		launcher.pause().resume();
		assertEquals(1, logsSaying("Found pending data."));
		// Of the three resumes, one found data and two found none.
		assertEquals(2, logsSaying("No pending data found."));
		assertEquals(1, delivered.size());
		assertSame(whileRunning, delivered.get(0));
		module.setDebug(false);
	}

	@Test
	public void storageDirectories()
	{
		AbannanuiModule module = new AbannanuiModule();
		String secondary = System.getenv("SECONDARY_STORAGE");
		String[] directories = module.getStorageDirectories();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), directories[0]);
		// One entry when SECONDARY_STORAGE is unset, otherwise one plus the number of its
		// colon-separated parts.
		assertEquals(secondary == null ? 1 : 1 + secondary.split(":").length, directories.length);

		// The module's external storage directory is expected to be the app's own external files
		// directory.
		assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), module.getExternalStorageDirectory());
	}

	@Test
	public void clearRemoteCacheEmptiesTheCacheDirectory() throws Exception
	{
		File cache = app.getCacheDir();
		// A top-level file plus a nested folder holding a file exercise both the plain delete and
		// the recursive branch.
		assertTrue(new File(cache, "page.jpg").createNewFile());
		assertTrue(new File(cache, "issue/7").mkdirs());
		assertTrue(new File(cache, "issue/7/page.pdf").createNewFile());

		new AbannanuiModule().clearRemoteCache();

		// The cache directory itself survives, now with no entries.
		assertTrue(cache.isDirectory());
		assertArrayEquals(new String[0], cache.list());
	}

	@Test
	public void setAppBadgeBroadcastsTheCount()
	{
		AbannanuiModule module = new AbannanuiModule();
		// The count is kept for getAppBadge and also broadcast. The last broadcast is expected to
		// be the badge intent, naming the launcher activity class.
		module.setAppBadge(5);
		assertEquals(5, module.getAppBadge());

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent badge = sent.get(sent.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(5, badge.getIntExtra("badge_count", 0));
		assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
		assertEquals(TrlHdlAndCvdActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
	}
}
