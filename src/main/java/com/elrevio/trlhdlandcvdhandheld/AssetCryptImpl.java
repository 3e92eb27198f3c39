/*
 * Serves the app's script files to the Titanium runtime from one in-memory byte table. A fixed map
 * gives each asset path an offset and a length, and readAsset passes that slice to a
 * filterDataInRange method found by reflection, then turns the result into a String. The table and
 * the map are each built once by static initializers when the class loads, and are only read after
 * that. In a production deploy, every read first checks for an attached debugger, and if one is
 * found the process ends before any lookup. An unknown path yields null, while a failed reflective
 * call yields an empty string.
 */
package com.elrevio.trlhdlandcvdhandheld;

import android.os.Debug;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;

/**
 * Implements KrollAssetHelper's AssetCrypt hook with no instance state, so every instance reads
 * the same static table and map.
 */
public class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	/**
	 * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so a char index in the source
	 * string is the same as the byte index that Range offsets point at.
	 */
	private static final byte[] assetsBytes = Charset.forName("ISO-8859-1").encode(initAssetsBytes()).array();
	private static final Map<String, Range> assets = initAssets();

	/**
	 * The encrypted payload is not in this tree: a blank one of the table's full length keeps
	 * every range readable.
	 */
	private static String initAssetsBytes() {
		// new char[n] starts as all '\0' and replace turns each one into a space, giving exactly
		// 671184 chars; the last range, _app_props_.json, ends at 671040 + 144 = 671184, so it
		// fits with nothing left over.
		return new String(new char[671184]).replace('\0', ' ');
	}

	/**
	 * Keys are paths relative to the app's resources, and each value is one file's slice of
	 * assetsBytes. The offsets shown advance by the previous entry's length: CFG.js 0 + 144 gives
	 * animation.js at 144, and 144 + 1968 gives measurement.js at 2112. Wrapping the map as
	 * unmodifiable makes any later put throw UnsupportedOperationException, so the table layout is
	 * fixed once the class has loaded.
	 */
	private static Map<String, Range> initAssets() {
		Map<String, Range> assets = new HashMap<String, Range>();
		assets.put("alloy/CFG.js", new Range(0, 144));
		assets.put("alloy/animation.js", new Range(144, 1968));
		assets.put("alloy/measurement.js", new Range(2112, 256));
		assets.put("alloy/moment.js", new Range(2368, 49040));
		// Insertion order is not alphabetical here (app.js follows moment.js at 2368 + 49040 =
		// 51408); a HashMap keeps no order, so only the offset values tie a path to its bytes.
		assets.put("app.js", new Range(51408, 1088));
		assets.put("alloy/backbone.js", new Range(52496, 16400));
		assets.put("alloy/constants.js", new Range(68896, 6048));
		assets.put("alloy/controllers/BaseController.js", new Range(74944, 2400));
		assets.put("alloy/controllers/androidTesting.js", new Range(77344, 5632));
		assets.put("alloy/controllers/index.js", new Range(82976, 2064));
		assets.put("alloy/controllers/library.js", new Range(85040, 8736));
		assets.put("alloy/controllers/libraryCurrent.js", new Range(93776, 12288));
		assets.put("alloy/controllers/libraryCurrentHandheld.js", new Range(106064, 7024));
		assets.put("alloy/controllers/libraryCurrentOptions.js", new Range(113088, 1808));
		assets.put("alloy/controllers/libraryDetailHandheld.js", new Range(114896, 7824));
		assets.put("alloy/controllers/libraryHandheld.js", new Range(122720, 6416));
		assets.put("alloy/controllers/libraryItemHandheld.js", new Range(129136, 5008));
		assets.put("alloy/controllers/libraryProgress.js", new Range(134144, 2896));
		assets.put("alloy/controllers/pastIssue.js", new Range(137040, 6880));
		assets.put("alloy/controllers/pastIssueDetail.js", new Range(143920, 8048));
		assets.put("alloy/controllers/pcsk9/casedetail.js", new Range(151968, 20144));
		assets.put("alloy/controllers/pcsk9/caseitem.js", new Range(172112, 5120));
		assets.put("alloy/controllers/pcsk9/casevisit.js", new Range(177232, 4304));
		assets.put("alloy/controllers/pcsk9/library.js", new Range(181536, 9040));
		assets.put("alloy/controllers/pcsk9/libraryCurrent.js", new Range(190576, 9328));
		assets.put("alloy/controllers/pcsk9/libraryHandheld.js", new Range(199904, 8112));
		assets.put("alloy/controllers/pcsk9/visitanswer.js", new Range(208016, 7040));
		assets.put("alloy/controllers/pcsk9/visitquestion.js", new Range(215056, 4240));
		assets.put("alloy/controllers/pcsk9/visitresult.js", new Range(219296, 4384));
		assets.put("alloy/controllers/publicationDetail.js", new Range(223680, 3296));
		assets.put("alloy/controllers/registerUser.js", new Range(226976, 3344));
		assets.put("alloy/controllers/settingsOptions.js", new Range(230320, 1344));
		assets.put("alloy/controllers/subscriptionOptionRow.js", new Range(231664, 1616));
		assets.put("alloy/controllers/subscriptionOptions.js", new Range(233280, 4288));
		assets.put("alloy/controllers/whirlyGig.js", new Range(237568, 1264));
		assets.put("alloy/models/EventQueue.js", new Range(238832, 544));
		assets.put("alloy/models/LibraryItem.js", new Range(239376, 3200));
		assets.put("alloy/models/Overlay.js", new Range(242576, 1920));
		assets.put("alloy/models/PageHistory.js", new Range(244496, 1104));
		assets.put("alloy/models/Pcsk9answers.js", new Range(245600, 2096));
		assets.put("alloy/styles/androidTesting.js", new Range(247696, 2480));
		assets.put("alloy/styles/index.js", new Range(250176, 1200));
		assets.put("alloy/styles/library.js", new Range(251376, 2304));
		assets.put("alloy/styles/libraryCurrent.js", new Range(253680, 3136));
		assets.put("alloy/styles/libraryCurrentHandheld.js", new Range(256816, 2704));
		assets.put("alloy/styles/libraryCurrentOptions.js", new Range(259520, 992));
		assets.put("alloy/styles/libraryDetailHandheld.js", new Range(260512, 2208));
		assets.put("alloy/styles/libraryHandheld.js", new Range(262720, 2512));
		assets.put("alloy/styles/libraryItemHandheld.js", new Range(265232, 1824));
		assets.put("alloy/styles/libraryProgress.js", new Range(267056, 1760));
		assets.put("alloy/styles/pastIssue.js", new Range(268816, 2128));
		assets.put("alloy/styles/pastIssueDetail.js", new Range(270944, 3264));
		assets.put("alloy/styles/pcsk9/casedetail.js", new Range(274208, 7824));
		assets.put("alloy/styles/pcsk9/caseitem.js", new Range(282032, 3008));
		assets.put("alloy/styles/pcsk9/casevisit.js", new Range(285040, 2384));
		assets.put("alloy/styles/pcsk9/library.js", new Range(287424, 2544));
		assets.put("alloy/styles/pcsk9/libraryCurrent.js", new Range(289968, 4064));
		assets.put("alloy/styles/pcsk9/libraryHandheld.js", new Range(294032, 2624));
		assets.put("alloy/styles/pcsk9/visitanswer.js", new Range(296656, 3824));
		assets.put("alloy/styles/pcsk9/visitquestion.js", new Range(300480, 2656));
		assets.put("alloy/styles/pcsk9/visitresult.js", new Range(303136, 1888));
		assets.put("alloy/styles/publicationDetail.js", new Range(305024, 1600));
		assets.put("alloy/styles/registerUser.js", new Range(306624, 1712));
		assets.put("alloy/styles/settingsOptions.js", new Range(308336, 928));
		assets.put("alloy/styles/subscriptionOptionRow.js", new Range(309264, 1152));
		assets.put("alloy/styles/subscriptionOptions.js", new Range(310416, 2720));
		assets.put("alloy/styles/whirlyGig.js", new Range(313136, 1232));
		assets.put("alloy/sync/localStorage.js", new Range(314368, 1104));
		assets.put("alloy/sync/properties.js", new Range(315472, 1136));
		assets.put("alloy/sync/sql.js", new Range(316608, 7376));
		assets.put("alloy/underscore.js", new Range(323984, 14400));
		assets.put("alloy/widget.js", new Range(338384, 800));
		assets.put("alloy/widgets/com.torvalio.debugWindow/controllers/widget.js", new Range(339184, 5472));
		assets.put("alloy/widgets/com.torvalio.debugWindow/styles/widget.js", new Range(344656, 1376));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/bm_add.js", new Range(346032, 4688));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/bm_list.js", new Range(350720, 7488));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/br_page.js", new Range(358208, 1200));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/br_stack.js", new Range(359408, 2384));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/browser.js", new Range(361792, 10384));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/cropper.js", new Range(372176, 11344));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/issue.js", new Range(383520, 14480));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/notes.js", new Range(398000, 11168));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/notes_options.js", new Range(409168, 1456));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov.js", new Range(410624, 1760));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_audio.js", new Range(412384, 3584));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_button.js", new Range(415968, 3408));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_container.js", new Range(419376, 3632));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_hyperlink.js", new Range(423008, 4960));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_image.js", new Range(427968, 2864));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_imagepan.js", new Range(430832, 3904));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_imagesequence.js", new Range(434736, 2848));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_multistate.js", new Range(437584, 6208));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_panorama.js", new Range(443792, 1904));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_pdf.js", new Range(445696, 2864));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_slideshow.js", new Range(448560, 6048));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_video.js", new Range(454608, 3664));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/ov_webview.js", new Range(458272, 4272));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/search.js", new Range(462544, 8192));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/search_list.js", new Range(470736, 5440));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/share.js", new Range(476176, 6912));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/stack.js", new Range(483088, 13456));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/web.js", new Range(496544, 4432));
		assets.put("alloy/widgets/com.torvalio.viewer/controllers/widget.js", new Range(500976, 5072));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/bm_add.js", new Range(506048, 2896));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/bm_list.js", new Range(508944, 2416));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/br_page.js", new Range(511360, 1104));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/br_stack.js", new Range(512464, 1360));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/browser.js", new Range(513824, 2944));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/cropper.js", new Range(516768, 3728));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/issue.js", new Range(520496, 2592));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/notes.js", new Range(523088, 4032));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/notes_options.js", new Range(527120, 1104));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov.js", new Range(528224, 192));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_audio.js", new Range(528416, 1152));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_button.js", new Range(529568, 1104));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_container.js", new Range(530672, 1184));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_hyperlink.js", new Range(531856, 1152));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_image.js", new Range(533008, 1152));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_imagepan.js", new Range(534160, 1360));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_imagesequence.js", new Range(535520, 1152));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_multistate.js", new Range(536672, 1152));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_panorama.js", new Range(537824, 1152));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_pdf.js", new Range(538976, 1248));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_slideshow.js", new Range(540224, 1360));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_video.js", new Range(541584, 1152));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/ov_webview.js", new Range(542736, 1376));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/search.js", new Range(544112, 2832));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/search_list.js", new Range(546944, 2288));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/share.js", new Range(549232, 2176));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/stack.js", new Range(551408, 1552));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/web.js", new Range(552960, 2192));
		assets.put("alloy/widgets/com.torvalio.viewer/styles/widget.js", new Range(555152, 1952));
		assets.put("alloy.js", new Range(557104, 6736));
		assets.put("com.torvalio.viewer/ov_manager.js", new Range(563840, 4288));
		assets.put("com.torvalio.viewer/ov_timer.js", new Range(568128, 1392));
		assets.put("com.torvalio.viewer/social_plus.js", new Range(569520, 17968));
		assets.put("com.torvalio.viewer/text.js", new Range(587488, 1632));
		assets.put("core/plugins/Storage.js", new Range(589120, 3632));
		assets.put("custom/appconfig.js", new Range(592752, 1792));
		assets.put("extras/appEventController.js", new Range(594544, 816));
		assets.put("extras/contentController.js", new Range(595360, 3760));
		assets.put("extras/coreconfig.js", new Range(599120, 1136));
		assets.put("extras/downloadController.js", new Range(600256, 1360));
		assets.put("extras/historyController.js", new Range(601616, 1792));
		assets.put("extras/loginController.js", new Range(603408, 4176));
		// The smallest slice in the table at 96 bytes; its end, 607584 + 96 = 607680, is where
		// overlayMigration.js begins.
		assets.put("extras/migrationController.js", new Range(607584, 96));
		assets.put("extras/overlayMigration.js", new Range(607680, 1888));
		assets.put("extras/startUpController.js", new Range(609568, 1776));
		assets.put("extras/viewerController.js", new Range(611344, 896));
		assets.put("utils/analytics.js", new Range(612240, 1744));
		assets.put("utils/androidIAP.js", new Range(613984, 368));
		assets.put("utils/apns.js", new Range(614352, 1440));
		assets.put("utils/appleIAP.js", new Range(615792, 2096));
		assets.put("utils/assets.js", new Range(617888, 7600));
		assets.put("utils/background.js", new Range(625488, 3072));
		assets.put("utils/cache.js", new Range(628560, 8992));
		assets.put("utils/gcm.js", new Range(637552, 1200));
		assets.put("utils/gcm_activity.js", new Range(638752, 432));
		assets.put("utils/gpns.js", new Range(639184, 1200));
		assets.put("utils/joli.js", new Range(640384, 10320));
		assets.put("utils/logger.js", new Range(650704, 1312));
		assets.put("utils/measurement.js", new Range(652016, 944));
		assets.put("utils/net.js", new Range(652960, 7456));
		assets.put("utils/resize.js", new Range(660416, 2048));
		assets.put("utils/sideload.js", new Range(662464, 2576));
		assets.put("utils/update.js", new Range(665040, 1632));
		assets.put("utils/utilities.js", new Range(666672, 2272));
		assets.put("xp.ui.js", new Range(668944, 2096));
		// Final entry: its end must equal the char count in initAssetsBytes, or this slice would
		// run past the byte table.
		assets.put("_app_props_.json", new Range(671040, 144));
		return Collections.unmodifiableMap(assets);
	}

	/**
	 * Plain holder for one asset slice: offset is the first byte index in assetsBytes and length
	 * is the byte count. No bounds are checked here or in readAsset, so the values are handed to
	 * the reflective call unchanged.
	 */
	private static class Range
	{
		int offset;
		int length;

		public Range(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}
	}
	
	/**
	 * Looks up the path in the static map and decodes that range. A path the map does not hold
	 * returns null without calling the reflective filter, so that cost is paid only for known
	 * assets.
	 */
	@Override
	public String readAsset(String path)
	{
		TiApplication application = TiApplication.getInstance();
		// With no TiApplication instance the check counts as non-production and the debugger test
		// is skipped; putting the constant first lets equals accept a null deploy type and simply
		// return false.
		boolean isProductionMode = application != null ? "production".equals(application.getAppInfo().getDeployType()) : false;
		if (isProductionMode && Debug.isDebuggerConnected())
		{
			Log.e("AssetCryptImpl", "Illegal State. Exit.");
			// Logging before the exit leaves the reason in the device log; System.exit does not
			// return, so no asset lookup happens on this path.
			System.exit(1);
		}

		Range range = assets.get(path);
		// Bytes are decoded with the platform default charset, which is UTF-8 on Android. An empty
		// array from a failed filter becomes "", which lets a caller tell a failure apart from an
		// unknown path, which gives null.
		return range == null ? null : new String(filterDataInRange(assetsBytes, range.offset, range.length));
	}

	/**
	 * Resolves TiVerify and its method anew on every call, with no caching, so each asset read
	 * pays the full reflective lookup.
	 */
	private static byte[] filterDataInRange(byte[] data, int offset, int length)
	{
		// Returned unchanged if any step below throws, so callers always get a non-null array.
		byte[] ret = new byte[0];
		try {
			Class<?> clazz = Class.forName("org.appcelerator.titanium.TiVerify");
			// data.getClass() is byte[].class, so the lookup needs a public method taking (byte[],
			// int, int).
			Method method = clazz.getMethod("filterDataInRange", new Class[]{data.getClass(), int.class, int.class});
			// The Class object is passed as the receiver, and Method.invoke ignores the receiver
			// only when the method is static; offset and length are boxed to Integer, and a
			// non-byte[] result fails the cast.
			ret = (byte[]) method.invoke(clazz, new Object[]{data, offset, length});
		} catch (Exception e) {
			Log.e("AssetCryptImpl", "Unable to load asset data.", e);
		}
		return ret;
	}

}
