/*
 * Draws tinted highlight rectangles over its image and fires a "load" event on its proxy after
 * every draw. Each rectangle arrives in source coordinates and is scaled per axis by the ratios
 * before drawing. The rectangles are blended with MULTIPLY, so the image beneath shows through
 * with the tint.
 */
package com.torvalio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.widget.ImageView;

import java.util.HashMap;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;

public class UIImageView extends ImageView {

	private static final String LCAT = "UIImageView";
	private int _highlightColor = Color.MAGENTA;
	private RectF[] _textHighlights;
	/**
	 * These ratios map highlight coordinates to view pixels; the default of 1 leaves them
	 * unchanged.
	 */
	private float _ratioX = 1;
	private float _ratioY = 1;
	private TiViewProxy _proxy;

	public UIImageView(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
		// The load event fires whether or not any highlights are set.
		if (_textHighlights == null) {
			sendLoadMessage();
		} else {
			
			Paint paint = new Paint();
			paint.setColor(_highlightColor);
			// MULTIPLY darkens the pixels beneath by the colour instead of covering them, so the
			// highlighted text stays readable.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			// The stroke width is 1 over the larger ratio, so a ratio of 2 gives 0.5.
			paint.setStrokeWidth(1f / Math.max(_ratioX, _ratioY));
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			RectF r;
			int len =_textHighlights.length;

			for (int i = 0; i < len; i++) {
				r = new RectF();
				// A top of 100 with _ratioY 1.5 is drawn at 150.
				r.top = _textHighlights[i].top * _ratioY;
				r.bottom = _textHighlights[i].bottom * _ratioY;
				r.left = _textHighlights[i].left * _ratioX;
				r.right = _textHighlights[i].right * _ratioX;
				c.drawRect(r, paint);
			}
			sendLoadMessage();
		}
	}

	public void setRatio(float ratioX, float ratioY) {
		_ratioX = ratioX;
		_ratioY = ratioY;
	}

	public void setHighlightColor(String color) {
		_highlightColor = TiConvert.toColor(color);
	}

	public void setTextHighlights(RectF[] textHighlights) {
		// The array is stored as given and takes effect on the next draw; nothing here triggers a
		// redraw.
		_textHighlights = textHighlights;
	}

	public void setProxy(TiViewProxy proxy) {
		_proxy = proxy;
	}

	private void sendLoadMessage() {
		// setProxy must be called before the view first draws, since _proxy is used here without a
		// null check.
		if (_proxy.hasListeners("load")) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("type", "load");
			_proxy.fireEvent("load", hm);
		}
	}
}
