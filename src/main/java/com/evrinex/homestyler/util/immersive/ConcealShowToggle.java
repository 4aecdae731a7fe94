package com.evrinex.homestyler.util.immersive;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.helpers.task.AnimationListenerAdapter;

/**
 * Helps show/hide top and bottom views in an activity making it appear full screen.
 * 
 * Call the constructor to create the class: <code> ConcealShowToggle concShow =
 *  new ConcealShowToggle(Activity activity, View showButtonParentView, boolean showAtTop, View topView, View bottomView); </code>, 
 * then call <code> concShow.onClick(showButtonParentView) </code> to toggle show/hide.
 *
 */
public class ConcealShowToggle implements View.OnClickListener {

	//the topView to be hidden/shown
	private View topView;
	
	//the bottomView to be hidden/shown
	private View bottomView;

	//the main button (separate view) that switches between hide/show
	private View showButton;

	//true if main button is at the top (separate view), false if at the bottom
	private boolean buttonAtTop;
	
	/**
	 * Initialize ConcealShowToggle 
	 * @param activity - the activity, used to inflate the main button
	 * @param buttonParentView - the main button's parent view. When the view is pressed, {@link ConcealShowToggle#onClick(View)
	 * ConcealShowToggle.onClick(buttonParentView)} should be called
	 * @param buttonAtTop - true if the main button is supposed to appear on the top of the screen, false if on the bottom
	 * @param topView - the top view
	 * @param bottomView - the bottom view
	 */
	public ConcealShowToggle(Activity activity, View buttonParentView, boolean buttonAtTop, View topView, View bottomView){

		this.topView = topView;
		this.bottomView = bottomView;
		this.buttonAtTop = buttonAtTop;
		// Without a parent view no show button is created, so onClick skips repositioning and the
		// bars hide and show with no way back except another onClick call.
		if (buttonParentView != null) {
			showButton = createShowButton(activity, buttonParentView, buttonAtTop);
			showButton.setOnClickListener(ConcealShowToggle.this);
		}
	}

	
	/**
	 * Toggles the visibility of the top and bottom views and the show button. 
	 * Call this method when the button's parent (previously set in the class constructor) is pressed, 
	 * passing the button's parent view.
	 * @param v - The button's parent view.
	 */
	@Override
	public void onClick(View v) {

		if (showButton != null) {
		    final int[] location = new int[2];
		    // Aligns the button's right edge with the parent's right edge: with a 1080 px wide
		    // container, the parent at x=900 and 120 px wide, rightMargin = 1080 - 900 - 120 = 60.
		    v.getLocationInWindow(location);
			// The cast holds because createShowButton adds the button through addContentView with
			// FrameLayout.LayoutParams.
			FrameLayout.LayoutParams  footLayout = (FrameLayout.LayoutParams) showButton.getLayoutParams();
			footLayout.rightMargin = ((View)showButton.getParent()).getWidth() - location[0] - v.getWidth();
			showButton.setLayoutParams(footLayout);
		}
		
		// The top view's visibility decides the direction for both bars; the bottom view is
		// consulted only when there is no top view.
		View ref = topView != null ? topView : bottomView;

		// With neither view set, conceal stays true and both toggles are asked to show; each then
		// throws on the null view and the exception is caught and printed.
		boolean conceal = true;
		if (ref != null)
			conceal = ref.getVisibility() != View.VISIBLE;
		// Despite its name, conceal == true means "show": the bars are currently not VISIBLE, so
		// they are brought back.
		toggleBottomView(conceal);
		toggleTopView(conceal);
	}

	/**
	 * Creates the button by inflating it from XML layout and sets its position. 
	 * It is used to show the hidden bars
	 * 
	 * @param activity - the activity used to inflate the button from XML
	 * @param background - the background view from which to take size, margins and padding 
	 * @param buttonAtTop - true if the button should be on top of the screen, false if on the bottom
	 * @return The button view
	 */
	private View createShowButton(final Activity activity, View background, boolean buttonAtTop) {
		// Inflated with a null root, so the layout's own root params are dropped and only the
		// params built here apply.
		View showButton = LayoutInflater.from(activity).inflate(R.layout.conceal_show, null).findViewById(R.id.btnShow);
		// Starts GONE; it only appears once a bar on the same side finishes hiding.
		showButton.setVisibility(View.GONE);

		int gravity = buttonAtTop ? Gravity.TOP : Gravity.BOTTOM;
		FrameLayout.LayoutParams buttonLayoutParams =
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity | Gravity.END);
		
		ViewGroup.LayoutParams params = background.getLayoutParams();
		
		int topMargin = 0, rightMargin = 0, bottomMargin = 0;
		// Margins are read only from LinearLayout or RelativeLayout params; any other parent type
		// leaves all margins at 0.
		if (params instanceof LinearLayout.LayoutParams) {
			topMargin = ((LinearLayout.LayoutParams)params).topMargin;
			rightMargin = ((LinearLayout.LayoutParams)params).rightMargin;
			bottomMargin = ((LinearLayout.LayoutParams)params).bottomMargin;
		}
		else if (params instanceof RelativeLayout.LayoutParams) {
			topMargin = ((RelativeLayout.LayoutParams)params).topMargin;
			rightMargin = ((RelativeLayout.LayoutParams)params).rightMargin;
			bottomMargin = ((RelativeLayout.LayoutParams)params).bottomMargin;
		}
		
