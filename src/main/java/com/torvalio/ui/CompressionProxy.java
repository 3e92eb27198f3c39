/*
 * Extracts a zip archive into a directory for script. unzip resolves both paths through
 * Common.getFileName, clamps the requested buffer size and walks the entries, creating directories
 * and writing files under the destination. resolveEntry rejects an entry whose canonical path
 * falls outside the destination, and a rejected or failed entry makes unzip return false while the
 * remaining entries are still processed. The defaultBufferSize property uses the same clamp, and
 * each unzip call overwrites it with its own bufferSize.
 */
package com.torvalio.ui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.io.TiBaseFile;
import org.appcelerator.titanium.io.TiFileFactory;

@Kroll.proxy(creatableInModule = AbannanuiModule.class)
public class CompressionProxy extends KrollProxy {
    
    private static final String TAG = "CompressionProxy";
    private static final int DEFAULT_BUFFER_SIZE = 4096;
    /**
     * Clamped by checkBufferSize after every set, so it stays between 4096 and 10485760 bytes.
     */
    private int defaultBufferSize = DEFAULT_BUFFER_SIZE;

    @Override
    public String getApiName() {
        return "Torvalio.UI.Compression";
    }
    
    /*
     * @param destination : destination directory
     * @param source : source file (.zip)
     * @param bufferSize : extract buffer
     */
    @Kroll.method
    public Boolean unzip(String destination, String source, int bufferSize) throws IOException {
        Boolean success = true;
        String zipPath = Common.getFileName(source);
        String path = Common.getFileName(destination);
        File fileZip = new File(zipPath);
        // A missing archive returns false without throwing; a missing destination is created on
        // demand by mkdirs below.
        if (!fileZip.exists()) {
            Log.d(TAG, "File not exist : " + zipPath + "!");
            success = false;
        } else {
            // The call's bufferSize replaces the property value before clamping, so 1000 becomes
            // 4096 and 20000000 becomes 10485760.
            defaultBufferSize = bufferSize;
            checkBufferSize();
            TiBaseFile file = TiFileFactory.createTitaniumFile(zipPath,false);
            InputStream fin = file.getInputStream();
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze;
            byte[] buf = new byte[defaultBufferSize];
            FileOutputStream fos;
            int read;
            int entryCount = 0;
            // An IOException from getNextEntry or closeEntry is not caught and propagates out of
            // unzip to script.
            while ((ze = in.getNextEntry()) != null) {
                String name = ze.getName();
                // Entries with an empty name are skipped entirely, closeEntry included.
                if (name.length() != 0) {
                    if (ze.isDirectory()) {
                        // A directory entry that escapes the destination is skipped and makes the
                        // result false.
                        File localDir = resolveEntry(path, name);
                        if (localDir == null) {
                            Log.e(TAG, "Skipping archive entry outside of the destination: " + name);
                            success = false;
                        } else {
                            localDir.mkdirs();
                        }
                    } else {
                        fos = null;
                        try {
                            File localFile = resolveEntry(path, name);
                            if (localFile == null) {
                                throw new IOException("Archive entry outside of the destination: " + name);
                            }
                            // Parents are made first because an archive may list a file before its
                            // folder or omit folder entries.
                            localFile.getParentFile().mkdirs();
                            fos = new FileOutputStream(localFile);
                            // read returns -1 at the end of the current entry, so this loop copies
                            // exactly one entry.
                            while ((read = in.read(buf)) != -1) {
                                fos.write(buf, 0, read);
                            }
                            entryCount++;
                        } catch (Exception e) {
                            // The failure is logged and the loop moves to the next entry; a partly
                            // written file stays on disk.
                            Log.e(TAG, "Hit exception while unzipping the archive!", e);
                            success = false;
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                    in.closeEntry();
                }
            }
            in.close();
            fin.close();
        }
        return success;
    }
    
    /**
     * Compares canonical paths so that ".." segments and symlinks are resolved first: with
     * destination /d, "a/b.txt" gives /d/a/b.txt and is kept, while "../x" gives /x and returns
     * null. The separator suffix stops /dx from counting as inside /d.
     */
    private static File resolveEntry(String path, String name) throws IOException {
        String basePath = new File(path, "").getCanonicalPath();
        File target = new File(path, name);
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            return null;
        }
        return target;
    }

    private void checkBufferSize() {
        if (defaultBufferSize < DEFAULT_BUFFER_SIZE)
            defaultBufferSize = DEFAULT_BUFFER_SIZE;
        // Upper cap of 10 MiB for the read buffer.
        if (defaultBufferSize > 10485760) // 10MB
            defaultBufferSize = 10485760;
    }
    
    @Kroll.getProperty
    public int getDefaultBufferSize() {
        Log.d(TAG, "get defaultBufferSize property");
        return defaultBufferSize;
    }

    @Kroll.setProperty
    public void setDefaultBufferSize(int defaultBufferSize) {
        Log.d(TAG, "set defaultBufferSize property: " + defaultBufferSize);
        // Uses the same clamp as unzip, so setting 100 reads back as 4096.
        this.defaultBufferSize = defaultBufferSize;
        checkBufferSize();
    }

}
