/*
 * Reveals text one character per tick like a typewriter. startPrinting clears the view and
 * schedules a Timer whose task posts each step to the UI thread, which lengthens the shown prefix
 * and appends the cursor on odd positions so it blinks. Example with "abc" and cursor "_": "a_",
 * "ab", "abc_", then "abc", and the timer stops.
 */
package com.evrinex.homestyler.ar;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class PrinterTextView extends AppCompatTextView {

    private final String blank = " ";

    // ms
    private final int defaultDelay = 80;
    private int delay = defaultDelay;
    private String fullText;
    private String cursor = blank;

    private Timer timer;

    private int position = 0; //position in fullText

    public PrinterTextView(Context context) {
        super(context);
    }

    public PrinterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrinterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPrintText(String text) {
        setPrintTextDelayed(text, defaultDelay);
    }

    public void setPrintTextDelayed(String text, int delay) {
        setPrintParams(text, delay, blank);
    }

    /**
     * The whole call is ignored, keeping all previous values, when text or cursor is null or empty
     * or delay is 0.
     */
    public void setPrintParams(String text, int delay, String cursor) {
        if (isNullOrEmpty(text) || delay == 0 || isNullOrEmpty(cursor))
            return;

        fullText = text;
        this.delay = delay;
        this.cursor = cursor;
    }

    public void startPrinting() {
        // Without preset text, the view's current text is printed; if that is empty too, nothing
        // starts.
        if (isNullOrEmpty(fullText))
            if (isNullOrEmpty(getText().toString()))
                return;
            else
                fullText = getText().toString();

        setText("");
        // Cancels any earlier run so two timers never advance position together.
        stopPrinting();
        position = 0;
        timer = new Timer();
        timer.schedule(new PrintTask(), delay, delay);
    }

    public void stopPrinting() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    class PrintTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so the view update is posted to the UI
            // thread.
            post(new Runnable() {
                public void run() {
                    if (position < fullText.length()) {
                        position++;
                        setText(fullText.substring(0, position) + (((position & 1) == 1) ? cursor : ""));
                    } else {
                        setText(fullText);
                        stopPrinting();
                    }
                }
            });
        }
    }

    private boolean isNullOrEmpty(String param) {
        return param == null || "".equals(param);
    }
}
