package com.torvalio.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.TypedValue;
import android.widget.ImageView;

import com.artifex.mupdf.CancellableAsyncTask;
import com.artifex.mupdf.MuPDFCancellableTaskDefinition;
import com.artifex.mupdf.MuPDFCore;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

/**
 * Renders one PDF page through MuPDFCore into a _width by _height bitmap and multiplies rectangles
 * for the search text over it.
 */
public class PdfImageView extends TiUIView {
	private static final String LCAT = "PdfImageView";

	public static final String PROPERTY_PAGE_NUMBER = "pageNumber";
	public static final String PROPERTY_PAGE_COUNT = "pageCount";
	public static final String PROPERTY_FILE_PATH = "url";
	public static final String PROPERTY_HIGHLIGHT_COLOR = "highlightColor";
	public static final String PROPERTY_HIGHLIGHT_TEXT = "textToHighlight";
	
	private PdfImageViewProxy _proxy;
	private ImageView _imageView;
	private MuPDFCore _core;
	private int _pageNumber = 0;
	private int _pageCount = 0;
	private String _textToHighlight = "";
	private String _pdfFilename = ""; 
	private int _highlightColor = Color.MAGENTA;
	private int _width = 0;
	private int _height = 0;
	/**
	 * Scale from page units to bitmap pixels. It is set in loadPdfImage and used for the highlight
	 * rectangles.
	 */
	private float _ratioX = 1.0F;
	private float _ratioY = 1.0F;
	/**
	 * _refreshHighlights is set when the page number or the file changes and consumed by refresh.
	 * _refreshed turns true in setImage and false on any property change or new search, so
	 * processProperties renders only when needed.
	 */
	private boolean _refreshHighlights;
	private boolean _refreshed;
	private RectF[] _textHighlights;

	// Setting the PDF file to view
	public void setUrl(String url)
	{
		boolean fileExists = Common.checkFile(url);
		if (fileExists) {
			// If the check fails, _pdfFilename and the open core stay as they are.
			_pdfFilename = Common.getFileName(url);
			// The next search and render open the new file.
			if (_core != null) _core.onDestroy();
			_core = null;
			_refreshHighlights = true;
		} else {
			Log.e(LCAT, "Oh no");
		}
	}
	
	// Setting the Pagecount of the PDF file
	public void setPageCount(int pageCount)
	{
		this._pageCount = pageCount;
	}
	
	// Setting the Page Number to display
	public void setPageNumber(int pageNumber)
	{
		// Compared before assigning, so setting the same page does not trigger a new search;
		// a search already pending from setUrl or an earlier page change is kept.
		this._refreshHighlights |= (this._pageNumber != pageNumber);
		this._pageNumber = pageNumber;
	}
	
	// Setting the color to highlight with
	public void setHighlightColor(String color)
	{
		this._highlightColor = TiConvert.toColor(color);
	}
	
	// Setting the text to highlight
	public void setTextToHighlight(String text)
	{
		// null, like "", clears the highlights.
		this._textToHighlight = text == null ? "" : text;
		// Searches immediately. This may create the core, so the file name must already be set.
		refreshHighlights();
	}
	
