/*
 * Extracts the text of every page of up to two PDF documents, a portrait one and a landscape one,
 * on a background thread. It writes each page's text to its own file in an output folder, then
 * fires a "complete" event. The creation options set the paths, issue id and index. start() resets
 * the flags and spawns the thread, which handles portrait, then landscape, then sends the event.
 * getIsPdf() lets the caller poll whether any page was read.
 */
package com.torvalio.ui;

import com.artifex.mupdf.MuPDFCore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.util.TiConvert;

@Kroll.proxy(creatableInModule = AbannanuiModule.class)
public class TextControllerProxy extends KrollProxy {

	private static final String LCAT = "TextControllerProxy";
	/**
	 * Never read here; it is set to false by start() and true once the event step runs.
	 */
	private boolean _completed;
	/**
	 * The issue id and index are only echoed back in the complete event, so a listener can tell
	 * which job finished.
	 */
	private String _issueId = "";
	/**
	 * A null path makes processPages skip that orientation entirely.
	 */
	private String _portraitPdf = null;
	private String _landscapePdf = null;
	private String _outputFolder = "";
	private int _index = 0;
	/**
	 * Holds 0 until at least one page of either document has been read, then 1.
	 */
	private int _isPdf = 0;

	@Override
	public void handleCreationDict(KrollDict options) {
		// Keys absent from the options keep the field defaults above; the three paths are
		// normalised through Common.getFileName.
		super.handleCreationDict(options);

		if (options.containsKey("portraitDocument")) {
			_portraitPdf = Common.getFileName(options.getString("portraitDocument"));
		}
		if (options.containsKey("landscapeDocument")) {
			_landscapePdf = Common.getFileName(options.getString("landscapeDocument"));
		}
		if (options.containsKey("outputFolder")) {
			_outputFolder = Common.getFileName(options.getString("outputFolder"));
		}
		if (options.containsKey("issueId")) {
			_issueId = options.getString("issueId");
		}
		if (options.containsKey("index")) {
			_index = options.getInt("index");
		}

	}

	@Override
	public String getApiName() {
		return "Torvalio.UI.TextController";
	}

	@Kroll.method
	public void start() {
		// Resetting here means a repeated start reports afresh. Each call starts another thread,
		// and the caller returns at once.
		_completed = false;
		_isPdf = 0;
		(new Thread(new Runnable() { public void run() { processBackground(); } })).start();
	}

	@Kroll.method
	public void close() {
		Log.d(LCAT, "[PROXY LIFECYCLE EVENT] close called");
	}

	/*
	 * Returns 1 if valid PDF and 0 otherwise
	 */
	@Kroll.method
	public int getIsPdf() {
		// The value may still be 0 while the background thread runs; it is final only once the
		// complete event fires.
		return _isPdf;
	}

	private void processBackground() {

		// The complete event is sent even when both paths are null or both fail to open.
		processPages(_portraitPdf, "P");
		processPages(_landscapePdf, "L");
		sendCompleteMessage();

	}

	private void processPages(String filename, String orientation) {
		if (filename != null) {

			MuPDFCore core = null;
			try {
				core = new MuPDFCore(getActivity(), filename);
			} catch (Exception e) {
				Log.e(LCAT, "Error - " + e);
				// A document that cannot be opened is logged and skipped, leaving _isPdf
				// unchanged.
				return;
			}

			// Create the output directory
			File folder = new File(Common.getFileName(_outputFolder));
			if (!folder.exists()) {
				folder.mkdir();
			}

			int npages = core.countPages();
			for (int i = 0; i < npages; i++) {
				// Page indices are zero-based, so the third landscape page goes to "/text_L2.txt"
				// inside the output folder.
				String text_filename = "/text_" + orientation + i + ".txt";

				String text = core.getText(i);
				if (text.length() >= 0) {
					try (FileWriter out = new FileWriter(new File(Common.getFileName(_outputFolder + text_filename)))) {
						out.write(text);
					} catch (IOException e) {
						// A failed write is only logged, and the loop moves on to the next page.
						Log.e("Exception", "File write failed: " + e.toString());
					}
				}
				// Because this is set inside the loop, a document with zero pages leaves _isPdf at
				// 0.
				_isPdf = 1;
			}
			// The document is released only after all of its pages are written.
			core.onDestroy();
		}

	}

	private void sendCompleteMessage() {
		_completed = true;
		// The event map is built only when a listener exists. Numbers are sent as strings, so
		// index 3 arrives as "3".
		if (hasListeners("complete")) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("type", "complete");
			hm.put("issueId", _issueId);
			hm.put("index", TiConvert.toString(_index));
			hm.put("isPdf", TiConvert.toString(_isPdf));
			fireEvent("complete", hm);
		}
	}

}
