/*
 * Script-side proxy that creates an ImagePanView set to fill its parent in both directions.
 * setContentOffset forwards the offset to the view once the view exists; before that it stores the
 * value as the contentOffset property.
 */
package com.torvalio.ui;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

@Kroll.proxy(creatableInModule = AbannanuiModule.class)
public class ImagePanProxy extends TiViewProxy {
  private static final String TAG = "ImagePanProxy";
  private ImagePanView _view;

  @Override
  public TiUIView createView(Activity activity) {
    _view = new ImagePanView(this);
    _view.getLayoutParams().autoFillsHeight = true;
    _view.getLayoutParams().autoFillsWidth = true;
    return _view;
  }

  @Override
  public void handleCreationDict(KrollDict options) {
    super.handleCreationDict(options);

    // The message creation option is only logged.
    if (options.containsKey("message")) {
      Log.d(TAG, "ImagePanProxy created with message: " + options.get("message"));
    }
  }
  @Kroll.method
  public void setContentOffset(Object param) {
    // Until createView has run the offset is kept as a property, which the new view applies.
    if (_view == null) {
      // Stored and fired as a property so the view can pick the value up once createView has run.
      setPropertyAndFire("contentOffset", param);
    } else {
      _view.setContentOffset(param);
    }
  }
}
