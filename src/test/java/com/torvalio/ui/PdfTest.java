/*
 * Robolectric tests of the PDF text and page-image proxies, run against PDFs that PDFBox writes
 * into a temporary folder with one line of Helvetica text a page. Each proxy gets a creation
 * dictionary, as the JavaScript layer would pass it. A recorder listener appends each proxy event
 * to the shared events list, and Script.runMainUntil runs the main looper until the expected count
 * arrives. Pixel colour counts and bitmap comparisons check the drawing, and a scan of
 * /proc/self/fd checks that no file in the folder is left open.
 */
package com.torvalio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elrevio.trlhdlandcvdhandheld.TrlHdlAndCvdActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives bitmaps real pixels, which count and sameAs rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTest
{
	/**
	 * Only the first page holds the word "panel", so only that page can carry a highlight.
	 */
	private static final String[] PAGES = { "Lipid panel results", "Cardiovascular outcomes" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by helpers and tests: extractText takes its event off the front, while the drawing
	 * test lets events pile up and waits on the total.
	 */
	private final List<HashMap> events = new ArrayList<HashMap>();

	/** An A6 PDF, one line of text a page. */
	private File pdf(String name, String... pages) throws Exception
	{
		// TemporaryFolder.newFile throws if the name already exists, so each test uses a name only
		// once.
		File file = folder.newFile(name);
		try (PDDocument document = new PDDocument()) {
			for (String text : pages) {
				PDPage page = new PDPage(PDRectangle.A6);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 18);
					// PDF y runs up from the bottom, so y 300 on the roughly 420-point-high A6
					// page puts the line near the top.
					content.newLineAtOffset(20, 300);
					content.showText(text);
					content.endText();
				}
			}
			document.save(file);
		}
		return file;
	}

	private String read(File folder, String name) throws Exception
	{
		// Trimming lets the comparison ignore whitespace, such as line endings, around the written
		// text.
		return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8).trim();
	}

	private HashMap extractText(String document, File output) throws Exception
	{
		TextControllerProxy controller = new TextControllerProxy();
		controller.handleCreationDict(Script.dict("portraitDocument", "file://" + document,
			"landscapeDocument", document, "outputFolder", "file://" + output, "issueId", "HDL-7", "index", 3));
		controller.addEventListener("complete", Script.recorder(events));
		controller.start();
		Script.runMainUntil(() -> !events.isEmpty());
		// Removing the event empties the list, so a second call waits for its own completion
		// instead of returning at once with the old one.
		return events.remove(0);
	}

	@Test
	public void pageTextIsWrittenForEachOrientation() throws Exception
	{
		// Not created here; the files read below can only exist if extraction makes the folder.
		File output = new File(folder.getRoot(), "text");
		HashMap complete = extractText(pdf("issue.pdf", PAGES).getPath(), output);

		assertEquals(PAGES[0], read(output, "text_P0.txt"));
		assertEquals(PAGES[1], read(output, "text_P1.txt"));
		assertEquals(PAGES[0], read(output, "text_L0.txt"));
		assertEquals(PAGES[1], read(output, "text_L1.txt"));
		assertEquals("HDL-7", complete.get("issueId"));
		assertEquals("3", complete.get("index"));
		assertEquals("1", complete.get("isPdf"));

		File notPdf = folder.newFile("notes.txt");
		Files.write(notPdf.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
		// A plain text file still completes, with isPdf "0", and may reuse the same output folder.
		assertEquals("0", extractText(notPdf.getPath(), output).get("isPdf"));
		assertEquals(0, openFiles());
	}

	/** Files in the test's folder that this process holds open. */
	private long openFiles() throws Exception
	{
		// Links under /proc/self/fd hold resolved paths, so the root is resolved too; otherwise a
		// symlinked temp directory would match nothing.
		Path root = folder.getRoot().toPath().toRealPath();
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.filter(fd -> {
				try {
					// Sockets and pipes lie outside the root, and a descriptor closed between
					// listing and reading throws, so both count as not open.
					return Files.readSymbolicLink(fd).startsWith(root);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	/** Pixels within 64 of the colour in each channel. */
	private static int count(Bitmap bitmap, int color)
	{
		int found = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int pixel = bitmap.getPixel(x, y);
				boolean near = true;
				// Shifts 0, 8 and 16 take blue, green and red, and alpha is ignored. For
				// 0xff00a0ff against 0xff00ff00 the green gap is 95 and the blue gap 255, so that
				// pixel is not near.
				for (int shift = 0; shift < 24; shift += 8) {
					// The shift binds tighter than the mask, so each side reads one channel byte.
					near &= Math.abs((pixel >> shift & 0xff) - (color >> shift & 0xff)) < 64;
				}
				found += near ? 1 : 0;
			}
		}
		return found;
	}

	private Bitmap shown(ImageView view)
	{
		// Throws ClassCastException if the view shows anything other than a BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void pdfPageIsDrawnWithHighlights() throws Exception
	{
		// Built first because a KrollProxy takes the current activity when constructed; its
		// metrics also give the density for the size check.
		Activity activity = Robolectric.buildActivity(TrlHdlAndCvdActivity.class).setup().get();
		PdfImageViewProxy proxy = new PdfImageViewProxy();
		// 210 by 297 has the A-series aspect ratio of the A6 pages.
		proxy.handleCreationDict(Script.dict("url", "file://" + pdf("issue.pdf", PAGES), "pageNumber", 0,
			"textToHighlight", "panel", "highlightColor", "#00ff00", "width", 210, "height", 297));
		proxy.addEventListener("load", Script.recorder(events));

		ImageView view = (ImageView) proxy.getOrCreateView().getNativeView();
		Script.runMainUntil(() -> events.size() == 1);

		Bitmap first = shown(view);
		float density = activity.getResources().getDisplayMetrics().density;
		// Sizes are dp times density, truncated: at density 1.5, a height of 297 gives 445.
		assertEquals((int) (210 * density), first.getWidth());
		assertEquals((int) (297 * density), first.getHeight());
		assertTrue(count(first, 0xff000000) > 0);
		assertTrue(count(first, 0xff00ff00) > 0);

		proxy.setPageNumber(1);
		proxy.refresh();
		Script.runMainUntil(() -> events.size() == 2);
		Bitmap second = shown(view);
		assertTrue(count(second, 0xff000000) > 0);
		// Page 1 has no "panel", so no green remains.
		assertEquals(0, count(second, 0xff00ff00));
		assertFalse(first.sameAs(second));

		// Another document, its pages the other way round: page 1 now holds the highlighted text.
		proxy.setUrl("file://" + pdf("reordered.pdf", PAGES[1], PAGES[0]));
		// Setting the page already shown keeps the search the new url asked for.
		proxy.setPageNumber(1);
		proxy.refresh();
		Script.runMainUntil(() -> events.size() == 3);
		assertTrue(shown(view).sameAs(first));

		proxy.setHighlightColor("#00a0ff");
		proxy.refresh();
		Script.runMainUntil(() -> events.size() == 4);
		assertTrue(count(shown(view), 0xff00a0ff) > 0);
		assertEquals(0, count(shown(view), 0xff00ff00));

		// No text to highlight: the page is drawn plain.
		proxy.setTextToHighlight(null);
		proxy.refresh();
		Script.runMainUntil(() -> events.size() == 5);
		assertEquals(0, count(shown(view), 0xff00a0ff));

		// Releasing the view closes the documents it opened.
		proxy.getOrCreateView().release();
		assertEquals(0, openFiles());
	}

	@Test
	public void uiImageViewFiresLoadWhenDrawn()
	{
		Activity activity = Robolectric.buildActivity(TrlHdlAndCvdActivity.class).setup().get();
		PdfImageViewProxy proxy = new PdfImageViewProxy();
		proxy.addEventListener("load", Script.recorder(events));
		// Drawn straight onto a 20 by 20 canvas, with no creation dictionary or page, so drawing
		// alone must fire load through the proxy.
		UIImageView view = new UIImageView(activity);
		view.setProxy(proxy);
		view.setRatio(2, 2);
		view.setHighlightColor("#ffff00");
		view.setTextHighlights(new RectF[] { new RectF(1, 1, 5, 5) });

		view.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));

		assertEquals("load", events.get(0).get("type"));
	}
}
