/*
 * Runs a bare camera preview that fills the screen. surfaceCreated opens the camera and starts the
 * preview, and a touch takes a picture. onPictureTaken writes the picture's bytes to the path in
 * the starting intent and closes the activity with a result code. The camera field is shared by
 * these callbacks: it is set when the surface appears and cleared when the surface goes, so a
 * touch outside that span does nothing.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.R;
import unnamed.ScannerUtils;

/**
 * The built-in camera: a preview that takes a picture when touched and writes the JPEG to the
 * intent's data file. Results: RESULT_OK, 1729 when the camera failed, 1730 when there is no space.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener, Camera.PictureCallback {
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed; onClick checks it, so a touch
	 * without a live camera is ignored.
	 */
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		preview.setOnClickListener(this);
		setContentView(preview);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// The flash preference defaults to false, so flash mode is only set when the user
			// turned it on.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.flash_key), false)) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				camera.setParameters(parameters);
			}
			// The holder must be attached before startPreview; the surface exists here because
			// this runs from surfaceCreated.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception error) {
			// Any failure while opening or configuring the camera ends the screen with 1729
			// instead of leaving an empty preview.
			ScannerUtils.reportError(this, error, false);
			setResult(1729);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onClick(View view) {
		if (camera != null) {
			camera.takePicture(null, null, this);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera unused) {
		try {
			// The target path comes from the data URI of the starting intent, so the caller must
			// pass a file URI there.
			FileOutputStream out = new FileOutputStream(getIntent().getData().getPath());
			try {
				out.write(data);
			} finally {
				out.close();
			}
			setResult(RESULT_OK);
		} catch (IOException error) {
			// Only a message containing the no-space text maps to 1730. Any other IO failure gives
			// 1729, including one with a null message, which String.valueOf turns into "null".
			setResult(String.valueOf(error.getMessage()).contains("No space left on device") ? 1730 : 1729);
		}
		// The screen closes after every picture, so each launch yields at most one image.
		finish();
	}
}
