/*
 * Lets the user take one photo with the device camera and returns it to the caller as a JPEG byte
 * array. The inner Preview view opens and configures the camera when its surface appears. It
 * starts the preview once the surface size is known and releases the camera when the surface goes
 * away. A camera, D-pad centre or Enter key calls takePicture with this activity as the JPEG
 * callback. onPictureTaken stores the bytes in _data and opens the options menu, whose Save and
 * Restart items exist only while _data is set: Save returns RESULT_OK with the bytes, Restart
 * resumes the preview and clears _data.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;

/**
 * Shows a camera preview and returns the captured JPEG as the "bytes" extra.
 */
public class PapayaWebCameraActivity extends Activity implements Camera.PictureCallback {
  private Preview _view;
  /**
   * Holds the JPEG from the last shot; non-null means the preview is stopped and the menu offers
   * Save and Restart.
   */
  private byte[] _data;
  
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The platform builds the menu once; its items follow whether a picture is held.
    menu.clear();
    onCreateOptionsMenu(menu);
    return super.onPrepareOptionsMenu(menu);
  }
  
  public boolean onCreateOptionsMenu(Menu menu) {
    if (_data != null) {
      menu.add(1, 1, 0, RR.string("web_camera_menu_save")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          setResult(Activity.RESULT_OK, new Intent().putExtra("bytes", _data));
          finish();
          return true;
        }
      });
      menu.add(1, 1, 0, RR.string("web_camera_menu_restart")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          // The preview restarts before _data is cleared, and only a null _data lets the next key
          // press take another picture.
          _view._camera.startPreview();
          _data = null;
          return true;
        }
      });
    }
    return true;
  }
  
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    _view = new Preview(this);
    setContentView(_view);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {    
    boolean result;
    if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
      if (_data == null) // the preview stops once a picture is taken, until Restart
        _view._camera.takePicture(null, null, this);
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  class Preview extends SurfaceView implements SurfaceHolder.Callback {
    Camera _camera;
    SurfaceHolder _holder;
    
    Preview(Context context) {
      super(context);
      _holder = getHolder();
      _holder.addCallback(this);
      // Push-buffer surfaces are what the camera preview needs on older Android versions; newer
      // versions ignore this call.
      _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
      // Camera.open() with no argument opens the default camera; JPEG quality is set to 60 through
      // the raw "jpeg-quality" parameter key.
      _camera = Camera.open();
      Camera.Parameters params = _camera.getParameters();
      params.set("jpeg-quality", 60);
      params.setPictureFormat(PixelFormat.JPEG);
      params.setPreviewFormat(PixelFormat.YCbCr_420_SP);
      _camera.setParameters(params);
      try {
        _camera.setPreviewDisplay(holder);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
      _camera.stopPreview();
      _camera.release();
      _camera = null;
    }
    
    /**
     * Runs after surfaceCreated, so _camera is already open; the preview starts here because only
     * now is the surface size known.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      Camera.Parameters params = _camera.getParameters();
      params.setPreviewSize(w, h);
      params.setPictureSize(w, h);
      try {
        _camera.setParameters(params);
      } catch (RuntimeException e) { // a size the camera lacks; it keeps its own
        LogUtils.w(e, "camera size %dx%d", w, h);
      }
      _camera.startPreview();
    }
  }

  public void onPictureTaken(byte[] data, Camera camera) {
    _data = data;
    LogUtils.d("%s", data);
    // Showing the menu at once offers Save and Restart without a menu key press;
    // onPrepareOptionsMenu rebuilds it now that _data is set.
    openOptionsMenu();
  }
}
