/*
 * Exposes the PDF view to JavaScript. createView builds a PdfImageView sized to fill its parent in
 * both directions. The setter methods store properties under the view's key constants, and refresh
 * forwards to the view once it exists.
 */
package com.torvalio.ui;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

/**
 * Proxy for Torvalio.UI.PdfImageView. Each setter goes through setPropertyAndFire so the view's
 * propertyChanged sees the new value.
 */
@Kroll.proxy(creatableInModule = AbannanuiModule.class)
public class PdfImageViewProxy extends TiViewProxy {
	
	private static final String LCAT = "PdfImageViewProxy";
	/**
	 * Assigned only in createView, so it stays null until the view has been created.
	 */
	private PdfImageView _view;
	
	@Override
	public TiUIView createView(Activity activity) {
		_view = new PdfImageView (this);
		_view.getLayoutParams().autoFillsHeight = true;
		_view.getLayoutParams().autoFillsWidth = true;
		return _view;
	}
	
	@Override
	public void handleCreationDict(KrollDict options){
		// Only defers to the base class.
		super.handleCreationDict(options);
		
	}
	
	@Override
	public String getApiName()
	{
		return "Torvalio.UI.PdfImageView";
	}
	
	@Kroll.method
	public void setUrl(Object arg) {
		this.setPropertyAndFire( PdfImageView.PROPERTY_FILE_PATH, arg );
	}
	
	@Kroll.method
	public void setHighlightColor(Object arg) {
		this.setPropertyAndFire( PdfImageView.PROPERTY_HIGHLIGHT_COLOR, arg );
	}
	
	@Kroll.method
	public void setTextToHighlight(Object arg) {
		this.setPropertyAndFire( PdfImageView.PROPERTY_HIGHLIGHT_TEXT, arg );
	}
	
	@Kroll.method
	public void setPageNumber(Object arg) {
		this.setPropertyAndFire( PdfImageView.PROPERTY_PAGE_NUMBER, arg );
	}
	
	@Kroll.method
	public void setPageCount(Object arg) {
		// The view's propertyChanged has no pageCount branch, so a later change only reaches
		// TiUIView's default handling; processProperties is what copies it into the view.
		this.setPropertyAndFire( PdfImageView.PROPERTY_PAGE_COUNT, arg );
	}
	
	@Kroll.method
	public void refresh() {
		if ( this._view != null )
			this._view.refresh();
	}
	
}
