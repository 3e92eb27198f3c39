/*
 * Supplies fixed app metadata (ID, name, version, publisher, icon, deploy type and flags) to the
 * Titanium framework through ITiAppInfo, with every getter returning a constant.
 */
package com.elrevio.trlhdlandcvdhandheld;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class TrlHdlAndCvdAppInfo
	implements ITiAppInfo
{
	private static final String LCAT = "AppInfo";

	/**
	 * The application argument is ignored, so the returned values never depend on runtime state.
	 */
	public TrlHdlAndCvdAppInfo(TiApplication app)
	{
	}

	public String getDeployType() {
		return "production";
	}

	public String getId() {
		return "com.elrevio.trlhdlandcvdhandheld";
	}

	public String getName() {
		return "TRL HDL and CVD";
	}

	public String getVersion() {
		return "1.0.1";
	}

	public String getPublisher() {
		return "Sample Apps Ltd";
	}

	public String getUrl() {
		return "";
	}

	public String getCopyright() {
		return "Sample Apps Ltd";
	}

	public String getDescription() {
		return "not specified";
	}

	public String getIcon() {
		return "appicon.png";
	}

	/**
	 * Reports analytics as enabled no matter how the app was deployed.
	 */
	public boolean isAnalyticsEnabled() {
		return true;
	}

	public String getGUID() {
		return "YOUR_APP_GUID";
	}

	public boolean isFullscreen() {
		return false;
	}
    public String getBuildType() {
		return "";
	}
}
