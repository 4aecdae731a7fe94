/*
 * Popup chooser for starting a new design from a camera photo, a device image or the empty rooms
 * stream. Each button launches an activity for result from the host activity, then dismisses the
 * dialog; the host's onActivityResult receives the request codes below. Tapping the click area
 * closes the dialog without any action. The camera button shows a toast instead when the device
 * reports no camera.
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
import android.view.WindowManager;

import com.evrinex.homestyler.CameraActivity;
import com.evrinex.homestyler.DesignsStreamActivity;
import com.evrinex.homestyler.HomeActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

public class NewDesignDialog extends Dialog implements View.OnClickListener {

	public NewDesignDialog(final Activity activity) {
		super(activity, R.style.MyDialogStyle);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pop_new_design, null);
		// A zero dim amount leaves the host screen at full brightness behind the popup.
		getWindow().setDimAmount(0);
		setContentView(view);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// close dialog
		findViewById(R.id.ll_click_area).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A plain dismiss: no activity is started and no result is sent to the host.
                dismiss();
            }
        });

		// Start camera, before check existence of camera
		findViewById(R.id.newDesignCameraBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
						// Request code 77 goes to a HomeActivity host and 0 to any other host.
						activity.startActivityForResult(intent, 77);
					} else {
						activity.startActivityForResult(intent, 0);
					}
					dismiss();
				} else {
					AppUtils.showToastResource(R.string.no_camera, NewDesignDialog.this.getContext(), false);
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
				// ACTION_OPEN_DOCUMENT, available from API 19, opens the system document picker
				// filtered to images. The chosen image is returned to the host under request code
				// 55.
				intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
				activity.startActivityForResult(
						Intent.createChooser(intent, getContext().getString(R.string.select_picture)), 55);
				dismiss();
			}
		});

		// Start DesignsStreamActivity showing empty rooms
		findViewById(R.id.emptyRoomsBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppCache.roomType = AppCache.RoomType.EmptyRoom;
				// Room type and state version are set globally before DesignsStreamActivity
				// starts. That activity gets itemsType "4" as an extra and is launched with
				// CLEAR_TOP, so an existing instance is reused and the activities above it are
				// cleared.
				AppState.getInstance().version = 2;
				Intent intent = new Intent(activity, DesignsStreamActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("itemsType", "4");
				// A DesignsStreamActivity host finishes itself first; a ProfilePageActivity host
				// has loginEnabled turned off.
				if (activity instanceof DesignsStreamActivity) {
					activity.finish();
				} else if (activity instanceof ProfilePageActivity) {
					((ProfilePageActivity) activity).loginEnabled = false;
				}
				activity.startActivityForResult(intent, 0);
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
	}
}
