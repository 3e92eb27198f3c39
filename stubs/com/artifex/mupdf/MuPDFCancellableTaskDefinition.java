// Stand-in for the old MuPDF Java API: only the members this project calls, with the work done by Apache PDFBox.
package com.artifex.mupdf;

/** The work of a CancellableAsyncTask, run with a cookie of its own. */
public abstract class MuPDFCancellableTaskDefinition<Params, Result>
{
	private final MuPDFCore.Cookie cookie = new MuPDFCore.Cookie();

	public MuPDFCancellableTaskDefinition(MuPDFCore core)
	{
	}

	public abstract Result doInBackground(MuPDFCore.Cookie cookie, Params... params);

	public Result doInBackground(Params... params)
	{
		return doInBackground(cookie, params);
	}
}
