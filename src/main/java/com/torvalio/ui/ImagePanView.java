/*
 * Hosts a zoomable image inside a LinearLayout for a Titanium view proxy. It passes the image,
 * size, zoom and content-offset properties on to a ZoomImageView, and it reports taps and long
 * presses to the proxy as "singletap", "doubletap" and "longpress" events. Images arrive by two
 * paths. processProperties decodes or fetches a bitmap at once and shrinks it to at most 3800
 * pixels a side. propertyChanged hands a TiDrawableReference to TiLoadImageManager, whose listener
 * applies the bitmap only if its hash matches the current source. Bitmap and offset updates made
 * off the main thread go through mainHandler and block until handleMessage has run them.
 */
package com.torvalio.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiLoadImageListener;
import org.appcelerator.titanium.util.TiLoadImageManager;
import org.appcelerator.titanium.util.TiUrl;
import org.appcelerator.titanium.view.TiDrawableReference;
import org.appcelerator.titanium.view.TiUIView;

import ti.modules.titanium.filesystem.FileProxy;

/**
 * Implements Handler.Callback so that mainHandler delivers SET_IMAGE and SET_CONTENT_OFFSET
 * messages to handleMessage on the main looper.
 */
public class ImagePanView extends TiUIView implements Handler.Callback {
	private static final String TAG = "TiAPI";
	
	private LinearLayout _container;
	private ZoomImageView _view;
	private ImagePanProxy _proxy;
	private TiDrawableReference _imageSource;

    private TiLoadImageListener _loadImageListener;
    /**
     * Fed from both touch hooks of the container, so taps are seen even while the ZoomImageView
     * handles the touch.
     */
    private final GestureDetector _gestureDetector;
    
	/**
	 * Messages taken from this handler carry their argument in an AsyncResult, which handleMessage
	 * reads back from msg.obj.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper(), this);
	
	/**
	 * Message codes; handleMessage returns false for any other what value.
	 */
	private static final int SET_IMAGE = 10001;
	private static final int SET_CONTENT_OFFSET = 10010;

	public ImagePanView(TiViewProxy proxy) {
		super(proxy);
		_proxy = (ImagePanProxy) proxy;
		
		Log.d(TAG, "Creating view");

		_gestureDetector = new GestureDetector(proxy.getActivity(), new GestureListener());

		// The detector also gets events from the intercept hook, so taps are seen while the
		// ZoomImageView consumes the touch. A true result from the intercept hook takes the rest
		// of the gesture away from the child. Each ACTION_DOWN passes the intercept hook first, so
		// onTouchEvent claims it without feeding the detector a second time.
		_container = new LinearLayout(_proxy.getActivity()) {
	        public boolean onTouchEvent(MotionEvent event) {
	            return event.getActionMasked() == MotionEvent.ACTION_DOWN || _gestureDetector.onTouchEvent(event);
	        }
	        public boolean onInterceptTouchEvent(MotionEvent event) {
	                return _gestureDetector.onTouchEvent(event);

	            }
	        };
		// FILL_PARENT in both directions makes the zoom view take the whole container.
		_view = new ZoomImageView(proxy.getActivity());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		_view.setLayoutParams(params);
		_container.addView(_view);

		// Results arrive by hash, so a load that finishes after the source changed is dropped
		// instead of replacing the newer image.
		_loadImageListener = new TiLoadImageListener() {

			@Override
			public void loadImageFinished(int hash, Bitmap bitmap) {
				Log.w(TAG, "Image Loaded");
				Log.w(TAG, "Null=" + (bitmap == null));
				if (bitmap != null)
				{
					Log.w(TAG, "Bitmap not null");
					if (_imageSource != null){
						Log.w(TAG, "imagesource not null");
						// Accepts a match on the reference's own hash or on the hash of a
						// reference rebuilt from its cleaned URL; setImage then moves to the main
						// thread if needed.
						if (_imageSource.hashCode() == hash
								|| ((_imageSource
										.getUrl() != null && TiDrawableReference
										.fromUrl(_proxy, TiUrl.getCleanUri(
												_imageSource.getUrl())
												.toString()).hashCode() == hash)))
							setImage(bitmap);
						else {
							Log.w(TAG, "Last IF failed");
						}
					}
				}
			}

			@Override
			public void loadImageFailed() {
				Log.w(TAG, "Unable to load image");
			}
		};

		// The container, not the ZoomImageView, is the native view, so its touch hooks see every
		// event first.
		setNativeView(_container);
	} // ImagePanView

