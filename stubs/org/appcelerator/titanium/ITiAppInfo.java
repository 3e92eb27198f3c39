// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.titanium;

public interface ITiAppInfo
{
	String getDeployType();
	String getId();
	String getName();
	String getVersion();
	String getGUID();
}
