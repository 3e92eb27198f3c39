// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.kroll.common;

import java.util.concurrent.CountDownLatch;

/** Carries a blocking call's argument to the main thread and its result back. */
public class AsyncResult
{
	private final Object arg;
	private final CountDownLatch done = new CountDownLatch(1);
	private Object result;

	public AsyncResult(Object arg)
	{
		this.arg = arg;
	}

	public Object getArg()
	{
		return arg;
	}

	public void setResult(Object result)
	{
		this.result = result;
		done.countDown();
	}

	/** Waits until the handler has set the result. */
	public Object getResult()
	{
		boolean interrupted = false;
		while (true) {
			try {
				done.await();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return result;
	}
}
