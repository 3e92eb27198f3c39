// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.kroll.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.appcelerator.titanium.TiApplication;

public class TiMessenger
{
	public static void postOnMain(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Sends the message with an AsyncResult holding arg to its handler and returns once the
	 * handler has set the result. On the main thread the handler runs at once.
	 */
	public static Object sendBlockingMainMessage(Message message, Object arg)
	{
		AsyncResult result = new AsyncResult(arg);
		message.obj = result;
		if (TiApplication.isUIThread()) {
			message.getTarget().dispatchMessage(message);
		} else {
			message.sendToTarget();
		}
		return result.getResult();
	}
}
