/*
 * Captures a room photo with the legacy Camera API and hands it to AnalyzeActivity. onCreate asks
 * for the camera permission when needed; setupViews then inflates the layout, registers the
 * surface callback and an orientation listener and opens the camera, and each surfaceChanged picks
 * preview and picture sizes and starts the preview. While it runs, rotation-vector events keep
 * rotationMatrix current and the orientation listener sets orientationMode, showing a flip warning
 * in place of the capture button. The JPEG callback saves and center-crops the photo and stores it
 * in AppCache, together with pose and field of view when a gyroscope exists, then starts
 * AnalyzeActivity and finishes.
 */
package com.evrinex.homestyler;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import com.evrinex.homestyler.callbacks.OpenCloseListener;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.BitmapUtils;
import com.evrinex.homestyler.util.CachedBitmap;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ServerApiManager;
import com.umeng.analytics.MobclickAgent;

public class CameraActivity extends FragmentActivity implements SensorEventListener, OpenCloseListener
{
	private SurfaceView previewView = null;
	private View captureButton;

	/**
	 * Static, so it is shared by every instance of this activity; setupViews overwrites it with
	 * the holder of the current preview view.
	 */
	private static SurfaceHolder surfaceHolder = null;
	private Camera camera = null;
	private boolean previewing = false;

	private boolean hasFlash;

	private OrientationEventListener orientationListener;
	private final boolean flipEnabled = false;

	/**
	 * Written by the orientation listener as 1 or 0 and read by saveOrientation to choose how
	 * rotationMatrix is remapped.
	 */
	private int orientationMode = 1;

	/**
	 * When false, openCamera leaves the orientation listener disabled; setupViews clears it when a
	 * dialog is shown and onClose sets it again.
	 */
	private boolean autoOrientation = true;

	private Sensor rotationSensor;
	private SensorManager sensorManager;
	/**
	 * Set by the JPEG callback so later rotation events no longer overwrite rotationMatrix.
	 */
	private boolean photoTaken = false;

