package com.torvalio.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;

/** The JavaScript layer's part in the tests: creation dictionaries, callbacks, waiting for them. */
final class Script
{
	static KrollDict dict(Object... keysAndValues)
	{
		KrollDict dict = new KrollDict();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return dict;
	}

	/** A callback that keeps each call's argument. */
	static KrollFunction recorder(final List<HashMap> calls)
	{
		return (krollObject, args) -> {
			synchronized (calls) {
				calls.add(args);
			}
			return null;
		};
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void runMainUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
