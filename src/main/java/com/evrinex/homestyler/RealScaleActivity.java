/*
 * Full-screen screen where the user states the real length of a span marked in a 3D scene. It
 * stacks a snapshot image, a SceneView drawn by the renderer handed over through AppCache, a
 * floating length label, three draggable arrow buttons that the renderer positions, a unit wheel
 * and a bottom bar. The span's length in metres is scale times computeScale(). The wheel, the unit
 * buttons and updateValueText share the displayed value through wholeUnits, fractionUnits and
 * metricMode. Done stores scale as AppCache's zoom level, then either returns to the caller or
 * opens ToolActivity.
 */
package com.evrinex.homestyler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.controls.IconAndTextViewExtended;
import com.evrinex.homestyler.controls.ImageOverlay;
import com.evrinex.homestyler.room3d.AnalyzeSceneRenderer;
import com.evrinex.homestyler.room3d.SceneView;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.umeng.analytics.MobclickAgent;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class RealScaleActivity extends Activity implements ResultListener {

    /**
     * Multiplier on computeScale() that gives the span's length in metres. It is loaded from
     * AppCache.getZoomLevel(), rewritten whenever a wheel stops, and passed to the renderer while
     * an arrow is dragged.
     */
    private double scale = 1;

    private TextView valueText;

    private SceneView sceneView;

    private IconAndTextViewExtended cancelButton;

    /**
     * Draggable arrow handles tagged "top", "middle" and "bottom". Each is registered as a label
     * view on the renderer, which places and moves them.
     */
    public ImageButton topButton;

    public ImageButton middleButton;

    public ImageButton bottomButton;

    private FrameLayout rootLayout;

    /**
     * Shows backgroundBitmap; the image is set again on each onResume.
     */
    private ImageOverlay overlay;

    private RelativeLayout helpLayout;

    /**
     * Whole-unit wheel: it shows metres with metersAdapter and feet with feetAdapter.
     */
    WheelView meterWheel;

    WheelView cmWheel;

    NumericWheelAdapter metersAdapter;

    NumericWheelAdapter centimetersAdapter;

    /**
     * Used when the metre wheel is at 0, so the smallest metric length is 0.30 m. Item index i
     * means i + 30 cm.
     */
    NumericWheelAdapter centimetersFromThirtyAdapter;

    /**
     * Starts at 1, so the wheel index is feet minus one.
     */
    NumericWheelAdapter feetAdapter;

    NumericWheelAdapter inchesAdapter;

    private AnalyzeSceneRenderer renderer = null;

    private IconAndTextViewExtended doneButton;

    private Bitmap backgroundBitmap;

    /**
     * True only when the launch extra "from" equals "tool"; it decides what Done does.
     */
    private boolean fromTool = false;

    /**
     * Non-null exactly while the wheel is shown; the runner button toggles the wheel on this.
     */
    private RelativeLayout wheelLayout;

    // Bottom buttons:
    private Button cmButton;

    private Button ftButton;

    private TextView cmLabel;

    private TextView meterLabel;

    private IconAndTextViewExtended runnerButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the renderer from AppCache there is nothing to measure, so the activity closes
        // at once.
        renderer = AppCache.sceneRenderer;
        if (renderer == null) {
            finish();
        } else {

            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);


            backgroundBitmap = AppCache.getSnapshotBitmap();

            // The launching intent must carry a "from" extra; a missing bundle or value makes the
            // lines below throw.
            Bundle extra = getIntent().getExtras();

            Object obj = extra.get("from");

            if (obj.equals("tool")) {
                fromTool = true;
            } else {
                fromTool = false;
            }

            rootLayout = new FrameLayout(getApplication());

            overlay = new ImageOverlay(this);
            rootLayout.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            sceneView = new SceneView(renderer, this, 16, 8, false);
            sceneView.setZOrderMediaOverlay(true);
            rootLayout.addView(sceneView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            renderer.updateCubeGeometry();

            // setupImageButtons creates valueText, and setupButtons creates the adapters, the unit
            // buttons and runnerButton. updateValueText and showWheel below need all of them, so
            // this order must hold.
            setupImageButtons();

            setupButtons(inflater);

            scale = AppCache.getZoomLevel();

            // Special regions start in feet and inches; all others start in metres.
            if (AppUtils2.isSpecialRegion()) {
                metricMode = false;
            } else {
                metricMode = true;
            }

            // wholeUnits and fractionUnits are still 0 here, so this shows a zero length until the
            // click below syncs them.
            updateValueText();

            showWheel(inflater);

            showHelp();

            // Start in the regional unit mode:
            cmButton.setEnabled(false);
            ftButton.setEnabled(false);
            // Both unit buttons start disabled, and metricMode is inverted so the matching click
            // handler passes its guard and runs the full switch. That switch syncs the values,
            // loads the wheels, sets the labels and text, and enables the other button;
            // performClick calls the listener even on a disabled button. For example, in a special
            // region metricMode becomes true here, ftButton's handler sees it, switches to feet
            // and enables cmButton.
            if (!metricMode) {
                metricMode = true;
                ftButton.performClick(); // click will flip metric mode
            } else {
                metricMode = false;
                cmButton.performClick(); // same here
            }
        }
    }

    private void setupButtons(final LayoutInflater inflater) {
        View bottomButtonsLayout = inflater.inflate(
                R.layout.real_scale_buttons, null);

        LayoutParams paramsFrame = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        // Placed along the bottom edge, over the scene.
        rootLayout.addView(bottomButtonsLayout, paramsFrame);
        //
        // This is used to prevent the user from changing the scene by touching the background:
        //
        bottomButtonsLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                boolean result = false;

                // Returning true only for down events claims the whole gesture for this bar, so it
                // never reaches the scene below. Every other action returns false.
                if (me.getAction() == MotionEvent.ACTION_DOWN ||
                        me.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                    result = true;
                } else if (me.getAction() == MotionEvent.ACTION_UP) {
                } else if (me.getAction() == MotionEvent.ACTION_POINTER_UP) {

                }
                return result;
            }

        });

        // When the root becomes the content view it already holds the overlay, scene, label,
        // arrows and bottom bar. showWheel and showHelp add their views later.
        setContentView(rootLayout);

        doneButton = (IconAndTextViewExtended) bottomButtonsLayout
                .findViewById(R.id.btnDone);
        cancelButton = (IconAndTextViewExtended) bottomButtonsLayout
                .findViewById(R.id.btnCancel);

        cmButton = (Button) bottomButtonsLayout.findViewById(R.id.btnCm);
        ftButton = (Button) bottomButtonsLayout.findViewById(R.id.btnFt);
        runnerButton = (IconAndTextViewExtended) bottomButtonsLayout.findViewById(R.id.real_scale_runner_btn);

        // The adapter ranges match the clamps in syncCmFromScale and syncFeetFromScale: 0–19 m,
        // 0–99 cm, 30–99 cm, 1–64 ft and 0–11 in.
        metersAdapter = new NumericWheelAdapter(this, 0, 19);
        centimetersAdapter = new NumericWheelAdapter(this, 0, 99);
        centimetersFromThirtyAdapter = new NumericWheelAdapter(this, 30, 99);
        feetAdapter = new NumericWheelAdapter(this, 1, 64); // feet start with 1
        inchesAdapter = new NumericWheelAdapter(this, 0, 11);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Room corners are refreshed from the room bounds only when the renderer has box
                // corners.
                if (renderer.boxCorners != null) {
                    AppCache.setRoomCorners(AppCache.getRoomBounds());
                }

                // Coming from the tool screen, the old zoom level is kept as renderScale before
                // the new scale replaces it, and result code 25 returns to the caller. Otherwise
                // the scale is stored and ToolActivity is opened with result code 35. In that
                // branch fromTool is false, so "source" is always "gallery".
                if (fromTool) {
                    AppCache.renderScale = AppCache.getZoomLevel();
                    AppCache.setZoomLevel((float) scale);
                    setResult(25);
                    finish();
                } else {
                    AppCache.setZoomLevel((float) scale);

                    Intent activityIntent = new Intent(RealScaleActivity.this, ToolActivity.class);
                    if (fromTool) {
                        activityIntent.putExtra("source", "tool");
                    } else {
                        activityIntent.putExtra("source", "gallery");
                    }
                    setResult(35);
                    startActivityForResult(activityIntent, 0);
                    finish();
                }
            }
        });

        cmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when leaving feet mode, so clicking again while in metres does
                // nothing.
                if (!metricMode) {
                    syncCmFromScale();
                    metricMode = true;
                    if (meterWheel != null) {
                        meterWheel.setViewAdapter(metersAdapter);
                        meterWheel.setCurrentItem(wholeUnits, false);
                    }
                    if (cmWheel != null) {
                        // Under 1 m the 30-based adapter is used at index fractionUnits - 30.
                        // syncCmFromScale keeps fractionUnits at 30 or more in that case, so the
                        // index is never negative.
                        if (wholeUnits != 0) {
                            cmWheel.setViewAdapter(centimetersAdapter);
                            cmWheel.setCurrentItem(fractionUnits, false);
                        } else {
                            cmWheel.setViewAdapter(centimetersFromThirtyAdapter);
                            cmWheel.setCurrentItem(fractionUnits - 30, false);
                        }
                    }
                    updateValueText();

                    cmButton.setEnabled(false);

                    ftButton.setEnabled(true);
                    meterLabel.setText(getResources().getString(
                            R.string.real_scale_m));
                    cmLabel.setText(getResources().getString(
                            R.string.real_scale_cm));
                }
            }
        });

        ftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (metricMode) {
                    syncFeetFromScale();
                    metricMode = false;
                    if (meterWheel != null) {
                        meterWheel.setViewAdapter(feetAdapter);
                        // The index is feet minus one because feetAdapter starts at 1.
                        // syncFeetFromScale keeps wholeUnits at least 1, so the index is never
                        // negative.
                        meterWheel.setCurrentItem(wholeUnits - 1, false);
                    }
                    if (cmWheel != null) {
                        cmWheel.setViewAdapter(inchesAdapter);
                        cmWheel.setCurrentItem(fractionUnits, false);
                    }
                    updateValueText();

                    cmButton.setEnabled(true);

                    ftButton.setEnabled(false);
                    meterLabel.setText(getResources().getString(
                            R.string.real_scale_ft));
                    cmLabel.setText(getResources().getString(
                            R.string.real_scale_inch));

                }
            }
        });

        runnerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wheelLayout == null) {
                    showWheel(inflater);
                } else {
                    removeWheel();
                }
            }
        });

        // With the grid enabled, both unit buttons get a fixed width of 100 px and full height,
        // since -1 is MATCH_PARENT.
        if (AppCache.gridEnabled) {
            cmButton.setLayoutParams(new LinearLayout.LayoutParams(100, -1));
            ftButton.setLayoutParams(new LinearLayout.LayoutParams(100, -1));
        }

    }

    /**
     * Value shown on the wheels: metres and centimetres in metric mode, feet and inches otherwise.
     * The wheel listener, the unit buttons and updateValueText all read and write it.
     */
    int wholeUnits = 0;

    int fractionUnits = 0;

    /**
     * Set in onCreate from the region and flipped by the unit buttons.
     */
    boolean metricMode = true;

    /**
     * Pads fractions below 10 with a zero: 1 and 5 give "1.05 m", and 5 and 3 give "5' 03''". The
     * same text goes to the runner button's second line and to the floating label.
     */
    private void updateValueText() {
        if (metricMode) {
            String s;
            if (fractionUnits < 10) {
                s = wholeUnits + ".0" + fractionUnits + " " + getResources().getString(R.string.real_scale_m);
            } else {
                s = wholeUnits + "." + fractionUnits + " " + getResources().getString(R.string.real_scale_m);
            }
            runnerButton.text2.setText(s);
            valueText.setText(s);
        } else {
            String s;
            if (fractionUnits < 10) {
                s = wholeUnits + "' 0" + fractionUnits + "''";
            } else {
                s = wholeUnits + "' " + fractionUnits + "''";
            }
            runnerButton.text2.setText(s);
            valueText.setText(s);
        }
    }

    /**
     * Base length of the span, taken from the distance between the renderer's two anchors times a
     * fixed factor; scale times this value is the length in metres. Any exception, such as anchors
     * not being set, gives 1.
     */
    private double computeScale() {
        double result = 0;
        try {
            result = renderer.lowerAnchor.distance(renderer.upperAnchor) * 0.15F;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 1;
        }
        return result;
    }

    public void syncFeetFromScale() {
        // The length is truncated to whole centimetres. For 1.75 m: 175 cm, then 175 / 30.48 =
        // 5.74 gives 5 ft, and 175 / 2.54 - 60 = 8.9 gives 8 in. Anything under 1 ft becomes 1'
        // 00''. Above 64 ft the feet are capped and the inches kept.
        int cmBb = (int) (computeScale() * scale * 100.0);
        wholeUnits = (int) Math.floor(cmBb / 30.48);
        fractionUnits = (int) Math.floor(cmBb / 2.54 - wholeUnits * 12);
        if (wholeUnits < 1) {
            wholeUnits = 1;
            fractionUnits = 0;
        } else if (wholeUnits > 64) {
            wholeUnits = 64;
        }
    }

    public void syncCmFromScale() {
        // For 1.75 m: 175 cm splits into 1 m and 75 cm. Above 19 m the metres are capped. Below
        // 0.30 m, for example 0.20 m, the value becomes 0 m 30 cm to match
        // centimetersFromThirtyAdapter.
        int cmBb = (int) (computeScale() * scale * 100.0);
        wholeUnits = cmBb / 100;
        fractionUnits = cmBb % 100;
        if (wholeUnits > 19) {
            wholeUnits = 19;
        }
        if (wholeUnits == 0 && fractionUnits < 30) {
            fractionUnits = 30;
        }
    }

    /**
     * Shows the help panel at the top right with a fade-in; tapping it starts the fade-out.
     */
    private void showHelp() {

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        helpLayout = (RelativeLayout) inflater.inflate(
                R.layout.help_screen_real_scale, null);

        Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.help_screen_fadein);
        helpLayout.startAnimation(fadeInAnimation);

        LayoutParams paramsFrame = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);

        paramsFrame.setMargins(0, 10, 100, 0);

        rootLayout.addView(helpLayout, paramsFrame);

        helpLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hideHelp();
            }
        });
    }

    private void hideHelp() {
        if (helpLayout != null) {
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.help_screen_fadeout);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The panel is hidden rather than removed from rootLayout. Nulling the field
                    // makes a later hideHelp skip it.
                    helpLayout.setVisibility(View.INVISIBLE);
                    helpLayout = null;
                }
            });
            helpLayout.startAnimation(animation);
        }
    }

    /**
     * Nulling wheelLayout is what lets the runner button show the wheel again on its next tap.
     */
    private void removeWheel() {
        if (wheelLayout != null) {
            rootLayout.removeView(wheelLayout);
            wheelLayout = null;
        }
    }

    private void showWheel(LayoutInflater inflater) {
        wheelLayout = (RelativeLayout) inflater.inflate(
                R.layout.real_scale_wheel, null);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT);

        flp.bottomMargin = (int) getResources().getDimension(
                R.dimen.real_scale_wheel_bottom_margin);
        // Puts the wheel's left edge one wheel-width dimension to the left of the view's
        // horizontal centre.
        flp.leftMargin = AppCache.getViewWidth() / 2
                - (int) getResources().getDimension(
                        R.dimen.real_scale_wheel_width);

        rootLayout.addView(wheelLayout, flp);

        // These views are found through the activity because wheelLayout has just been added to
        // its content view.
        meterWheel = (WheelView) findViewById(R.id.m);
        cmWheel = (WheelView) findViewById(R.id.cm);
        meterLabel = (TextView) findViewById(R.id.mText);
        cmLabel = (TextView) findViewById(R.id.cmText);

        // Loads both wheels from the current scale in the active unit, with the same adapter
        // choice as the unit buttons.
        if (metricMode) {
            syncCmFromScale();
            if (meterWheel != null) {
                meterWheel.setViewAdapter(metersAdapter);
                meterWheel.setCurrentItem(wholeUnits, false);
            }
            if (cmWheel != null) {
                if (wholeUnits != 0) {
                    cmWheel.setViewAdapter(centimetersAdapter);
                    cmWheel.setCurrentItem(fractionUnits, false);
                } else {
                    cmWheel.setViewAdapter(centimetersFromThirtyAdapter);
                    cmWheel.setCurrentItem(fractionUnits - 30, false);
                }
            }

            meterLabel.setText(getResources().getString(R.string.real_scale_m));
            cmLabel.setText(getResources().getString(R.string.real_scale_cm));

        } else {
            syncFeetFromScale();
            if (meterWheel != null) {
                meterWheel.setViewAdapter(feetAdapter);
                meterWheel.setCurrentItem(wholeUnits - 1, false);
            }
            if (cmWheel != null) {
                cmWheel.setViewAdapter(inchesAdapter);
                cmWheel.setCurrentItem(fractionUnits, false);
            }

            meterLabel
                    .setText(getResources().getString(R.string.real_scale_ft));
            cmLabel.setText(getResources().getString(R.string.real_scale_inch));
        }

        OnWheelChangedListener changeListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }
        };

        meterWheel.addChangingListener(changeListener);
        cmWheel.addChangingListener(changeListener);

        // Tapping an item scrolls that wheel to it with animation.
        OnWheelClickedListener scrollListener = new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int nbScrolls) {
                wheel.setCurrentItem(nbScrolls, true);
            }
        };

        meterWheel.addClickingListener(scrollListener);
        cmWheel.addClickingListener(scrollListener);

        OnWheelScrollListener wheelListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Change cm adapter accordingly:
                if (metricMode && meterWheel.getCurrentItem() == 0
                        && wheel == meterWheel) {
                    // Reached when the metre wheel itself stopped at 0: only 30–99 cm are allowed
                    // then, and the wheel resets to 30 cm. At any other metre value the wheel gets
                    // 0–99 back and keeps its index.
                    cmWheel.setViewAdapter(centimetersFromThirtyAdapter);
                    cmWheel.setCurrentItem(0, false);
                } else if (metricMode && meterWheel.getCurrentItem() != 0) {
                    cmWheel.setViewAdapter(centimetersAdapter);

                }
                // Reads the wheels back and turns them into scale; at 0 m the centimetre index is
                // offset by 30. Metric: 1 m 50 cm with computeScale() at 0.5 gives 1.5 / 0.5 = 3.
                // Feet: index 4 with 6 in gives 5 ft, and 1.524 + 0.1524 + 0.00127 = 1.67767
                // before dividing by computeScale().
                wholeUnits = meterWheel.getCurrentItem();
                fractionUnits = cmWheel.getCurrentItem();
                if (metricMode) {
                    if (wholeUnits == 0) {
                        fractionUnits += 30;
                    }
                    scale = (wholeUnits + fractionUnits / 100.0)
                            / computeScale();
                } else {
                    wholeUnits++;
                    scale = (wholeUnits * 0.3048 + (fractionUnits
                            * 0.0254 + wholeUnits * 0.3048 / 12.0 / 100.0))
                            / computeScale();
                }
                updateValueText();
            }
        };

        meterWheel.addScrollingListener(wheelListener);
        cmWheel.addScrollingListener(wheelListener);
    }

    public void setupImageButtons() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView valueText = (TextView) inflater.inflate(R.layout.text_view,
                null);
        FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rootLayout.addView(valueText, paramsFrame);
        this.valueText = valueText;
        // The renderer keeps this label as its measureTextView.
        renderer.measureTextView = this.valueText;

        // Setup top button
        ImageButton topButton = (ImageButton) inflater.inflate(
                R.layout.image_button, null);
        paramsFrame = new FrameLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.arrow_size),
                (int) getResources().getDimension(R.dimen.arrow_size));
        topButton.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        rootLayout.addView(topButton, paramsFrame);
        this.topButton = topButton;
        // The tag tells the three arrows apart. The renderer takes each one as its label view and
        // positions it at once.
        this.topButton.setTag("top");
        setupDragListener(this.topButton);
        renderer.topLabelView = this.topButton;
        renderer.positionLabel(this.topButton);

        // Setup middle button
        ImageButton middleButton = (ImageButton) inflater.inflate(
                R.layout.image_button, null);
        // The middle arrow's width wraps its content, while the two end arrows are square at
        // arrow_size.
        paramsFrame = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                (int) getResources().getDimension(R.dimen.arrow_size));

        middleButton.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        rootLayout.addView(middleButton, paramsFrame);
        this.middleButton = middleButton;
        this.middleButton.setTag("middle");
        setupDragListener(this.middleButton);
        renderer.middleLabelView = this.middleButton;
        renderer.positionLabel(this.middleButton);

        // Setup bottom button
        ImageButton bottomButton = (ImageButton) inflater.inflate(
                R.layout.image_button, null);
        paramsFrame = new FrameLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.arrow_size),
                (int) getResources().getDimension(R.dimen.arrow_size));
        bottomButton.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        rootLayout.addView(bottomButton, paramsFrame);
        this.bottomButton = bottomButton;
        this.bottomButton.setTag("bottom");
        setupDragListener(this.bottomButton);
        renderer.bottomLabelView = this.bottomButton;
        renderer.positionLabel(this.bottomButton);

    }

    /**
     * Raw screen position of the last touch event. It is updated after each move, so drag deltas
     * are incremental.
     */
    private float touchDownX, touchDownY;

    private void setupDragListener(ImageButton btn) {
        btn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                boolean result = false;

                if (me.getAction() == MotionEvent.ACTION_DOWN ||
                        me.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                    touchDownX = me.getRawX();
                    touchDownY = me.getRawY();
                }

                if (me.getAction() == MotionEvent.ACTION_MOVE) {
                    float dragX = me.getRawX();
                    float dragY = me.getRawY();
                    float deltaX = dragX - touchDownX;
                    float deltaY = dragY - touchDownY;
                    // Moves along only one axis are skipped but still advance the reference point.
                    // While dragging, the wheel is removed, the label is hidden, and the renderer
                    // moves the arrow using the current scale.
                    if (deltaX != 0 && deltaY != 0) {
                        removeWheel();
                        v.postInvalidate();
                        valueText.setVisibility(View.INVISIBLE);
                        renderer.dragLabel(dragX, dragY, deltaX, deltaY,
                                (ImageButton) v, scale);
                    }
                    touchDownX = dragX;
                    touchDownY = dragY;

                }
                // On release the label reappears with the current wheel values.
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    valueText.setVisibility(View.VISIBLE);
                    updateValueText();
                }
                return result;
            }

        });
    }

    private void pauseScene() {
        sceneView.onPause();
    }

    private void resumeScene() {
        sceneView.onResume();
    }

    /**
     * onPause and onStop both pause the scene view.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        pauseScene();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pauseScene();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        getApplicationContext();
        // The snapshot is put back on the overlay each time the screen resumes, before the scene
        // resumes.
        overlay.setImageBitmap(backgroundBitmap);
        resumeScene();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back acts like Cancel and is consumed; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivity();

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Removes the renderer's arrow object before closing, then slides the screen out to the right.
     */
    private void exitActivity() {
        renderer.removeArrowObject();
        finish();

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

    }

    /**
     * ResultListener callback: a null result shows the no-connection message, and any other result
     * is ignored.
     */
    @Override
    public void setResult(Object result, String query) {

        if (result == null) {
            AppUtils.showNoConnection(this);
        }
    }

}
