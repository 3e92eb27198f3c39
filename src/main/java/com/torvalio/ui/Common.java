package com.torvalio.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage and file helpers for the module and its proxies.
 */
public class Common
{
	/**
	 * The primary external storage first, then each directory in SECONDARY_STORAGE
	 * (colon-separated), when it is set.
	 */
	public static String[] getStorageDirectories()
	{
		List<String> directories = new ArrayList<String>();
		directories.add( Environment.getExternalStorageDirectory().getAbsolutePath() );

		String secondary = System.getenv( "SECONDARY_STORAGE" );
		if( secondary != null ) {
			for( String directory : secondary.split( ":" ) ) {
				if( !directory.isEmpty() ) {
					directories.add( directory );
				}
			}
		}
		return directories.toArray( new String[0] );
	}

	public static String getExternalStorageDirectory( Context context )
	{
		return context.getExternalFilesDir( null ).getAbsolutePath();
	}

	/**
	 * Deletes everything under the app's cache directory and keeps the directory itself.
	 */
	public static void clearRemoteCache( Context context )
	{
		deleteContents( context.getCacheDir() );
	}

	private static void deleteContents( File directory )
	{
		File[] files = directory.listFiles();
		if( files != null ) {
			for( File file : files ) {
				if( file.isDirectory() ) {
					deleteContents( file );
				}
				file.delete();
			}
		}
	}

	/**
	 * Usable bytes of the primary external storage.
	 */
	public static long getFreeStorageSpace()
	{
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/**
	 * A file:// URL gives its path; a plain path stays as it is.
	 */
	public static String getFileName( String url )
	{
		return url.startsWith( "file://" ) ? Uri.parse( url ).getPath() : url;
	}

	public static boolean checkFile( String url )
	{
		return new File( getFileName( url ) ).exists();
	}
}