	public void setHeight(int height)
	{
		// Converts dips to pixels; for example, 100 at density 2.0 gives 200.
		this._height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
			_proxy.getActivity().getResources().getDisplayMetrics());
	}
	
	public void setWidth(int width)
	{
		this._width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
			_proxy.getActivity().getResources().getDisplayMetrics());
	}
	
	// Refresh highlights and reload the PDF image
	public void refresh() {
		// Highlights are rebuilt before the render so setImage draws the current rectangles.
		if (this._refreshHighlights) {
			refreshHighlights();
		}
		loadPdfImage();
	}
	
	// Highlight the search text and store the rects
	private void refreshHighlights()
	{
		// Cleared first, so refresh does not retry a failed search.
		this._refreshHighlights = false;
		// Reset highlights
		if (this._textToHighlight.length() == 0)
		{
			this._textHighlights = null;
		}
		else
		{
			try
			{
				// Initialize core class if it isn't initialized already
				if (this._core == null) {
					try {
						_core = new MuPDFCore(_proxy.getActivity(), _pdfFilename);
					} catch (Exception e) {
						Log.e(LCAT, "Error - " + e);
						_textHighlights = null;
						return;
					}
				}
				// The rectangles are in page units; setImage scales them.
				this._textHighlights = this._core.searchPage(this._pageNumber, this._textToHighlight);
				this._refreshed = false;
			}
			catch (Exception e)
			{
				Log.e(LCAT, "Error - " + e);
			}
		}
	}
	
	// Render the PDF page in a background task
	private void loadPdfImage() {
		// Initialize core class if it isn't initialized already
		if (this._core == null) {
			try {
				this._core = new MuPDFCore(this._proxy.getActivity(), this._pdfFilename);
			} catch (Exception e) {
				Log.e(LCAT, "Error - " + e);
				return;
			}
		}
		
		// Set original size and ratio
		PointF pageSize = this._core.getPageSize(this._pageNumber);
		// For example, a 1200 px bitmap over a page 600 units wide gives ratioX 2.0.
		this._ratioX = this._width / pageSize.x;
		this._ratioY = this._height / pageSize.y;
		
		// Width and height must be positive by now; createBitmap rejects zero.
		final Bitmap bm = Bitmap.createBitmap(this._width, this._height, Bitmap.Config.ARGB_8888);

		// The patch covers the whole bitmap from the origin, so the full page is drawn in one
		// pass.
		CancellableAsyncTask<Void, Void> drawPageTask = new CancellableAsyncTask<Void, Void>(getDrawPageTask(bm, this._width, this._height, 0, 0, this._width, this._height)) {

			@Override
			public void onPreExecute() {
				PdfImageView.this.setImage(null);
			}

			@Override
			public void onPostExecute(Void result) {
				super.onPostExecute(result);
				PdfImageView.this.setImage(bm);
			}
		};
		drawPageTask.execute();
	}

	protected MuPDFCancellableTaskDefinition<Void, Void> getDrawPageTask(final Bitmap bm,final int sizeX, final int sizeY, final int patchX, final int patchY, final int patchWidth, final int patchHeight) {
		return new MuPDFCancellableTaskDefinition<Void, Void>(_core) {
			
			@Override
			public Void doInBackground(MuPDFCore.Cookie cookie, Void... params) {
				try {

					// Clears the bitmap to transparent before drawing, only on API levels 11
					// through 13.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						bm.eraseColor(Color.TRANSPARENT);
					// A failed draw is logged and the bitmap is still passed on.
					_core.drawPage(bm, _pageNumber, sizeX, sizeY, patchX, patchY, patchWidth,patchHeight, cookie);
				} catch (Exception e) {
					Log.e(LCAT, "Error - " + e);
				}
				return null;
			}
		};
	} 

	// Add the highlights and set the resulting image
	private void setImage(final Bitmap image)
	{
		if (_imageView != null)
		{
			// Set even for the null image posted at task start, so processProperties does not
			// start a second render while one is pending.
			this._refreshed = true;
			
			// Add highlights
			if (image != null && _textHighlights != null)
			{
				Canvas canvas = new Canvas(image);
				Paint paint = new Paint();
				paint.setColor(_highlightColor);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
				paint.setStrokeWidth(1f / Math.max(_ratioX, _ratioY));
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				int len = _textHighlights.length;
				for (int i = 0; i < len; i++)
				{
					RectF r = new RectF();
					r.top = _textHighlights[i].top * _ratioY;
					r.bottom = _textHighlights[i].bottom * _ratioY;
					r.left = _textHighlights[i].left * _ratioX;
					r.right = _textHighlights[i].right * _ratioX;

					canvas.drawRect(r, paint);
				}
			}

			// Update the image and fire the load event
			TiMessenger.postOnMain(new Runnable() {

				public void run() {
					// Checked again on the main thread because release may have run after posting.
					if (_imageView != null)
					{
						_imageView.setImageBitmap(image);
						// The clearing call with null fires no load event.
						if (image != null) sendLoadMessage();
					}
				}
				
			});
		}
	}
	
	private void sendLoadMessage() {
	    if (_proxy.hasListeners("load")) {
	        HashMap<String, String> hm = new HashMap<String, String>();
	        hm.put("type", "load");
	        _proxy.fireEvent("load", hm);
	    }
	}
	
	public void release() {
		super.release();
		if (this._core != null) this._core.onDestroy();
		this._core = null;
		this._proxy = null;
		this._imageView = null;
	}
	
	public PdfImageView(TiViewProxy proxy) {
		super(proxy);
        this._proxy = (PdfImageViewProxy)proxy;
		this._imageView  = new ImageView(this._proxy.getActivity());
		this._refreshHighlights = false;
		this._refreshed = false;
        setNativeView( this._imageView );
	}
	
	public void processProperties(KrollDict d){
		Log.w(LCAT, "Processing properties...");
		// Order matters: url comes first because setTextToHighlight may create the core. Width and
		// height come before refresh, which sizes the bitmap from them.
		if( d.containsKey(PdfImageView.PROPERTY_FILE_PATH) ){
			setUrl((String)d.get( PdfImageView.PROPERTY_FILE_PATH ));
		}
		if( d.containsKey(PdfImageView.PROPERTY_HIGHLIGHT_TEXT) ){
			setTextToHighlight( (String)d.get( PdfImageView.PROPERTY_HIGHLIGHT_TEXT ) );
		}
		if( d.containsKey(PdfImageView.PROPERTY_HIGHLIGHT_COLOR) ){
			setHighlightColor( (String)d.get( PdfImageView.PROPERTY_HIGHLIGHT_COLOR ) );
		}
		if( d.containsKey(PdfImageView.PROPERTY_PAGE_NUMBER) ){
			setPageNumber( TiConvert.toInt(d.get( PdfImageView.PROPERTY_PAGE_NUMBER )) );
		}
		if( d.containsKey(PdfImageView.PROPERTY_PAGE_COUNT) ){
			setPageCount( TiConvert.toInt(d.get( PdfImageView.PROPERTY_PAGE_COUNT )) );
		}
		if( d.containsKey("width") ) {
		    setWidth(TiConvert.toInt( d.get("width")) );
		}
		if( d.containsKey("height") ) {
			setHeight(TiConvert.toInt( d.get("height")) );
		}
		super.processProperties(d);
		// Renders once, and only if nothing has been drawn since the last change.
		if (!this._refreshed)
			this.refresh();
	}
	
	public void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy ) {
		if(key.equals( PdfImageView.PROPERTY_HIGHLIGHT_TEXT) ) {
			if( oldValue == null ? newValue != null : !oldValue.equals(newValue) ) {
				setTextToHighlight( (String)newValue );
			}
		} 
		else if( key.equals( PdfImageView.PROPERTY_FILE_PATH) ) {
			setUrl( (String)newValue );
		}
		else if( key.equals( PdfImageView.PROPERTY_HIGHLIGHT_COLOR) ) {
			setHighlightColor( (String)newValue );
		}
		else if( key.equals( PdfImageView.PROPERTY_PAGE_NUMBER) ) {
			// Only stores the page; the redraw waits until refresh is called.
			setPageNumber( TiConvert.toInt( newValue ) );
		} 
		else {
			super.propertyChanged(key, oldValue, newValue, proxy);
		}
		this._refreshed = false;
	}
	
}
