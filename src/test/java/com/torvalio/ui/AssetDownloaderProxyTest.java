/*
 * Tests AssetDownloaderProxy against a local HttpServer on a free loopback port. One path serves a
 * 10000-byte body, another serves the same body gzip-compressed, and any other path gets the
 * server's 404. Every download writes into asset.bin under the app's files directory and records
 * the ondatastream, onerror, onload and disposehandle events in lists.
 */
package com.torvalio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetDownloaderProxyTest
{
	/**
	 * startServer fills each byte with i * 31 truncated to a byte, so the content varies and a
	 * chunk written in the wrong place would show.
	 */
	private final byte[] body = new byte[10000];
	private final List<HashMap> progress = new ArrayList<HashMap>();
	private final List<HashMap> errors = new ArrayList<HashMap>();
	private final List<HashMap> loads = new ArrayList<HashMap>();
	private final List<HashMap> disposed = new ArrayList<HashMap>();
	private HttpServer server;
	/**
	 * Holds the last exchange on /asset so its request headers can be checked after the download.
	 */
	private HttpExchange request;
	private File file;

	@Before
	public void startServer() throws Exception
	{
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 31);
		}
		file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "asset.bin");
		// Port 0 lets the system choose a free port, which is read back later through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/asset", exchange -> {
			request = exchange;
			// The declared length of 10000 is the total that the last progress event is expected
			// to reach, with progress 1.0.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/packed", exchange -> {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (OutputStream out = new GZIPOutputStream(packed)) {
				out.write(body);
			}
			// Marks the body as gzip, and the saved file is expected to hold the unpacked bytes,
			// not the packed ones.
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(200, packed.size());
			exchange.getResponseBody().write(packed.toByteArray());
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** Sends the request and runs the main looper until the download thread has ended. */
	private AssetDownloaderProxy download(String path) throws Exception
	{
		AssetDownloaderProxy downloader = new AssetDownloaderProxy();
		downloader.handleCreationDict(Script.dict("ondatastream", Script.recorder(progress),
			"onerror", Script.recorder(errors), "onload", Script.recorder(loads)));
		// The header is set after open and before send. Once the request is sent, setting another
		// one throws IllegalStateException, as the first test checks.
		downloader.open("GET", "http://127.0.0.1:" + server.getAddress().getPort() + path);
		downloader.setRequestHeader("X-Issue", "42");
		downloader.setFile("file://" + file.getAbsolutePath());
		downloader.addEventListener("disposehandle", Script.recorder(disposed));
		downloader.send();
		// disposehandle is taken as the sign that the download thread has ended. The main looper
		// runs until then so callbacks posted to it are delivered, and one more idle flushes any
		// that are still queued.
		Script.runMainUntil(() -> !disposed.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		return downloader;
	}

	@Test
	public void downloadsIntoTheFileWithProgress() throws Exception
	{
		AssetDownloaderProxy downloader = download("/asset");

		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertTrue(errors.isEmpty());
		assertEquals(1, loads.size());
		assertThrows(IllegalStateException.class, () -> downloader.setRequestHeader("X-Issue", "43"));
		// totalSize must grow with every progress event and end at the body length, for example
		// 10000.
		long last = 0;
		for (HashMap event : progress) {
			assertTrue((Long) event.get("totalSize") > last);
			last = (Long) event.get("totalSize");
		}
		assertEquals((long) body.length, last);
		assertEquals(1.0, (Double) progress.get(progress.size() - 1).get("progress"), 0);
		// The server is expected to receive an X-Titanium-Id header with this value, alongside the
		// caller's X-Issue.
		assertEquals("YOUR_APP_GUID", request.getRequestHeaders().getFirst("X-Titanium-Id"));
		assertEquals("42", request.getRequestHeaders().getFirst("X-Issue"));
	}

	@Test
	public void missingAssetGivesErrorWithStatus() throws Exception
	{
		download("/missing");

		// /missing has no context on the server, so HttpServer answers 404, which the error event
		// carries as its code.
		assertEquals(404, errors.get(0).get("code"));
		assertTrue(loads.isEmpty());
	}

	@Test
	public void gzipResponseIsSavedUnpacked() throws Exception
	{
		download("/packed");

		assertTrue(errors.isEmpty());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}
}
