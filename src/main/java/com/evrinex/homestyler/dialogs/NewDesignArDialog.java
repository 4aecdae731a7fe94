/*
 * Full-screen chooser that offers four ways to start a new design: take a camera photo, pick a
 * device image, browse empty rooms, or open the AR view. Each button starts an activity for result
 * from the host activity passed in, so results reach that activity's onActivityResult with the
 * request codes used here. A successful choice then dismisses the dialog. The camera and AR
 * buttons first check that the device reports a camera, and show a toast instead when it does not.
 */
package com.evrinex.homestyler.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evrinex.homestyler.CameraActivity;
import com.evrinex.homestyler.DesignsStreamActivity;
import com.evrinex.homestyler.HomeActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.ar.ARActivity;
import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

public class NewDesignArDialog extends Dialog implements View.OnClickListener {

	public NewDesignArDialog(final Activity activity) {
		super(activity, R.style.DialogFullScreen);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pop_new_design2, null);
		// A dim amount of 0 leaves the host screen at full brightness behind the window.
		getWindow().setDimAmount(0);
		setContentView(view);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // An alpha of 0.96 makes the whole dialog window slightly see-through.
        wlp.alpha = 0.96f;
        window.setAttributes(wlp);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// Start camera, before check existence of camera
		findViewById(R.id.newDesignCameraBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The analytics event is recorded before the camera check, so it is logged even
				// when no camera is found.
				MobclickAgent.onEvent(activity, "camera");
				boolean hasCamera = true;
				PackageManager pm = getContext().getPackageManager();
				// check existence of camera

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
				} else {
					hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
							|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
				}

				if (hasCamera) {
					Intent intent = new Intent(activity, CameraActivity.class);
					if (activity instanceof HomeActivity) {
						// A HomeActivity host gets request code 77 and every other host gets 0, so
						// the host's onActivityResult must match on the code it was given.
						activity.startActivityForResult(intent, 77);
					} else {
						activity.startActivityForResult(intent, 0);
					}
					dismiss();
				} else {
					AppUtils.showToastResource(R.string.no_camera, NewDesignArDialog.this.getContext(), false);
				}
			}
		});

		// Open gallery of system
		findViewById(R.id.newDesignDeviceBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "photos");
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				activity.startActivityForResult(
						Intent.createChooser(intent, getContext().getString(R.string.select_picture)), 55);
				dismiss();
			}
		});

		// Start DesignsStreamActivity showing empty rooms
		findViewById(R.id.emptyRoomsBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Global room type and state version are set before launching, so they are in
				// place when DesignsStreamActivity starts.
				AppCache.roomType = AppCache.RoomType.EmptyRoom;
				AppState.getInstance().version = 2;
				Intent intent = new Intent(activity, DesignsStreamActivity.class);
				// With CLEAR_TOP, an existing DesignsStreamActivity in the task is brought forward
				// and the activities above it are finished, instead of a new copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("itemsType", "4");
				if (activity instanceof DesignsStreamActivity) {
					// A DesignsStreamActivity host finishes itself before the new stream is
					// started. A ProfilePageActivity host has its loginEnabled flag turned off
					// first.
					activity.finish();
				} else if (activity instanceof ProfilePageActivity) {
					((ProfilePageActivity) activity).loginEnabled = false;
				}
				activity.startActivityForResult(intent, 0);
				dismiss();
			}
		});

		findViewById(R.id.ar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// This is the same camera check as the camera button, but no analytics event is
				// recorded for the AR choice.
				boolean hasCamera = true;
				PackageManager pm = getContext().getPackageManager();
				// check existence of camera

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
				} else {
					hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
							|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
				}

				if (hasCamera) {
					// ARActivity uses the same request codes as the camera: 77 for a HomeActivity
					// host, 0 otherwise.
					Intent intent = new Intent(activity, ARActivity.class);
					if (activity instanceof HomeActivity) {
						activity.startActivityForResult(intent, 77);
					} else {
						activity.startActivityForResult(intent, 0);
					}
					dismiss();
				} else {
					AppUtils.showToastResource(R.string.no_camera, NewDesignArDialog.this.getContext(), false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
	}
}
