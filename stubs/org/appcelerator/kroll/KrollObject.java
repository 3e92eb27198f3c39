// Stand-in for the Titanium host program: only the members this project calls.
package org.appcelerator.kroll;

/** The JavaScript side of a proxy; there is no JavaScript engine here, so it holds nothing. */
public class KrollObject
{
}
