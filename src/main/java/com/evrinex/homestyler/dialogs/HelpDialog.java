/*
 * Shows a full-screen help overlay chosen by type: 1, 2 or 3 picks the 3D item, camera or paint
 * help layout. Tapping the container dismisses it. Dismissing records "notShow" for that type in
 * the default preferences and in AppState's settings map, then reshows parentDialog if it is set.
 * When the context implements OpenCloseListener, it receives onOpen on show and onClose on
 * dismiss.
 */
package com.evrinex.homestyler.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.callbacks.OpenCloseListener;
import com.evrinex.homestyler.controls.TextViewExtended;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;

public class HelpDialog extends BaseDialog{

	/**
	 * parentDialog is set from outside after construction and is shown again when this dialog
	 * closes.
	 */
	public Dialog parentDialog;
	private Context context2;
	private RelativeLayout container;
	private TextViewExtended noteView;

	public HelpDialog(final Context context, final int type){
		
		super(context, R.style.custom_dialog_fullscreen);
		context2 = context;

		// Only types 1, 2 and 3 assign container and noteView, and the lines after the switch use
		// both, so the caller must pass one of these.
		switch(type){

		case 1:

			setContentView(R.layout.help_screen_3d_item);
			container = (RelativeLayout)findViewById(R.id.dialog_container);
			noteView = (TextViewExtended)findViewById(R.id.helpScreen3dItemNote);
		
			break;

		case 2:
			
			setContentView(R.layout.help_screen_camera);
			container = (RelativeLayout)findViewById(R.id.dialog_container);
			noteView = (TextViewExtended)findViewById(R.id.helpScreenCameraNote);
			
			break;
			
		case 3:
			
			setContentView(R.layout.help_screen_paint);
			container = (RelativeLayout)findViewById(R.id.dialog_container);
			noteView = (TextViewExtended)findViewById(R.id.helpScreenPaintNote);
			
			break;
		}

		noteView.setText(R.string.dom_help_screen_3d_item_note);
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		this.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				SharedPreferences.Editor editor = AppUtils2.getDefaultPreferences().edit();
				// Two keys are written, for example "help2" in the preferences and "2" in the
				// settings map for type 2.
				editor.putString("help"+type, "notShow");
				AppState.getInstance().settingsMap.put(String.valueOf(type), "notShow");
				// commit writes the preferences synchronously, before the parent dialog is shown.
				editor.commit();
				if(parentDialog != null) {
					parentDialog.show();
				}
				if (context instanceof OpenCloseListener) ((OpenCloseListener)context).onClose();
			}
		});
			
	}

	@Override
	public void show() {
		super.show();
		// onOpen is called only after super.show returns.
		if (context2 instanceof OpenCloseListener) ((OpenCloseListener)context2).onOpen();
	}

	@Override
	protected boolean showTopBar() {
		return false;
	}

	@Override
	protected boolean shouldFitScreenWidth() {
		return true;
	}
}