		// Only explicit pixel sizes are copied; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
		// negative, so the button keeps WRAP_CONTENT.
		if (params.width > 0)
			buttonLayoutParams.width = params.width;
		if (params.height > 0)
			buttonLayoutParams.height = params.height;
		
		
		// Only the margin on the button's own edge is copied, so it sits where the parent view's
		// edge would have been.
		buttonLayoutParams.rightMargin = rightMargin;
		if (buttonAtTop)
			buttonLayoutParams.topMargin = topMargin;
		else
			buttonLayoutParams.bottomMargin = bottomMargin;

		showButton.setPadding(background.getPaddingLeft(), background.getPaddingTop(),
		background.getPaddingRight(), background.getPaddingBottom());
		
		// Added to the activity's content root, which makes it float over the layout independent
		// of the hidden bars.
		activity.addContentView(showButton, buttonLayoutParams);
		return showButton;
	}
	
	
	/**
	 * Shows/hides the bottom view and then toggles the button visibility (shows it if the bottom view is hidden, hides it otherwise)
	 * @param show - If true, the bottom view is shown, otherwise it is hidden.
	 */
	private void toggleBottomView(boolean show) {

		try {

			if (show) {

				bottomView.setVisibility(View.VISIBLE);
				
				// The button on this side is hidden before the bar slides back in, so both never
				// show at once.
				if (!buttonAtTop && showButton != null) {    			
					showButton.setVisibility(View.GONE);
				}
				
				// Slides in from one full bar height below its resting place to 0.
				TranslateAnimation animation = new TranslateAnimation(0, 0, bottomView.getHeight(), 0);

				animation.setAnimationListener(new AnimationListenerAdapter() {
					@Override
					public void onAnimationStart(Animation animation) {
						if (bottomView != null)
							bottomView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bottomView.setVisibility(View.VISIBLE);
					}
				});
				animation.setDuration(300);
				if(bottomView!=null)
					bottomView.startAnimation(animation);

			} else {

				// The height is read before GONE is set; afterwards layout may collapse it.
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0, bottomView.getHeight());
				// Set GONE before the animation starts; the running animation still draws the
				// slide-out.
				bottomView.setVisibility(View.GONE);

				animation.setAnimationListener(new AnimationListenerAdapter() {
					@Override
					public void onAnimationStart(Animation animation) {
						bottomView.setVisibility(View.GONE);
					}


					@Override
					public void onAnimationEnd(Animation animation) {
						if (bottomView != null)
							bottomView.setVisibility(View.GONE);
						
						// The bottom button appears only at the end of the slide-out, whereas the
						// top button appears at its start.
						if (!buttonAtTop && showButton != null) {    			
							showButton.setVisibility(View.VISIBLE);
						}
					}
				});
				animation.setDuration(300);
				if(bottomView!=null)
					bottomView.startAnimation(animation);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows/hides the top view and then toggles the button visibility (shows it if the top view is hidden, hides it otherwise)
	 * @param show - If true, the top view is shown, otherwise it is hidden.
	 */
	private void toggleTopView(boolean show) {

		try {

			if (show) {

				topView.setVisibility(View.VISIBLE);

				// Negative start offset: the top bar slides down from one full height above.
				TranslateAnimation animation = new TranslateAnimation(0, 0, -topView.getHeight(), 0);
						
				if (buttonAtTop && showButton != null) {
	    			showButton.setVisibility(View.GONE);
				}
			
				animation.setAnimationListener(new AnimationListenerAdapter() {

					@Override
					public void onAnimationStart(Animation animation) {
						if (topView != null)
							topView.setVisibility(View.VISIBLE);
					}


					@Override
					public void onAnimationEnd(Animation animation) {
						topView.setVisibility(View.VISIBLE);
					}

				});
				animation.setDuration(300);
				if(topView!=null)
					topView.startAnimation(animation);

			} else {

				// Height captured before GONE, for the same reason as the bottom bar.
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -topView.getHeight());

				topView.setVisibility(View.GONE);

				animation.setAnimationListener(new AnimationListenerAdapter() {

					@Override
					public void onAnimationStart(Animation animation) {
		    			topView.setVisibility(View.GONE);
		    			// Unlike the bottom side, the top button appears as soon as the slide-out
		    			// starts.
		    			if (buttonAtTop && showButton != null) {
		   					showButton.setVisibility(View.VISIBLE);
		    			}
					}


					@Override
					public void onAnimationEnd(Animation animation) {
						if (topView != null)
							topView.setVisibility(View.GONE);
					}

				});
				animation.setDuration(300);
				if(topView!=null)
					topView.startAnimation(animation);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
