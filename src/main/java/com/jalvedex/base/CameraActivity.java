/*
 * Shows a full-screen, landscape camera preview and takes a picture from the menu or the
 * center/enter key. The surface callbacks own the camera: surfaceCreated opens it, surfaceChanged
 * configures it and restarts the preview, and surfaceDestroyed stops and releases it.
 * onPictureTaken only marks a picture as taken when cid is -1. onPrepareOptionsMenu then swaps in
 * the post-picture menu once. A chosen post option writes a code into the shared
 * EntryActivity.papaya.cid before the screen finishes.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.jalvedex.utils.LogUtils;

/**
 * Full-screen camera screen. cid comes from the intent extra "com.jalvedex.cid" and is -1 when the
 * extra is absent; only then does a taken picture switch the menu into the post-picture choices.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PictureCallback, Camera.ShutterCallback {
	/**
	 * Opened in surfaceCreated and released in surfaceDestroyed; the key and menu handlers use it
	 * directly, so they rely on the surface existing.
	 */
	Camera camera;
	/**
	 * Tells surfaceChanged whether a preview must be stopped before the parameters are changed.
	 */
	boolean isPreviewRunning = false;
	boolean pictureTaken = false;
	int cid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(RR.layout("camera"));
		SurfaceView cameraview = (SurfaceView) findViewById(RR.id("cameraview"));
		cameraview.getHolder().addCallback(this);
		// Push-buffer surfaces are what the camera preview draws into on older Android versions.
		cameraview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		cid = getIntent().getIntExtra("com.jalvedex.cid", -1);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, "Ok");
		menu.add(0, 1, 1, "Cancel");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Setting cid to -2 makes this condition false on later calls, so the menu is rebuilt only
		// once after the first picture.
		if (pictureTaken && cid == -1) {
			cid = -2;
			menu.removeItem(0);
			menu.removeItem(1);
			menu.add(0, 0, 0, "Post");
			menu.add(0, 1, 1, "Post as home picture");
			menu.add(0, 3, 3, "Send to friends and post");
			menu.add(0, 4, 4, "Cancel");
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// The shutter and JPEG callbacks are this activity and the raw callback is null, so
			// onPictureTaken receives the JPEG bytes.
			camera.takePicture(this, null, this);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before a picture, id 0 shoots and id 1 closes; afterwards the ids refer to the
		// post-picture menu built in onPrepareOptionsMenu.
		if (!pictureTaken) {
			switch (item.getItemId()) {
			case 0:
				camera.takePicture(this, null, this);
				break;
			case 1:
				finish();
				break;
			}
		} else {
			switch (item.getItemId()) {
			case 0:
				// Each post choice leaves its own code in the shared thread's cid; that code is
				// the only result this screen hands back.
				EntryActivity.papaya.cid = 3053;
				finish();
				break;
			case 1:
				EntryActivity.papaya.cid = 3056;
				finish();
				break;
			case 2:
				EntryActivity.papaya.cid = 3054;
				finish();
				break;
			case 3:
				EntryActivity.papaya.cid = 3055;
				finish();
				break;
			case 4:
				finish();
				break;
			}
		}
		return true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The preview is stopped first because the parameters and display are set again below.
		if (isPreviewRunning) {
			camera.stopPreview();
		}
		Camera.Parameters p = camera.getParameters();
		p.setPictureFormat(PixelFormat.JPEG);
		// The JPEG quality of 30 is on the 0–100 scale, and the picture size is set to the
		// surface's width and height.
		p.set("jpeg-quality", 30);
		p.setPictureSize(width, height);
		camera.setParameters(p);
		try {
			// A failure here is only printed, and the preview is still started afterwards.
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		camera.startPreview();
		isPreviewRunning = true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
		isPreviewRunning = false;
		camera.release();
	}

	public void onPictureTaken(byte[] data, Camera camera) {
		LogUtils.d("%d", data.length);
		if (cid == -1) {
			pictureTaken = true;
		}
	}

	public void onShutter() {
	}
}
