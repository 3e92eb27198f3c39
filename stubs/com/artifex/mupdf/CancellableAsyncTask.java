// Stand-in for the old MuPDF Java API: only the members this project calls, with the work done by Apache PDFBox.
package com.artifex.mupdf;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs onPreExecute on the caller's thread, the definition's work on a background thread, and
 * onPostExecute with its result on the main thread.
 */
public class CancellableAsyncTask<Params, Result>
{
	private final MuPDFCancellableTaskDefinition<Params, Result> task;

	public CancellableAsyncTask(MuPDFCancellableTaskDefinition<Params, Result> task)
	{
		this.task = task;
	}

	public void onPreExecute()
	{
	}

	public void onPostExecute(Result result)
	{
	}

	@SafeVarargs
	public final void execute(final Params... params)
	{
		onPreExecute();
		new Thread(new Runnable() {
			public void run() {
				final Result result = task.doInBackground(params);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						onPostExecute(result);
					}
				});
			}
		}).start();
	}
}
