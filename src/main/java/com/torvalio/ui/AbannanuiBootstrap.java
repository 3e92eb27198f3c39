/*
 * Starts the external Kroll module by handing control to native bootstrap code.
 */
package com.torvalio.ui;

import org.appcelerator.kroll.KrollExternalModule;

public class AbannanuiBootstrap implements KrollExternalModule
{	
	@Override
	public void bootstrap()
	{
		nativeBootstrap();		
	}

	private native void nativeBootstrap();
}
