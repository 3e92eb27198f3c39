// Stand-in for the old MuPDF Java API: only the members this project calls, with the work done by Apache PDFBox.
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/** One open PDF document; pages are numbered from 0 and measured in points. */
public class MuPDFCore
{
	/** Handed to a drawing task; nothing here cancels one. */
	public static class Cookie
	{
	}

	private final PDDocument document;

	/** Opens the file; one that isn't a PDF throws. */
	public MuPDFCore(Context context, String filename) throws Exception
	{
		document = Loader.loadPDF(new File(filename));
	}

	/** Closes the document; the core is not used after this. */
	public synchronized void onDestroy()
	{
		try {
			document.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized int countPages()
	{
		return document.getNumberOfPages();
	}

	public synchronized String getText(int page)
	{
		return pageText(new PDFTextStripper(), page);
	}

	/** Runs the stripper over that one page. */
	private String pageText(PDFTextStripper stripper, int page)
	{
		try {
			stripper.setStartPage(page + 1);
			stripper.setEndPage(page + 1);
			return stripper.getText(document);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized PointF getPageSize(int page)
	{
		PDRectangle box = document.getPage(page).getCropBox();
		return new PointF(box.getWidth(), box.getHeight());
	}

	/** One rectangle for each match of text (case ignored), in page units from the top left. */
	public synchronized RectF[] searchPage(int page, String text)
	{
		final StringBuilder chars = new StringBuilder();
		final List<TextPosition> glyphs = new ArrayList<TextPosition>();
		pageText(new PDFTextStripper() {
			@Override
			protected void writeString(String string, List<TextPosition> positions) {
				for (TextPosition position : positions) {
					for (int i = 0; i < position.getUnicode().length(); i++) {
						chars.append(position.getUnicode().charAt(i));
						glyphs.add(position);
					}
				}
				// Words and lines are apart, as the page's text reads.
				chars.append(' ');
				glyphs.add(null);
			}
		}, page);
		String haystack = chars.toString().toLowerCase(Locale.ROOT);
		String needle = text.toLowerCase(Locale.ROOT);
		List<RectF> found = new ArrayList<RectF>();
		for (int at = haystack.indexOf(needle); needle.length() > 0 && at >= 0; at = haystack.indexOf(needle, at + needle.length())) {
			RectF rect = null;
			for (int i = at; i < at + needle.length(); i++) {
				TextPosition glyph = glyphs.get(i);
				if (glyph != null) {
					RectF box = new RectF(glyph.getXDirAdj(), glyph.getYDirAdj() - glyph.getHeightDir(),
						glyph.getXDirAdj() + glyph.getWidthDirAdj(), glyph.getYDirAdj());
					if (rect == null) {
						rect = box;
					} else {
						rect.union(box);
					}
				}
			}
			found.add(rect);
		}
		return found.toArray(new RectF[0]);
	}

	/**
	 * Renders the page scaled to sizeX by sizeY, on white, and copies the patch at (patchX,
	 * patchY) into the bitmap's top left.
	 */
	public synchronized void drawPage(Bitmap bm, int page, int sizeX, int sizeY, int patchX, int patchY,
		int patchW, int patchH, Cookie cookie)
	{
		PointF size = getPageSize(page);
		BufferedImage image = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		try {
			// The renderer clears the page to the background colour first.
			graphics.setBackground(Color.WHITE);
			new PDFRenderer(document).renderPageToGraphics(page, graphics, sizeX / size.x, sizeY / size.y);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			graphics.dispose();
		}
		int[] pixels = image.getRGB(patchX, patchY, patchW, patchH, null, 0, patchW);
		bm.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
	}
}
