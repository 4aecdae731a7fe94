/*
 * Small pop-up with no title and no dim behind it, placed at a given screen point, offering walls
 * or floor. Either choice dismisses the pop-up and calls the ToolActivity's showColorPicker, with
 * true, true for walls and false, false for floor.
 */
package com.evrinex.homestyler.controls.colorPicker;

import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.ToolActivity;
import com.evrinex.homestyler.util.immersive.ImmersiveDialog;

public class WallOrFloorDialog extends ImmersiveDialog {

	private ToolActivity activity; 

	public WallOrFloorDialog(ToolActivity context, float x, float y) {
		super(context);	
		activity = context;
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.wall_or_floor_popup);
        
        Window ngWindow = getWindow();
        // With no window the positioning is skipped, so the dialog keeps its default placement.
        if (ngWindow != null){
        	ngWindow.setDimAmount(0); //no dim effect behind the pop-up
        	initDialogCoordinate(ngWindow, x, y);
        }
        
        LinearLayout llWalls = (LinearLayout) findViewById(R.id.llWallOrFloorWalls);
        llWalls.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				WallOrFloorDialog.this.activity.showColorPicker(true, true);	
			}
		});
        
        LinearLayout llFloor = (LinearLayout) findViewById(R.id.llWallOrFloorFloor);
        llFloor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				WallOrFloorDialog.this.activity.showColorPicker(false, false);	
			}
		});
				
	}
	
	/**
	 * With top-start gravity, lp.x and lp.y are offsets from the top-left corner, so the pop-up's
	 * corner goes to the point minus the dimen offsets; for example, x 500 with an x offset of 40
	 * gives lp.x 460.
	 */
	private void initDialogCoordinate(Window dialogWindow, float x, float y) {
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.START | Gravity.TOP); //anchor from top/left corner
        
		// getDimension returns pixels, and the int cast drops the fraction before the subtraction.
		float xCorrectionOffset = (int)this.activity.getResources().getDimension(R.dimen.dialog_coordinate_offset_x);
		float xPos = x - xCorrectionOffset;
		float yCorrectionOffset = (int)this.activity.getResources().getDimension(R.dimen.dialog_coordinate_offset_y);
		float yPos = y - yCorrectionOffset;
        lp.x = (int)xPos; 
        lp.y = (int)yPos;
        dialogWindow.setAttributes(lp);
	}
}
