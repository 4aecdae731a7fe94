/*
 * Builds a bordered dialog frame from hook methods that subclasses override. The constructor
 * inflates a shared base layout and places the subclass content inside its inner container. It
 * then sizes, positions and decorates the frame from the resource ids the hooks return. Every hook
 * here returns 0 or a fixed flag, and a 0 id means "not used"; with a zero content layout id the
 * constructor sets no content view at all. The hooks run inside this constructor, before any
 * subclass field initializer or constructor body, so overrides can only return constants.
 */
package com.evrinex.homestyler.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppCache;

public class BaseDialog extends Dialog{

	private Context context;
	
	protected int getContentLayoutId() {
		return 0;
	}
	
	protected int getWidthDimenId() {
		return 0;
	}
	
	protected int getHeightDimenId() {
		return 0;
	}
	
	protected int getTopMarginDimenId() {
		return 0;
	}
	
	protected int getLeftIconId() {
		return 0;
	}
	
	protected int getTitleStringId() {
		return 0;
	}
	
	protected int getTitleColorId()
	{
		return 0;
	}
	
	protected int getDividerDrawableId() {
		return 0;
	}
	
	protected boolean showBackButton() {
		return false;
	}

	protected boolean showTopBar(){
		return true;
	}
	
	protected boolean shouldFitScreenWidth(){
		return false;
	}
	
	public BaseDialog(Context context, int theme) {
		super(context, theme);
		// Touching outside the dialog window cancels it.
		setCanceledOnTouchOutside(true);

		this.context = context;

		if (getContentLayoutId() != 0) {
			//inflate the base content
			setContentView(R.layout.homestyler_base_dialog);

			//inflate the content (what you want to have inside the dialog border) inside the container layout(border)
			ViewGroup container = (ViewGroup) findViewById(R.id.homestylerInnerContainer);
			// Inflating with the container as parent attaches the content to it. The subclass's
			// views can then be found with findViewById on this dialog as soon as the super
			// constructor returns.
			this.getLayoutInflater().inflate(getContentLayoutId(), container);

			//get all the control
			LinearLayout dialogContainer = (LinearLayout) findViewById(R.id.homestylerDialogContainer);
			ImageButton backBtn = (ImageButton) findViewById(R.id.homestylerBtnBack);
			Button titleBtn = (Button) findViewById(R.id.homestylerBtnTitle);
			View borderLineView = findViewById(R.id.homestylerBorderLine);
			FrameLayout mainContainer = (FrameLayout) findViewById(R.id.homestylerInnerContainer);
			RelativeLayout topBarContainer = (RelativeLayout) findViewById(R.id.homestylerDialogTopBar);

			// The border line starts hidden and is shown again only when getDividerDrawableId
			// returns a nonzero id.
			borderLineView.setVisibility(View.GONE);

			//calculate width and heigth
			int width = getWidthDimenId() == 0 ? 0 : (int) this.context.getResources().getDimension(getWidthDimenId());
			// getDimension returns pixels already scaled for screen density, and the value is
			// truncated to int.
			int height = getHeightDimenId() == 0 ? 0 : (int) this.context.getResources().getDimension(getHeightDimenId());

			int unscaledWidth;
			int unscaledHeight;

			// A zero size becomes WRAP_CONTENT, and a size larger than the cached view size
			// becomes MATCH_PARENT. For example, a 600 px width with a cached view width of 500
			// becomes MATCH_PARENT, while 400 px stays 400.
			if (height ==0)
			{
				unscaledHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
			}
			else
			{
				if (height > AppCache.getViewHeight()) {
					unscaledHeight = FrameLayout.LayoutParams.MATCH_PARENT;
				}
				else{
					unscaledHeight = height;
				}
			}
			if (width == 0)
			{
				unscaledWidth = FrameLayout.LayoutParams.WRAP_CONTENT;
			}
			else
			{
				if (width > AppCache.getViewWidth()) {
					unscaledWidth = FrameLayout.LayoutParams.MATCH_PARENT;
				}
				else
				{
					unscaledWidth = width;
				}
			}
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(unscaledWidth, unscaledHeight);
			// The top margin applies only when both the id and the resolved dimension are nonzero.
			// Then the window is pinned to the top center and the frame is pushed down by the
			// margin; otherwise the window is centered.
			if (getTopMarginDimenId() != 0 && this.context.getResources().getDimension(getTopMarginDimenId())!=0)
			{
				layoutParams.topMargin = (int)this.context.getResources().getDimension(getTopMarginDimenId());
				//set the gravity of the dialog to top center
				this.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			}
			else
			{
				//set the gravity of the dialog to center
				this.getWindow().setGravity(Gravity.CENTER);
			}
			// The window and the frame get the same width and height, so the window fits the
			// frame.
			this.getWindow().setLayout(unscaledWidth, unscaledHeight);
			dialogContainer.setLayoutParams(layoutParams);
			
			//check if we need to enable the back button
			
			if (showBackButton())
			{
				// The back button calls dismiss rather than cancel, so a cancel listener set on
				// the dialog is not run by it.
				backBtn.setVisibility(View.VISIBLE);
				backBtn.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						BaseDialog.this.dismiss();
					}
				});
			}
			
			//check if we have an icon to be displayed
			if (getLeftIconId() != 0)
			{
				titleBtn.setCompoundDrawablesWithIntrinsicBounds(getLeftIconId(), 0, 0, 0);
			}
			
			//check if we have a title to be displayed
			if (getTitleStringId() != 0)
			{
				// The title color is read only when a title string is set, so a subclass that
				// returns a title id must also return a valid color id.
				titleBtn.setText(this.context.getResources().getString(getTitleStringId()));
				titleBtn.setTextColor(this.context.getResources().getColor(getTitleColorId()));
			}
			if (getDividerDrawableId()!=0)
			{
				//check if we have a title divider to be displayed
				borderLineView.setVisibility(View.VISIBLE);
			}
			
			// The top bar is visible by default; a subclass hides it by overriding showTopBar to
			// return false.
			if(showTopBar())
			{
				topBarContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				topBarContainer.setVisibility(View.GONE);
			}
			
			if (shouldFitScreenWidth() && AppCache.gridOffset == 0){
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
			    wm.getDefaultDisplay().getMetrics(metrics);
			    @SuppressWarnings("unused")
				int grid = metrics.widthPixels;
			    @SuppressWarnings("unused")
				int cam = AppCache.getViewHeight();
			}
			dialogContainer.invalidate();
		}
	}
}
