/*
 * Scans a QR code with the camera and returns its text to the caller with RESULT_OK in the
 * "scan_result" extra. The camera opens only once the preview surface exists and camera permission
 * is granted; onResume, the permission result and surfaceCreated each check the other condition,
 * since either may come last. Frames are requested one at a time, decoded with ZXing on a worker
 * thread, and the outcome is posted back to the UI thread. There the screen either finishes or
 * asks for the next frame. onPause and surfaceDestroyed release the camera.
 */
package com.ralvomex.xaapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码: 打开相机预览, 逐帧解码, 成功后以 RESULT_OK 返回 extra "scan_result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final int PERMISSION_CAMERA = 1;

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; startCamera is called only while it holds.
	 */
	private boolean hasSurface;
	/**
	 * True while a frame is being decoded, so further frames are dropped; it is cleared on the UI
	 * thread once the worker reports back.
	 */
	private boolean decoding;
	private int previewWidth, previewHeight;
	/**
	 * Created with the activity on the main thread, so posted results run there.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_capture);
		holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives in onRequestPermissionsResult, which starts the camera if the
			// surface is already ready.
			requestPermissions(new String[] { Manifest.permission.CAMERA }, PERMISSION_CAMERA);
		} else if (hasSurface) {
			startCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as when the request is interrupted, counts as a denial and closes
		// the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (hasSurface)
				startCamera();
		} else {
			Toast.makeText(this, "获取照相权限失败", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		// The camera is released on every pause; onResume or surfaceCreated opens it again.
		stopCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			startCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		stopCamera();
	}

	private void startCamera() {
		// Returns at once if the camera is already open, so the several callers cannot open it
		// twice.
		if (camera != null)
			return;
		try {
			camera = Camera.open();
			// Camera.open() returns null when there is no back-facing camera; throwing sends that
			// case into the shared failure path below.
			if (camera == null)
				throw new RuntimeException("no back camera");
			Camera.Parameters params = camera.getParameters();
			// Continuous focus is set only when the device lists it; otherwise the default mode is
			// kept.
			if (params.getSupportedFocusModes() != null
					&& params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(params);
			}
			// The preview size is saved for decoding, since the frame bytes carry no dimensions.
			previewWidth = camera.getParameters().getPreviewSize().width;
			previewHeight = camera.getParameters().getPreviewSize().height;
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Asks for exactly one frame; after a failed decode onPreviewFrame's posted task asks
			// again.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			stopCamera();
			Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void stopCamera() {
		if (camera != null) {
			// The callback is cleared first, so no frame is delivered for a camera that is being
			// released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	// 在工作线程中解码一帧, 失败则请求下一帧
	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decoding || data == null)
			return;
		decoding = true;
		// The sizes are copied now, so the worker thread uses the values that match this frame.
		final int width = previewWidth, height = previewHeight;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text = null;
				try {
					// The default preview format stores width × height luminance bytes first,
					// which is all this source reads; the whole frame is scanned.
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
							width, height, false);
					Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
					text = result.getText();
				} catch (Exception e) {
					// 本帧未找到二维码
				}
				final String scanText = text;
				handler.post(new Runnable() {
					@Override
					public void run() {
						decoding = false;
						// On success the text is returned and the screen closes. Otherwise the
						// next frame is requested only if the camera is still open, so nothing is
						// re-armed after onPause.
						if (scanText != null) {
							setResult(RESULT_OK, new Intent().putExtra("scan_result", scanText));
							finish();
						} else if (camera != null) {
							camera.setOneShotPreviewCallback(CaptureActivity.this);
						}
					}
				});
			}
		}).start();
	}
}
