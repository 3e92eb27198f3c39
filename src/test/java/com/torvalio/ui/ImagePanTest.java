/*
 * Tests ImagePanProxy and its ZoomImageView under Robolectric's native graphics, so bitmaps are
 * really decoded and scaled. Each test builds the launcher activity, writes PNGs of chosen sizes
 * to a temporary folder, and shows the proxy's view as the activity's content, with the image view
 * as the container's first child. Offsets are read from the image matrix, where a content offset
 * appears negated. Gestures are fed to the container as MotionEvents.
 */
package com.torvalio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.elrevio.trlhdlandcvdhandheld.TrlHdlAndCvdActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.titanium.io.TiFileFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ti.modules.titanium.filesystem.FileProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePanTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so each test gets its own freshly resumed
	 * activity.
	 */
	private final Activity activity = Robolectric.buildActivity(TrlHdlAndCvdActivity.class).setup().get();
	private final List<HashMap> events = new ArrayList<HashMap>();
	private ImagePanProxy proxy;

	private String png(int width, int height) throws Exception
	{
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return "file://" + file.getAbsolutePath();
	}

	/** Creates the proxy and its view, shown as the activity's content. */
	private ViewGroup show(Object... creationDict)
	{
		proxy = new ImagePanProxy();
		proxy.handleCreationDict(Script.dict(creationDict));
		return showView();
	}

	private ViewGroup showView()
	{
		// getOrCreateView creates the view on its first call. Idling the main looper lets layout
		// and any posted work run before the test reads the view.
		ViewGroup container = (ViewGroup) proxy.getOrCreateView().getNativeView();
		activity.setContentView(container);
		shadowOf(Looper.getMainLooper()).idle();
		return container;
	}

	private static Bitmap bitmap(ViewGroup container)
	{
		return ((BitmapDrawable) ((ZoomImageView) container.getChildAt(0)).getDrawable()).getBitmap();
	}

	/**
	 * Returns MTRANS_X and MTRANS_Y of the image matrix, so a content offset of (120, 80) reads
	 * back as (-120, -80).
	 */
	private static float[] translation(ViewGroup container)
	{
		float[] values = new float[9];
		((ZoomImageView) container.getChildAt(0)).getImageMatrix().getValues(values);
		return new float[] { values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y] };
	}

	@Test
	public void showsTheImageScaledToAtMost3800() throws Exception
	{
		// 7600×1000 is expected to be halved to 3800×500, keeping its ratio, because the width is
		// over 3800.
		ViewGroup container = show("image", png(7600, 1000));
		assertEquals(3800, bitmap(container).getWidth());
		assertEquals(500, bitmap(container).getHeight());

		// A new image set through the proxy arrives asynchronously, so the main looper runs until
		// the width changes. 300×200 is under the limit and kept as it is.
		proxy.setPropertyAndFire("image", png(300, 200));
		Script.runMainUntil(() -> bitmap(container).getWidth() == 300);
		assertEquals(200, bitmap(container).getHeight());

		// A plain path and a file object are shown as well.
		String path = png(200, 100).substring("file://".length());
		assertEquals(200, bitmap(show("image", path)).getWidth());
		// A Titanium file object for the same path is expected to show the same image.
		assertEquals(200, bitmap(show("image", new FileProxy(TiFileFactory.createTitaniumFile(path, false)))).getWidth());
	}

	private void touch(ViewGroup container, int action, float x, float y, long downTime)
	{
		// A single pointer. Events of one gesture share downTime, so a move and an up belong to
		// the same down.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		container.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void contentOffsetAndDragMoveTheImage() throws Exception
	{
		proxy = new ImagePanProxy();
		// At zoom 2 the 1000×800 image spans 2000×1600, which leaves room to pan.
		proxy.handleCreationDict(Script.dict("image", png(1000, 800), "minZoomScale", 1, "maxZoomScale", 4, "zoomScale", 2));
		// An offset set before the view exists is applied when it is made.
		proxy.setContentOffset(Script.dict("x", 120, "y", 80));
		ViewGroup container = showView();
		List<View> clicks = new ArrayList<View>();
		container.getChildAt(0).setOnClickListener(clicks::add);
		assertEquals(-120f, translation(container)[0], 0.01f);
		assertEquals(-80f, translation(container)[1], 0.01f);

		// An x of -50 would show empty space left of the image, so x is held at 0.
		proxy.setContentOffset(Script.dict("x", -50, "y", 30));
		assertEquals(0f, translation(container)[0], 0.01f);

		// A call from a thread other than main is expected to take effect once the main looper has
		// run, and the looper runs until that thread ends.
		Thread caller = new Thread(() -> proxy.setContentOffset(Script.dict("x", 200, "y", 150)));
		caller.start();
		Script.runMainUntil(() -> !caller.isAlive());
		assertEquals(-200f, translation(container)[0], 0.01f);
		assertEquals(-150f, translation(container)[1], 0.01f);

		long down = SystemClock.uptimeMillis();
		// Dragging from (100, 100) to (70, 90) shifts the offset by (30, 10), from (200, 150) to
		// (230, 160). A drag like this must not count as a click.
		touch(container, MotionEvent.ACTION_DOWN, 100, 100, down);
		SystemClock.sleep(20);
		touch(container, MotionEvent.ACTION_MOVE, 70, 90, down);
		touch(container, MotionEvent.ACTION_UP, 70, 90, down);
		assertEquals(-230f, translation(container)[0], 0.01f);
		assertEquals(-160f, translation(container)[1], 0.01f);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(clicks.isEmpty());

		// At the fitted scale the image is centred, after being kept within its edges.
		ZoomImageView view = (ZoomImageView) container.getChildAt(0);
		// Swaps in a 100×100 bitmap, measures the view at exactly 100×100 and resets the scale.
		view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		view.setContentOffset(0, 0);
		view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		view.resetScale();
		assertEquals(0f, translation(container)[0], 0.01f);
		assertEquals(0f, translation(container)[1], 0.01f);
	}

	@Test
	public void panningStopsAtTheImageEdges() throws Exception
	{
		ViewGroup container = show("image", png(800, 600), "minZoomScale", 1, "maxZoomScale", 4, "zoomScale", 2);
		// At zoom 2 the 800×600 image spans 1600×1200, so the furthest translation is the view
		// width minus 1600 and the view height minus 1200.
		float left = container.getChildAt(0).getWidth() - 1600, top = container.getChildAt(0).getHeight() - 1200;

		long down = SystemClock.uptimeMillis();
		touch(container, MotionEvent.ACTION_DOWN, 300, 100, down);
		SystemClock.sleep(20);
		// A drag of -1600 in x would pass the right edge of the image, so the translation stops at
		// left.
		touch(container, MotionEvent.ACTION_MOVE, -1300, 100, down);
		touch(container, MotionEvent.ACTION_UP, -1300, 100, down);
		assertEquals(left, translation(container)[0], 0.01f);

		// Each offset is checked again after the layout pass that setContentOffset requests.
		proxy.setContentOffset(Script.dict("x", 99999, "y", 99999));
		// 99999 in both axes is clamped to the far edges once layout has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(left, translation(container)[0], 0.01f);
		assertEquals(top, translation(container)[1], 0.01f);

		// Negative offsets are clamped to 0 in both axes.
		proxy.setContentOffset(Script.dict("x", -60, "y", -60));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0f, translation(container)[0], 0.01f);
		assertEquals(0f, translation(container)[1], 0.01f);
	}

	/**
	 * Down and up at one point 50 ms apart on the shared clock, then 50 ms more before the next
	 * event.
	 */
	private void tap(ViewGroup container, float x, float y)
	{
		long down = SystemClock.uptimeMillis();
		touch(container, MotionEvent.ACTION_DOWN, x, y, down);
		SystemClock.sleep(50);
		touch(container, MotionEvent.ACTION_UP, x, y, down);
		SystemClock.sleep(50);
	}

	@Test
	public void gesturesFireEventsToListeners() throws Exception
	{
		ViewGroup container = show("image", png(400, 400));
		Duration longPress = Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100);
		Duration doubleTap = Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100);
		List<HashMap> singles = new ArrayList<HashMap>(), doubles = new ArrayList<HashMap>();

		// A long press made before any listener is added must record nothing.
		touch(container, MotionEvent.ACTION_DOWN, 30, 40, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(longPress);
		assertTrue(events.isEmpty());
		touch(container, MotionEvent.ACTION_UP, 30, 40, SystemClock.uptimeMillis());

		proxy.addEventListener("longpress", Script.recorder(events));
		proxy.addEventListener("singletap", Script.recorder(singles));
		proxy.addEventListener("doubletap", Script.recorder(doubles));
		List<View> clicks = new ArrayList<View>();
		container.getChildAt(0).setOnClickListener(clicks::add);

		tap(container, 50, 60);
		// Idling past the double-tap timeout lets the detector settle on a single tap. It is
		// reported with the touch point, and the view's click listener is called as well.
		shadowOf(Looper.getMainLooper()).idleFor(doubleTap);
		assertEquals(Script.dict("x", 50.0, "y", 60.0), singles.get(0));
		assertEquals(container.getChildAt(0), clicks.get(0));

		// Two taps within the timeout are expected to give one double tap and no extra single tap.
		tap(container, 80, 90);
		tap(container, 80, 90);
		shadowOf(Looper.getMainLooper()).idleFor(doubleTap);
		assertEquals(Script.dict("x", 80.0, "y", 90.0), doubles.get(0));
		assertEquals(1, doubles.size());
		assertEquals(1, singles.size());

		// Holding past the long-press timeout, now with a listener set, fires longpress with the
		// down point.
		touch(container, MotionEvent.ACTION_DOWN, 20, 25, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(longPress);
		assertEquals(Script.dict("x", 20.0, "y", 25.0), events.get(0));
	}
}