	private float[] gravityValues = new float[3];
	private final float[] geomagneticValues = new float[3];
	private float[] accelValues = new float[3];
	private final float[] magneticValues = new float[3];
	/**
	 * A 3x3 matrix filled by getRotationMatrixFromVector in onSensorChanged and remapped in
	 * saveOrientation.
	 */
	private final float[] rotationMatrix = new float[9];

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Without the permission no views are built here; onRequestPermissionsResult calls
		// setupViews once request code 1 is granted.
		if (hasCameraPermission())
		{
			setupViews();
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);
		}
	}

	private void setupViews()
	{
		if (AppUtils2.showDialogUnlessHidden(this, 2, false) != null)
		{
			autoOrientation = false;
		}

		hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		setContentView(R.layout.camera);

		final RelativeLayout flipWarnLayout = (RelativeLayout) findViewById(R.id.flip_warn_main_rl);
		flipWarnLayout.setVisibility(View.GONE);

		captureButton = findViewById(R.id.btnCapture);
		previewView = (SurfaceView) findViewById(R.id.preview);
		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Fixed when setupViews runs and captured by the listener: 1 when the display's natural
		// orientation is portrait, 2 when it is landscape.
		final int mode = computeOrientation();
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME)
		{
			@Override
			public void onOrientationChanged(int degrees)
			{
				// In mode 1, readings from 240 to 300 degrees inclusive hide the warning and set
				// orientationMode 1; any other reading, including 0 for upright and the -1
				// reported when the device lies flat, shows it and sets 0.
				if (mode == 1)
				{
					if (degrees <= 300 && degrees >= 240)
					{
						hideFlipWarning();
						orientationMode = 1;
					}
					else
					{
						showFlipWarning();
						orientationMode = 0;
					}
				}
				else if (mode == 2)
				{
					// In mode 2, readings strictly between 30 and 330 show the warning and set
					// orientationMode 1; readings near 0, such as 10, 350 or the flat value -1,
					// hide it and set 0.
					if (degrees > 30 && degrees < 330)
					{
						showFlipWarning();
						orientationMode = 1;
					}
					else
					{
						hideFlipWarning();
						orientationMode = 0;
					}
				}
			}

			private void showFlipWarning()
			{
				flipWarnLayout.setVisibility(View.VISIBLE);
				captureButton.setVisibility(View.GONE);
			}

			private void hideFlipWarning()
			{
				flipWarnLayout.setVisibility(View.GONE);
				captureButton.setVisibility(View.VISIBLE);
			}
		};

		// The camera is still null on first setup; openCamera also enables the orientation
		// listener, which only exists from this point on.
		if (camera == null)
		{
			openCamera();
		}
	}

	/**
	 * A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270, means the
	 * natural orientation is landscape and returns 2; every other combination returns 1.
	 */
	public int computeOrientation()
	{
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Configuration config = this.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 2)
		{
			finish();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Only rotation-vector events update the matrix, and only until the photo is taken, so
		// saveOrientation reads the last pose reported before the JPEG arrived.
		if (!photoTaken && event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
		{
			try
			{
				SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

			}
			catch (Exception e)
			{
				// retry with only the first three rotation vector components
				float[] temp = new float[3];
				// Vectors of three values or fewer are not retried; the exception is dropped and
				// rotationMatrix keeps its previous contents.
				if (event.values.length > 3)
				{
					temp[0] = event.values[0];
					temp[1] = event.values[1];
					temp[2] = event.values[2];
					SensorManager.getRotationMatrixFromVector(rotationMatrix, temp);
				}
			}

		}
	}

	private void initRotationSensor()
	{
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
	}

	@Override
	public void onStop()
	{

		// After onPause the camera is already null and previewing false, so usually only the
		// sensor unregistration takes effect here.
		if (previewing)
		{
			camera.stopPreview();
		}

		if (camera != null)
		{
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}

		previewing = false;
		DebugLog.logContextExit(this);
		super.onStop();

		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
	}

	public void onResume()
	{
		super.onResume();
		if (hasCameraPermission())
		{
			if (camera == null)
			{
				openCamera();
				// A surface that outlived the pause gets no new surfaceChanged, so the new camera
				// is set up on it here as surfaceChanged would.
				if (previewView != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
				{
					surfaceCallback.surfaceChanged(surfaceHolder, 0, previewView.getWidth(), previewView.getHeight());
				}
			}
		}
	}

	private void openCamera()
	{

		try
		{
			// Camera.open() returns null when there is no back-facing camera, in which case camera
			// 0 is opened; any exception, including a failed open, leads to the error toast and
			// finishing.
			camera = Camera.open();

			if (camera == null)
			{
				camera = Camera.open(0);
			}

			camera.setPreviewCallback(null);
			initRotationSensor();
			if (orientationListener != null && autoOrientation)
			{
				orientationListener.enable();
			}

			// Asks for rotation updates every 10000 microseconds, about 100 per second.
			sensorManager.registerListener(this, rotationSensor, 10000);
		}
		catch (Exception e)
		{
			showCameraError();
		}
	}

	private void showCameraError()
	{
		// Passes showToast a thread whose run waits 3000 ms and then finishes the activity on the
		// UI thread.
		AppUtils.showToast(this.getString(R.string.error_initializing_camera), this, new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					sleep(3000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						CameraActivity.this.finish();
					}
				});
			}
		}, false);
	}

	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		// Releasing the camera here pairs with onResume, which reopens it and reconfigures the
		// preview when the surface survived.
		if (previewing)
		{
			camera.stopPreview();
		}

		if (camera != null)
		{
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}

		previewing = false;
		super.onPause();

		// Stops warnings and rotation updates while paused; openCamera turns both back on.
		if (orientationListener != null)
		{
			orientationListener.disable();
		}

		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (previewing)
		{
			camera.stopPreview();
		}

		if (camera != null)
		{
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}

		previewing = false;
		super.onDestroy();

		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
	}

	// Largest supported preview size not exceeding the surface in both dimensions,
	// whose aspect ratio is at least as close to the surface's
	protected Camera.Size findPreviewSize(int width, int height, Camera.Parameters parameters)
	{
		Camera.Size result = null;
		// A size is skipped only when it is larger in both dimensions. A later size replaces the
		// pick only if its area is no smaller and its ratio is no further from width/height, so
		// the outcome depends on list order. For a 1920x1080 surface (1.78) and sizes 640x480,
		// 1280x720, 1600x1200: 1280x720 (1.78) replaces 640x480, and 1600x1200 (1.33) does not
		// replace it. With no candidate the result is null.
		float ratio = (float) width / height;

		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{

			if (size.width > width && size.height > height)
			{
				continue;
			}

			if (result == null)
			{
				result = size;
			}
			else
			{
				int sizeArea = size.width * size.height;
				int resultArea = result.width * result.height;

				float newRatio = (float) size.width / size.height;
				float oldRatio = (float) result.width / result.height;
				if (sizeArea >= resultArea && Math.abs(ratio - newRatio) <= Math.abs(ratio - oldRatio))
				{
					result = size;
				}
			}
		}

		return result;
	}


	// Largest supported picture size within twice the surface size,
	// whose aspect ratio is at least as close to the surface's
	protected Camera.Size findPictureSize(int width, int height, Camera.Parameters parameters)
	{
		Camera.Size result = null;
		float ratio = (float) width / height;

		for (Camera.Size size : parameters.getSupportedPictureSizes())
		{

			// Unlike the preview search, a size is skipped when either side exceeds twice the
			// surface side; a 1280x720 surface accepts up to 2560x1440.
			if (size.width > width * 2 || size.height > height * 2)
			{
				continue;
			}

			if (result == null)
			{
				result = size;
			}
			else
			{
				int sizeArea = size.width * size.height;
				int resultArea = result.width * result.height;

				float newRatio = (float) size.width / size.height;
				float oldRatio = (float) result.width / result.height;
				if (sizeArea >= resultArea && Math.abs(ratio - newRatio) <= Math.abs(ratio - oldRatio))
				{
					result = size;
				}
			}
		}

		Logger.debug("_TESTING_", "result Image " + result);
		return result;
	}

	private void configureCamera(int width, int height)
	{
		if (camera != null && surfaceHolder.getSurface() != null)
		{
			try
			{
				// A failed setPreviewDisplay is only logged and toasted; the sizes below are still
				// applied.
				camera.setPreviewDisplay(surfaceHolder);
			}
			catch (Throwable t)
			{
				Logger.errorWithException("AUTODESK", "PreviewDemo-surfaceCallback - Exception in setPreviewDisplay()", t);
				Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
			}

			Camera.Parameters parameters = camera.getParameters();
			Camera.Size previewSize = findPreviewSize(width, height, parameters);
			Camera.Size pictureSize = findPictureSize(width, height, parameters);

			// With no fitting size the camera cannot be set up, so the error path shows the toast
			// and finishes.
			if (previewSize == null || pictureSize == null)
			{
				showCameraError();
				return;
			}

			String picSizes = "";
			List<Camera.Size> list = parameters.getSupportedPictureSizes();
			for (Camera.Size size : list)
			{
				picSizes = picSizes + "," + size.width + "x" + size.height;
			}

			parameters.setPreviewSize(previewSize.width, previewSize.height);
			parameters.setPictureSize(pictureSize.width, pictureSize.height);

			List<String> focusModes = parameters.getSupportedFocusModes();
			// Continuous picture focus is requested only when the device lists it, because
			// setParameters rejects unsupported values.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}

			camera.setParameters(parameters);
		}
	}

	private void startPreview()
	{
		try
		{
			if (camera != null)
			{
				// Each call enables the capture button and installs a fresh click listener on it;
				// previewing becomes true even when camera is null.
				camera.startPreview();
				captureButton.setEnabled(true);
				captureButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								ServerApiManager.getInstance().showBlockingLoadingDialog(CameraActivity.this);
							}
						});

						// Disabling the button blocks a second takePicture while one is pending;
						// the failure path below re-enables it and dismisses the loading dialog.
						captureButton.setEnabled(false);

						try
						{
							Camera.Parameters parameters = camera.getParameters();
							camera.setParameters(parameters);
						}
						catch (Exception e)
						{
							AppUtils.printError(CameraActivity.this, e);
						}

						try
						{
							System.gc();
							System.runFinalization();
							System.gc();
							camera.takePicture(shutterCallback, rawCallback, jpegCallback);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							captureButton.setEnabled(true);
							ServerApiManager.getInstance().dismissLoadingDialog();
							AppUtils.showToastResource(R.string.error_taking_picture, CameraActivity.this, false);
						}
					}
				});
			}

			previewing = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showCameraError();
		}
	}


	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
		@Override
		public void onShutter()
		{
		}
	};


	Camera.PictureCallback rawCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] arg0, Camera arg1)
		{
		}
	};

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte img[], Camera cam)
		{
			photoTaken = true;
			captureButton.setEnabled(false);
			camera.stopPreview();
			// save original to file
			Bitmap ba = BitmapFactory.decodeByteArray(img, 0, img.length);

			Time f = new Time();
			f.set(System.currentTimeMillis());
			// Names the saved file from the local time in month-day-year_hour:minute:second form.
			String fn = f.format("%m-%d-%Y_%H:%M:%S");
			AppUtils.saveBitmap(ba, "IMG_" + fn, "jpg", Bitmap.CompressFormat.JPEG, 100, getBaseContext());

			// crop to view box
			if (AppCache.getViewWidth() == 0 || AppCache.getViewHeight() == 0)
			{
				Display display = getWindowManager().getDefaultDisplay();
				AppCache.setViewWidth(display.getWidth());
				AppCache.setViewHeight(display.getHeight());
			}

			Bitmap cropped = BitmapUtils.centerCrop(ba, AppCache.getViewWidth(), AppCache.getViewHeight());

			Intent i = new Intent(CameraActivity.this, AnalyzeActivity.class);

			// Each new snapshot starts at zoom 1.0, and renderScale is copied from it.
			AppCache.setZoomLevel(1.0f);
			AppCache.renderScale = AppCache.getZoomLevel();
			AppCache.resetState();
			AppCache.setSnapshot(new CachedBitmap(cropped));

			// Without a gyroscope no pose or field of view is stored, and the photo is passed on
			// marked "gallery" instead of "camera".
			if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null)
			{
				Logger.debug("_TESTING_", "Gyroscope not found");
				i.putExtra("from", "gallery");
			}
			else
			{
				Logger.debug("_TESTING_", "Gyroscope  found");

				saveOrientation(cropped);
				i.putExtra("from", "camera");


			}
			ServerApiManager.getInstance().dismissLoadingDialog();
			CameraActivity.this.startActivityForResult(i, 0);
			finish();
		}
	};

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceCreated(SurfaceHolder arg0)
		{
		}

		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
		{
			// Runs on every size or format change, reconfiguring and restarting the preview each
			// time.
			if (camera != null)
			{
				try
				{
					configureCamera(arg2, arg3);
					startPreview();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					camera.cancelAutoFocus();
					showCameraError();
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder arg0)
		{
		}
	};

	private void saveOrientation(Bitmap cropped)
	{
		final float[] inR = new float[9];
		// orientationMode 1 remaps the device axes using Z and minus X, and orientationMode 0
		// using X and Z. getOrientation then yields azimuth, pitch and roll in radians, which
		// become the anchor point.
		if (orientationMode == 1)
		{
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, inR);
		}
		else if (orientationMode == 0)
		{
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, inR);
		}

		final float[] orientationValues = new float[3];
		SensorManager.getOrientation(inR, orientationValues);

		AppCache.setAnchorPoint(orientationValues);

		Camera.Parameters parameters = camera.getParameters();

		// Zoom ratios are in hundredths, so 100 means no zoom; getZoomRatios has one entry per
		// zoom index and getZoom is the current index.
		double ratio = 100;
		if (parameters.isZoomSupported())
		{
			ratio = parameters.getZoomRatios().get(parameters.getZoom());
		}

		// Example: a 60 degree vertical angle and a 4:3 crop (aspect 1.333) give tan(30°)=0.577,
		// so the horizontal angle is 2·atan(0.770) ≈ 75.2 degrees; at zoom ratio 200 the vertical
		// angle narrows to 2·atan(0.289) ≈ 32.2 degrees.
		double imageAspect = (double) cropped.getWidth() / (double) cropped.getHeight();
		// vertical viewing angle in radians
		double vva = Math.toRadians(parameters.getVerticalViewAngle());

		// horizontal viewing angle in radians
		double hva = 2 * Math.atan(imageAspect * Math.tan(vva / 2));

		// vertical viewing angle, in radians, considering the zoom

		double vvacropped = 2 * Math.atan(100 * Math.tan(vva / 2) / ratio);

		// the horizontal viewing angle, in radians, considering the zoom
		double hvacropped = 2 * Math.atan(100 * Math.tan((hva / 2)) / ratio);

		// the fields of view the room camera reads: cameraFovY vertical, cameraFovX horizontal
		AppCache.cameraFovY = (float) vvacropped;
		AppCache.cameraFovX = (float) hvacropped;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onOpen()
	{
		// Opening stops orientation updates; closing turns automatic orientation back on and
		// restarts them, while the warning stays as last set.
		if (orientationListener != null)
		{
			orientationListener.disable();
		}
	}

	@Override
	public void onClose()
	{
		autoOrientation = true;
		if (orientationListener != null)
		{
			orientationListener.enable();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		DebugLog.logContext(this);
	}

	private boolean hasCameraPermission()
	{
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// An empty grantResults, which arrives when the request is interrupted, counts as
				// a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setupViews();
				}
				else
				{
					showPermissionDenied();
				}
				break;
		}
	}

	private void showPermissionDenied()
	{
		// When the system would still show the permission prompt, ENABLE restarts this activity so
		// onCreate asks again; otherwise it opens the app's settings page. Any dismissal,
		// including through either button, finishes this activity.
		final boolean showCameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.camera_permission_deny_reminder);
		if (showCameraRationale)
		{
			builder.setPositiveButton("ENABLE ", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final Intent i = new Intent(CameraActivity.this, CameraActivity.class);
					startActivity(i);
					dialog.dismiss();
				}
			});
		}
		else
		{
			builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openAppSettings();
					dialog.dismiss();
				}
			});
		}

		builder.setNegativeButton(R.string.cancel_cap, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.create();
		builder.show().setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				finish();
			}
		});
	}

	private void openAppSettings()
	{
		final Intent intent = new Intent();
		// The application details settings screen exists only from Gingerbread on; on older
		// versions nothing is opened.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
}
