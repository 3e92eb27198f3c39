package com.torvalio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressionProxyTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Arguments alternate between entry name and content, and a null content writes an empty
	 * entry, used here for a folder entry ending in a slash.
	 */
	private File zip(String... namesAndContents) throws Exception
	{
		File zip = folder.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				if (namesAndContents[i + 1] != null) {
					out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return zip;
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void unzipsNestedFolders() throws Exception
	{
		// The folder pages has no entry of its own, so unzip is expected to create missing parent
		// folders before writing p1.txt.
		File source = zip("issue/", null, "issue/pages/p1.txt", "page one", "issue/cover.txt", "cover");
		File destination = folder.newFolder();

		assertTrue(new CompressionProxy().unzip("file://" + destination, "file://" + source, 8192));

		assertEquals("page one", read(new File(destination, "issue/pages/p1.txt")));
		assertEquals("cover", read(new File(destination, "issue/cover.txt")));
	}

	@Test
	public void missingZipFails() throws Exception
	{
		assertFalse(new CompressionProxy().unzip(folder.getRoot().getPath(), "/no/such/file.zip", 4096));
	}

	@Test
	public void entryOutsideTheDestinationIsNotWritten() throws Exception
	{
		// ../outside.txt would resolve into the temporary root beside out. It must not be written,
		// yet the next entry is still extracted and the call returns false.
		File source = zip("../outside.txt", "escaped", "inside.txt", "kept");
		File destination = folder.newFolder("out");

		assertFalse(new CompressionProxy().unzip(destination.getPath(), source.getPath(), 4096));

		assertFalse(new File(folder.getRoot(), "outside.txt").exists());
		assertEquals("kept", read(new File(destination, "inside.txt")));
	}

	@Test
	public void bufferSizeIsKeptInRange() throws Exception
	{
		CompressionProxy compression = new CompressionProxy();
		// 100 is below the lower bound, so the size stays at 4096. A buffer of 20000000 passed to
		// unzip is expected to become the default, capped at 10485760 (10 × 1024 × 1024).
		compression.setDefaultBufferSize(100);
		assertEquals(4096, compression.getDefaultBufferSize());

		compression.unzip(folder.newFolder().getPath(), zip("a.txt", "a").getPath(), 20000000);
		assertEquals(10485760, compression.getDefaultBufferSize());
	}
}
