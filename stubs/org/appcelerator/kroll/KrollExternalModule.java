// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.kroll;

public interface KrollExternalModule
{
	void bootstrap();
}
