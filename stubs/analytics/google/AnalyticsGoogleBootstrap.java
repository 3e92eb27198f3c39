// Stand-in for the "analytics.google" Titanium module (an analytics service): it does nothing.
package analytics.google;

import org.appcelerator.kroll.KrollExternalModule;

public class AnalyticsGoogleBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
	}
}