	/**
	 * Off the UI thread the caller blocks until the main thread has applied the offset; on the UI
	 * thread the offset is applied directly.
	 */
	public void setContentOffset(Object hashMap) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(mainHandler.obtainMessage(SET_CONTENT_OFFSET), hashMap);
		} else {
			handleSetContentOffset(hashMap);
		}
	}

	/**
	 * Expects a HashMap with "x" and "y" keys; any other type is logged and ignored, and after
	 * release the null view makes this a no-op.
	 */
	private void handleSetContentOffset(Object hashMap) {
		ZoomImageView view = getView();
		if (view != null) {
			if (hashMap instanceof HashMap) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> contentOffset = (HashMap<String, Object>) hashMap;
				int x = TiConvert.toInt(contentOffset, "x");
				int y = TiConvert.toInt(contentOffset, "y");
			    view.setContentOffset(x,y);
			} else {
				Log.e(TAG, "ContentOffset must be an instance of HashMap");
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Calling setResult on the AsyncResult releases the caller blocked in
		// sendBlockingMainMessage.
		AsyncResult result = (AsyncResult) msg.obj;
		boolean handled = true;

		switch (msg.what) {
		case SET_IMAGE:
			handleSetImage((Bitmap) result.getArg());
			result.setResult(null);
			break;
		case SET_CONTENT_OFFSET:
			handleSetContentOffset(result.getArg());
			result.setResult(null);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * After the fields are cleared, getView returns null, so later property calls and queued
	 * messages do nothing.
	 */
	public void release() {
		super.release();
		_loadImageListener = null;
        _imageSource = null;
		_view = null;
		_container = null;
		_proxy = null;
	}

	/**
	 * The new proxy must be an ImagePanProxy, or the cast throws.
	 */
	public void setProxy(TiViewProxy proxy) {
		super.setProxy(proxy);
		_proxy = (ImagePanProxy) proxy;
	}

	@Override
	public void processProperties(KrollDict d) {
		ZoomImageView view = getView();
		if (view != null) {
		    if (d.containsKey("image")) {
		        Object image = d.get("image");
		        // A String is treated as a local file path and decoded at once by convertBitmap;
		        // any other value is resolved through a TiDrawableReference.
		        Bitmap bm = image instanceof String ? convertBitmap((String) image) : makeImageSource(image).getBitmap();
		        if (bm != null)
		        {
		        	Log.w(TAG, "handleSetImage something");
		        	final double max_dimension = 3800.0;
		        	
		        	int width = bm.getWidth();
		        	int height = bm.getHeight();
		        	Log.w(TAG, "width=" + width);
		        	Log.w(TAG, "height=" + height);
		        	
		            if (width > max_dimension || height > max_dimension)
		            {
		            	// The larger overshoot sets a single ratio that keeps the aspect:
		            	// 7600x3000 gives ratio max(2.0, 0.79) = 2.0, so the result is 3800x1500.
		            	double ratio = Math.max(width / max_dimension, height / max_dimension);
		            	int new_width = (int)(width / ratio);
		            	int new_height = (int)(height / ratio);

		            	Log.w(TAG, "ratio=" + ratio);
		            	Log.w(TAG, "New width=" + new_width);
		            	Log.w(TAG, "New height=" + new_height);
		            	
		            	BitmapFactory.Options bfOptions=new BitmapFactory.Options();
		            	bfOptions.inDither=false;                     //Disable Dithering mode
		            	bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
		            	bfOptions.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
		            	bfOptions.inTempStorage=new byte[64 * 1024]; 
		            	
		            	// Filtered scaling; the unscaled bitmap is not set on the view.
		            	view.setImageBitmap(Bitmap.createScaledBitmap(bm, new_width, new_height, true));

		            }
		            else
		            	view.setImageBitmap(bm);
		        }
		        else
		        {
		        	Log.w(TAG, "Image hasn't loaded!!!");
		        }
		       
		    }
		    // The remaining keys are converted to float and passed straight to the view.
		    if (d.containsKey("width")) {
		        float width = TiConvert.toFloat(d.get("width"));
		        view.setWidth(width);
		    }
		    if (d.containsKey("height")) {
		    	float height = TiConvert.toFloat(d.get("height"));
		        view.setHeight(height);
		    }
		    if (d.containsKey("minZoomScale")) {
		        float minZoomScale = TiConvert.toFloat(d.get("minZoomScale"));
		        view.setMinZoomScale(minZoomScale);
		    }
		    if (d.containsKey("maxZoomScale")) {
		        float maxZoomScale = TiConvert.toFloat(d.get("maxZoomScale"));
		        view.setMaxZoomScale(maxZoomScale);
		    }
		    if (d.containsKey("zoomScale")) {
		        float zoomScale = TiConvert.toFloat(d.get("zoomScale"));
		        view.setZoomScale(zoomScale);
		    }
		    // Goes through setContentOffset, so the offset is applied on the main thread.
		    if (d.containsKey("contentOffset")) {
		        setContentOffset(d.get("contentOffset"));
		    }
		    
			// Reached only when a view exists, so after release the base class skips the
			// properties as well.
			super.processProperties(d);
		}
	}

	/**
	 * Unlike processProperties, image changes here load asynchronously and are not downscaled.
	 */
	public void propertyChanged(String key, Object oldValue, Object newValue,
			KrollProxy proxy) {

		Log.w(TAG,"propertyChanged..." + key);
		ZoomImageView view = getView();
		if (view != null)
		{
			// Runs only when the value really changed, so assigning the same image again starts no
			// new load.
			if (key.equals("image")
				&& ((oldValue == null && newValue != null) || (oldValue != null && !oldValue
									.equals(newValue)))) {
				TiDrawableReference dr = makeImageSource(newValue);
				setImageSource(dr);
				// A null source clears the image; otherwise the listener applies the bitmap when
				// the load finishes.
				setImageInternal();
			}
			if (key.equals("minZoomScale")) {
				float minZoomScale = TiConvert.toFloat(newValue);
		        view.setMinZoomScale(minZoomScale);
			}
			if (key.equals("maxZoomScale")) {
				float maxZoomScale = TiConvert.toFloat(newValue);
				view.setMaxZoomScale(maxZoomScale);
			}
			if (key.equals("zoomScale")) {
				float zoomScale = TiConvert.toFloat(newValue);
 				view.setZoomScale(zoomScale);
			}
			if (key.equals("width")) {
				float width = TiConvert.toFloat(newValue);
				view.setWidth(width);
			}
			if (key.equals("height")) {
				float height = TiConvert.toFloat(newValue);
				view.setHeight(height);
			}
			// Like processProperties, forwards to the base class only while the view exists.
			super.propertyChanged(key, oldValue, newValue, proxy);
		}
	} // propertyChanged

	private ZoomImageView getView() {
		return _view;
	}

    
    /**
     * Resolves the path with Common.getFileName and decodes it through the file descriptor. A
     * missing file or a read error prints a stack trace and returns null, and the stream is closed
     * in finally.
     */
    private Bitmap convertBitmap(String url)
    {
	    String source = Common.getFileName(url);
        Bitmap bm = null;
        
        BitmapFactory.Options bfOptions=new BitmapFactory.Options();
        bfOptions.inDither=false;                     //Disable Dithering mode
        bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
        bfOptions.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
        bfOptions.inTempStorage=new byte[64 * 1024]; 
        
        File file = new File(source);
        FileInputStream fs = null;
        try {
        	fs = new FileInputStream(file);
        } catch (FileNotFoundException e) {
    		e.printStackTrace();
        }

        try {
            if(fs != null)
            {
            	bm = BitmapFactory.decodeFileDescriptor(fs.getFD(), null,bfOptions); 
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally{ 
            if(fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bm;
    }


	
	/**
	 * A null source clears the image on the main thread; any other source starts an asynchronous
	 * load reported to _loadImageListener.
	 */
	private void setImageInternal() {
		if (_imageSource == null){
			Log.w(TAG, "setImageInternal = null");
			setImage(null);
		}
		else {
			Log.w(TAG, "setImageInternal something");
			TiLoadImageManager.getInstance().load(_imageSource, _loadImageListener);
		}
	}

	/**
	 * A FileProxy is read from its base file, and a String is treated as a URL resolved against
	 * the proxy. Every other value goes to fromObject.
	 */
	private TiDrawableReference makeImageSource(Object object) {
        TiDrawableReference imageSource = null;
        if (object instanceof FileProxy) {
     		Log.w(TAG, "Image Source FileProxy...");
            imageSource = TiDrawableReference.fromFile(proxy.getActivity(), ((FileProxy) object).getBaseFile());
        } else if (object instanceof String) {
       		Log.w(TAG, "Image Source String...");
           imageSource = TiDrawableReference.fromUrl(proxy, (String) object);
        } else {
       		Log.w(TAG, "Image Source Object...");
           imageSource = TiDrawableReference.fromObject(proxy.getActivity(), object);
        }
        return imageSource;
    }


	/**
	 * Must run on the main thread; setImage and handleMessage both ensure this.
	 */
	private void handleSetImage(Bitmap bitmap) {
		ZoomImageView view  = getView();
		if (view != null) {
       		Log.w(TAG, "handleSetImage something");
			view.setImageBitmap(bitmap);
		}
	}

	/**
	 * Blocks a background caller until the main thread has set the bitmap.
	 */
	private void setImage(Bitmap bitmap) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(mainHandler.obtainMessage(SET_IMAGE), bitmap);
		} else {
			handleSetImage(bitmap);
		}
	}

	private void setImageSource(TiDrawableReference imageSource) {
		_imageSource = imageSource;
	}
	
	
	/**
	 * Reads _proxy when a gesture fires, so it relies on the proxy being set and not yet released.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

	    /**
	     * Builds the payload with the inherited dictFromEvent.
	     */
	    private KrollDict getEventData(MotionEvent event) {
	        return dictFromEvent(event);
	    }

		@Override
		public boolean onDown(MotionEvent e) {
		    return false;
		}
	
		
		@Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
	        Log.d(TAG, "TAP on " + _proxy);
	        // The listener check avoids building a payload when nobody is listening.
	        if (_proxy.hasListeners("singletap")) {
	        	_proxy.fireEvent("singletap", getEventData(e));
	        }
	        return true;
	    }

	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	        Log.d(TAG, "Double TAP on " + _proxy);
	        if (_proxy.hasListeners("doubletap")) {
	            _proxy.fireEvent("doubletap", getEventData(e));
	        }
	        return true;
	    }

	    @Override
	    public void onLongPress(MotionEvent e) {
	        Log.d(TAG, "LONGPRESS on " + _proxy);
	        if (_proxy.hasListeners("longpress")) {
	        	_proxy.fireEvent("longpress", getEventData(e));
	        }
	    }
	}
	
}
