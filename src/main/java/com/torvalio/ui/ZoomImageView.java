/*
 * Pans and pinch-zooms a bitmap by editing an image matrix, keeps the translation inside the
 * image's bounds, and reports short taps as clicks. A touch listener tracks a drag or zoom mode.
 * Pinch goes through a ScaleGestureDetector when one exists, and otherwise through finger spacing
 * in ACTION_MOVE. onMeasure rebuilds the matrix from _zoomScale and the start offset, and
 * checkAndSetTranslate re-clamps the translation after every change. Taps reach performClick and
 * the stored listener through TimeHandler's message queue.
 */
package com.torvalio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class ZoomImageView extends ImageView {
	private static final String TAG = "TiAPI";

	/**
	 * This is the live transform; every path edits it and then pushes it with setImageMatrix.
	 */
	Matrix matrix = new Matrix();

	Matrix savedMatrix = new Matrix();

	static final int NONE = 0;

	static final int DRAG = 1;

	static final int ZOOM = 2;

	/**
	 * The mode becomes DRAG on touch down and ZOOM on a second finger or scale begin; it returns
	 * to NONE on up or pointer up.
	 */
	int mode = NONE;

	/**
	 * last holds the previous move position for per-event deltas; _start holds the down position
	 * for the click test.
	 */
	PointF last = new PointF();

	PointF mid = new PointF();

	PointF _start = new PointF();

	/**
	 * onMeasure overwrites this with the cover scale once a bitmap is set.
	 */
	float _minScale = 1f;

	float _maxScale = 1f;

	float[] _m;

	boolean _widthLarger = false;

	float _redundantXSpace, _redundantYSpace;

	/**
	 * The current scale is tracked beside the matrix, and the zoom paths keep it between _minScale
	 * and _maxScale.
	 */
	float _saveScale = 1f;

	/**
	 * The scale applied on each measure, raised to _minScale when it is lower.
	 */
	float _zoomScale = 0.01f;

	float _right, _bottom, _origWidth, _origHeight, _bmWidth, _bmHeight;

	float _startX = 0f;

	float _startY = 0f;

	/**
	 * The cached matrix translation, valid only right after fill_matrixXY.
	 */
	float _matrixX, _matrixY;

	float _contentHeight, _contentWidth, _maxWidth, _maxHeight, _minWidth, _minHeight, oldDist = 1f;

	PointF lastDelta = new PointF(0, 0);

	static final float FRICTION = 0.9f;

	/**
	 * Set by the last drag move and decayed in onDraw.
	 */
	float velocity = 0;

	static final long DOUBLE_PRESS_INTERVAL = 600L;
	long lastPressTime = 0;
	long lastDragTime = 0;
	/**
	 * onDraw scrolls inertially only while this is true; down, up and move events all clear it.
	 */
	boolean allowInert = false;
	/**
	 * The pixel tolerance for treating a touch as a tap.
	 */
	final static int CLICK = 10;

	private Handler mTimerHandler = null;
	private ScaleGestureDetector mScaleDetector;
	private Context mContext;

	private boolean zoomToOriginalSize = false;

	public ZoomImageView(Context context) {
		super(context);
		super.setClickable(true);
		this.mContext = context;
        init();
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);
		this.mContext = context;
        init();
	}

	public boolean isZoomToOriginalSize() {
		return zoomToOriginalSize;
	}

	public void setZoomToOriginalSize(boolean zoomToOriginalSize) {
		this.zoomToOriginalSize = zoomToOriginalSize;
	}

	protected void init() {
		// Handler that dispatches click events
		mTimerHandler = new TimeHandler(this);

		matrix.setTranslate(1f, 1f);
		_m = new float[9];
		setImageMatrix(matrix);
		// MATRIX scale type makes the view draw with the matrix passed to setImageMatrix instead
		// of its own fitting.
		setScaleType(ScaleType.MATRIX);

		// Support pinch zoom on API level 8 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// When the detector is null, pinch is handled by hand in ACTION_MOVE.
			mScaleDetector = new ScaleGestureDetector(mContext, new ScaleListener());
		}

		setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent rawEvent) {

            	WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);

            	if (mScaleDetector != null) {
            		// The detector sees each raw event first, so its onScale callbacks adjust the
            		// matrix before the switch below.
            		mScaleDetector.onTouchEvent(rawEvent);
            	}

                // This refreshes the cached translation before any case reads it.
                fill_matrixXY();

                PointF curr = new PointF(event.getX(), event.getY());

                // Masking strips the pointer index, so pointer down and pointer up match for any
                // finger.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:

                    allowInert = false;

                    savedMatrix.set(matrix);
                    last.set(event.getX(), event.getY());
                    _start.set(last);
                    mode = DRAG;

                    break;

                case MotionEvent.ACTION_UP:

                    allowInert = false;
                    mode = NONE;
                    // A touch that moved less than CLICK pixels each way is a click.
                    if (Math.abs(curr.x - _start.x) < CLICK && Math.abs(curr.y - _start.y) < CLICK) {
                        // The tap is handled later by TimeHandler, which performs the click.
                        mTimerHandler.sendEmptyMessage(0);
                    }
                    break;


                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one of two fingers ends the gesture and zeroes velocity. The
                    // remaining finger does not drag until the next down.
                    mode = NONE;
                    velocity = 0;
                    savedMatrix.set(matrix);
                    oldDist = spacing(event);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Fingers under 10px apart do not start a zoom, which keeps the manual ratio
                    // away from tiny divisors.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:

                    allowInert = false;
                    if (mode == DRAG) {

                        float deltaX = curr.x - last.x;
                        float deltaY = curr.y - last.y;
                        long dragTime = System.currentTimeMillis();
                        // Velocity is distance over elapsed milliseconds times 0.9, so 20px in
                        // 10ms gives 1.8.
                        velocity = (float) distanceBetween(curr, last) / (dragTime - lastDragTime) * FRICTION;
                        lastDragTime = dragTime;
                        checkAndSetTranslate(deltaX, deltaY);
                        lastDelta.set(deltaX, deltaY);
                        last.set(curr.x, curr.y);
                    }
                    // ZOOM
                    else if (mScaleDetector == null && mode == ZOOM) {

                        float newDist = spacing(event);

                        if (rawEvent.getPointerCount() >= 2) {
                            // Spacing changes under 10px are ignored without updating oldDist, so
                            // small changes accumulate. Jumps over 50px are dropped.
                            if (10f > Math.abs(oldDist - newDist)) {
                                break;
                            }
                            else if (Math.abs(oldDist - newDist) > 50) {
                                break;
                            }

                            // A spacing that goes from 100 to 120 gives a factor of 1.2.
                            float scaleFactor = newDist / oldDist;
                            oldDist = newDist;

                            float origScale = _saveScale;

                            _saveScale *= scaleFactor;

                            if (_saveScale > _maxScale) {
                                _saveScale = _maxScale;
                                // The factor is recomputed so the matrix lands exactly on the
                                // limit. With origScale 1.8, max 2 and factor 1.2, _saveScale is
                                // clamped to 2 and the factor becomes 2/1.8, about 1.11.
                                scaleFactor = _maxScale / origScale;
                            } else if (_saveScale < _minScale) {
                                _saveScale = _minScale;
                                scaleFactor = _minScale / origScale;
                            }

                            calcPadding();

                            // While the scaled image fits the view in either dimension, it is
                            // scaled about the view centre and recentred when shrinking; otherwise
                            // it is scaled about the fingers' midpoint.
                            if (_origWidth * _saveScale <= _contentWidth || _origHeight * _saveScale <= _contentHeight) {
                                matrix.postScale(scaleFactor, scaleFactor, _contentWidth / 2, _contentHeight / 2);
                                if (scaleFactor < 1) {
                                    fill_matrixXY();
                                    scaleMatrixToBounds();
                                }
                            } else {
                                PointF mid = midPointF(event);
                                matrix.postScale(scaleFactor, scaleFactor, mid.x, mid.y);
                            }
                            // A zero delta only re-clamps the translation after scaling.
                            checkAndSetTranslate(0.0f, 0.0f);
                        }
                    }
                    break;
                }

                setImageMatrix(matrix);
                invalidate();
                // Returning false lets the view's own touch handling run as well.
                return false;
            }
        });
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			// Switching to ZOOM stops ACTION_MOVE from also dragging during the pinch.
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Each callback's factor is held between 0.95 and 1.05, so a 1.2 step becomes 1.05,
			// which limits zoom speed.
			float scaleFactor = Math.min(Math.max(0.95f, detector.getScaleFactor()), 1.05f);
			float origScale = _saveScale;
			_saveScale *= scaleFactor;

			if (_saveScale > _maxScale) {
				_saveScale = _maxScale;
				scaleFactor = _maxScale / origScale;
			} else if (_saveScale < _minScale) {
				_saveScale = _minScale;
				scaleFactor = _minScale / origScale;
			}

			calcPadding();
			// Shrinking pivots on the view centre, and growing pivots on the pinch focus.
			if (scaleFactor <= 1) {
				matrix.postScale(scaleFactor, scaleFactor, _contentWidth / 2, _contentHeight / 2);
			} else {
				matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
			}

			checkAndSetTranslate(0.0f, 0.0f);
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (allowInert) {
			float deltaX = lastDelta.x * velocity;
			float deltaY = lastDelta.y * velocity;

			// A step larger than the view is skipped. Otherwise velocity decays each frame, and
			// movement stops once the step falls under 0.1px.
			if (deltaX > _contentWidth || deltaY > _contentHeight) {
				return;
			}

			velocity = velocity * FRICTION;

			if (Math.abs(deltaX) < 0.1 && Math.abs(deltaY) < 0.1) {
				return;
			}
			checkAndSetTranslate(deltaX, deltaY);
			setImageMatrix(matrix);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The bitmap size is kept for onMeasure, which ignores the view until both sizes are
		// nonzero.
		_bmWidth = bm.getWidth();
		_bmHeight = bm.getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		_contentWidth = MeasureSpec.getSize(widthMeasureSpec);
		_contentHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (_bmWidth != 0 && _bmHeight != 0) {
			// A 320x480 view with an 800x600 bitmap gives 0.4 and 0.8, so _minScale is 0.8. The
			// height fits exactly and the width overflows, so the image always covers the view.
			float scaleX = _contentWidth / _bmWidth;
			float scaleY = _contentHeight / _bmHeight;
			_minScale = Math.max(scaleX, scaleY);

			if (_zoomScale < _minScale) {
				_zoomScale = _minScale;
			}

			// This is true when the height ratio is the one chosen.
			_widthLarger = _minScale != scaleX;
			// The matrix is rebuilt from _zoomScale and the start offset on every measure,
			// discarding the current pan and zoom; the offset is then kept within the image.
			matrix.setScale(_zoomScale, _zoomScale);
			setImageMatrix(matrix);
			_saveScale = _zoomScale;
			// _startX and _startY come from setContentOffset, so the offset survives each
			// relayout.
			matrix.postTranslate(_startX, _startY);

			_origWidth = _bmWidth;
			_origHeight = _bmHeight;
			calcPadding();
			calcMinMax();
			checkAndSetTranslate(0f, 0f);

			setImageMatrix(matrix);
		}

	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener is kept here rather than registered with the base view, and TimeHandler
		// calls it after performClick.
		mOnClickListener = l;
	}

	private OnClickListener mOnClickListener;

	/**
	 * Reset image to fill current frame.
	 */
	public void resetScale() {
		fill_matrixXY();
		// Scaling by _minScale over _saveScale returns the image to the cover scale; with a
		// current scale of 2 and a minimum of 0.8, the factor is 0.4, applied about the centre.
		matrix.postScale(_minScale / _saveScale, _minScale / _saveScale, _contentWidth / 2, _contentHeight / 2);
		_saveScale = _minScale;
		calcPadding();
		checkAndSetTranslate(0.0f, 0.0f);
		fill_matrixXY();
		scaleMatrixToBounds();
		setImageMatrix(matrix);
		invalidate();
	}

	/**
	 * Check if image is going out of bounds and do the according translation
	 */
	private void checkAndSetTranslate(float deltaX, float deltaY) {
		fill_matrixXY();
		float scaleWidth = _origWidth * _saveScale;
		float scaleHeight = _origHeight * _saveScale;

		// Leftmost allowed translation: the scaled image's size less the view's. An image 800 wide
		// at _saveScale 2 in a view 320 wide gives 1600-320 = 1280.
		float csw = (scaleWidth - _contentWidth);
		float csh = (scaleHeight - _contentHeight);

		//when image is out of bound keep it align left/right
		if (_matrixX + deltaX > 0) {
			deltaX = -_matrixX;
		} else if (_matrixX + deltaX < -csw) {
			if (deltaX == 0.0f) {
				deltaX = -(_matrixX + csw);
			} else {
				if (deltaX < 0.0f) {
					deltaX = -(_matrixX + csw);
				} else {
					deltaX = 0.0f;
				}
			}
		}

		//keep align top/bottom
		if (_matrixY + deltaY > 0) {
			deltaY = -_matrixY;
		} else if (_matrixY + deltaY < -csh) {
			if (deltaY == 0.0f) {
				deltaY = -(_matrixY + csh);
			} else {
				if (deltaY < 0.0f) {
					deltaY = -(_matrixY + csh);
				} else {
					deltaY = 0.0f;
				}
			}
		}

		//update matrix with new translation
		matrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * Compute the extra space caused by the current scale.
	 */
	private void calcPadding() {
		// This depends on the view size, not the image: a view 320 wide at scale 2 gives 320.
		_right = _contentWidth * _saveScale - _contentWidth;
		_bottom = _contentHeight * _saveScale - _contentHeight;
	}

	/**
	 * Compute the minimum and maximum image dimensions.
	 */
	private void calcMinMax() {
		_minWidth = Math.round(_origWidth * _minScale);
		_minHeight = Math.round(_origHeight * _minScale);
		_maxWidth = Math.round(_origWidth * _maxScale);
		_maxHeight = Math.round(_origHeight * _maxScale);
	}


	/**
	 * Fill _matrixX and _matrixY with matrix values.
	 */
	private void fill_matrixXY() {
		matrix.getValues(_m);
		_matrixX = _m[Matrix.MTRANS_X];
		_matrixY = _m[Matrix.MTRANS_Y];
	}

	/**
	 * Reset matrix to new dimensions.
	 */
	private void scaleMatrixToBounds() {
		// The image is moved to a translation of minus half the padding when it is more than half
		// a pixel off, so _right 320 targets x = -160.
		if (Math.abs(_matrixX + _right / 2f) > 0.5f) {
			matrix.postTranslate(-(_matrixX + _right / 2f), 0f);
		}
		if (Math.abs(_matrixY + _bottom / 2f) > 0.5f) {
			matrix.postTranslate(0, -(_matrixY + _bottom / 2f));
		}
	}

	/** Find the distance between two points. */
	private double distanceBetween(PointF left, PointF right) {
		return Math.sqrt(Math.pow(left.x - right.x, 2) + Math.pow(left.y - right.y, 2));
	}

	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(WrapMotionEvent event) {
		// Only the first two pointers count; any more are ignored.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private PointF midPointF(WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		return new PointF(x / 2, y / 2);
	}

	/**
	 * Helper class
	 */
	private class Task extends TimerTask {

        @Override
		public void run() {
			mTimerHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Helper class
	 */
	static class TimeHandler extends Handler {
		/**
		 * The weak reference means pending click messages do not keep the view alive.
		 */
		private final WeakReference<ZoomImageView> mView;

        TimeHandler(ZoomImageView view) {
			mView = new WeakReference<ZoomImageView>(view);
        }
		@Override
		public void handleMessage(Message msg) {
			mView.get().performClick();

			if (mView.get().mOnClickListener != null) {
				mView.get().mOnClickListener.onClick(mView.get());
			}

		}
	}

	/**
	 * Property setters
	 */
	public void setZoomScale(float zoomScale) {
		this._zoomScale = zoomScale;
	}

	public void setMinZoomScale(float minZoomScale) {
		// onMeasure overwrites this once a bitmap is set.
		this._minScale = minZoomScale;
	}

	public void setMaxZoomScale(float maxZoomScale) {
		this._maxScale = maxZoomScale;
	}

	public void setHeight(float height) {
		// onMeasure replaces both sizes with the measured ones.
		this._contentHeight = height;
	}

	public void setWidth(float width) {
		this._contentWidth = width;
	}

	public void setContentOffset(int x, int y) {
        // An offset of (100, 50) becomes a translation of (-100, -50). It is stored so the layout
        // requested below reapplies it in onMeasure.
        _startX = -x;
        _startY = -y;
        matrix.setScale(_zoomScale, _zoomScale);
        matrix.postTranslate(-x, -y);
        checkAndSetTranslate(0f, 0f);
        setImageMatrix(matrix);
        requestLayout();
	}
}
