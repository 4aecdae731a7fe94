/*
 * Builds a settings dialog whose width is set to half the screen. Its checkboxes write the user's
 * choices straight into shared preferences, and its buttons open an about page in BrowserActivity,
 * clear app data, or open DialogBannerActivity. All wiring happens in the constructor. It looks up
 * views, hides rows based on the user's state, and gives each checkbox its stored value before
 * attaching that checkbox's listener. The newsletter checkbox also calls
 * ServerApiManager.acceptTerms with this dialog as the ResultListener, so the reply comes back
 * through setResult, where a null result shows a no-connection message. The trailing overrides
 * hand BaseDialog the layout resource, dimension ids, title and divider to use.
 */
package com.evrinex.homestyler.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.homestyler.BrowserActivity;
import com.evrinex.homestyler.DialogBannerActivity;
import com.evrinex.homestyler.HomeStylerApplication;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.ToolActivity;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.AppDataCleaner;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ServerApiManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.JsonObject;

/**
 * This class display a Dialog which contains the application settings.
 */
public class SettingsDialog2 extends BaseDialog implements ResultListener {

    /**
     * Each checkbox mirrors one stored setting: the analytics flag, the notification, newsletter
     * and Facebook-likes preferences.
     */
    private CheckBox allowCollection, notifyUser, newsletterBox, facebookBox;
    private RelativeLayout findNewsletters;
    private RelativeLayout facebookRl;
    private View spinnerHolder;

    private TextView versionName;

    /**
     * The activity serves as the context for resources, preferences, intents and the analytics
     * instance, and the click listeners keep a reference to it.
     */
    public SettingsDialog2(final Activity activity) {
        super(activity, R.style.custom_dialog);

        final Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // Width is half the display width in pixels, so a 1080 px wide screen gives 540. The
        // attributes are written after the base constructor has run, so they replace whatever
        // width was in the window attributes at that point.
        wlp.width = (int) (metrics.widthPixels * 0.5);
        wlp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);


        // These lookups need the dialog's content view to be in place once super returns;
        // otherwise findViewById yields null and setText throws.
        versionName = (TextView) findViewById(R.id.settingVersionName);
        versionName.setText("v" + AppUtils2.getAppVersion(activity));

        ((ImageButton) findViewById(R.id.homestylerBtnBack)).setVisibility(View.GONE);

        View header = findViewById(R.id.homestylerBtnTitle);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) header.getLayoutParams();

        // With the back button gone, the title is moved in from the left edge by the base dialog
        // spacing dimension.
        lp.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.homestyler_base_dialog_spacing);

        header.setLayoutParams(lp);

        allowCollection = (CheckBox) findViewById(R.id.allowCollectionCheckBox);
        notifyUser = (CheckBox) findViewById(R.id.recieveNotificationsCheckBox);
        newsletterBox = (CheckBox) findViewById(R.id.recieveNewslettersCheckBox);
        facebookBox = (CheckBox) findViewById(R.id.syncLikesCheckBox);
        facebookRl = (RelativeLayout) findViewById(R.id.facebookUserShowLikesRl);
        findNewsletters = (RelativeLayout) findViewById(R.id.recieveNewslettersRl);

        // Facebook users never see the Facebook-likes row, so its checkbox stays hidden for them.
        if (AppCache.getUserDetails().isFacebookUser()) {
            facebookRl.setVisibility(View.GONE);
        }

        // Logged-in users do not see the newsletter row, although the newsletter checkbox is still
        // initialised and wired below.
        if (AppUtils2.isLoggedIn(activity)) {
            findNewsletters.setVisibility(View.GONE);
        }

        // The language button starts hidden, so its click handler can only run if something makes
        // the view visible again.
        spinnerHolder = findViewById(R.id.btnChooseLanguage);
        spinnerHolder.setVisibility(View.GONE);
        findViewById(R.id.btnChooseLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // set spinner data
                final LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.spinner_layout, null);

                // The final true makes the popup focusable, which lets it take key and touch focus
                // while open.
                final PopupWindow popup = new PopupWindow(ll, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, true);
                popup.setTouchable(true);
                popup.setOutsideTouchable(true);

                // A background drawable is set because on older platform versions a PopupWindow
                // without one does not dismiss on outside touches or back presses.
                popup.setBackgroundDrawable(new BitmapDrawable());
                popup.setHeight(LayoutParams.WRAP_CONTENT);
                popup.setTouchInterceptor(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Outside touches close the popup and are consumed; all other touches
                        // return false so the list handles them normally.
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            popup.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                popup.setContentView(ll);
                popup.showAsDropDown(findViewById(R.id.listAnchor), 0, 0);

                final ListView listView = (ListView) ll.findViewById(R.id.PopUpViewList);

                // The two arrays are read in parallel: the label at position pos in entries maps
                // to the locale code at pos in entryValues, so they must keep the same length and
                // order.
                final String[] entries = activity.getResources().getStringArray(R.array.choose_language_items);
                final String[] entryValues = activity.getResources().getStringArray(R.array.choose_language_code);

                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                        SharedPreferences prefs = AppUtils2.getPreferences(activity);
                        String prefAsText = prefs.getString("pref_loc", "");

                        // The preference is only rewritten when the chosen code differs from the
                        // stored one. commit writes synchronously, so the value is stored before
                        // setLocale runs. setLocale is called on every pick, even when the code
                        // was already stored.
                        if (!(entryValues[pos].equals(prefAsText))) {// store in prefs
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("pref_loc", entryValues[pos]);
                            editor.commit();
                        }

                        ((HomeStylerApplication) activity.getApplication()).setLocale(null, entryValues[pos]);
                        popup.dismiss();

                    }
                });

                final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity,
                        android.R.layout.simple_dropdown_item_1line, entries);

                listView.setAdapter(spinnerAdapter);

            }
        });

        View aboutBtn = findViewById(R.id.btnAbout);
        aboutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                DebugLog.logText("read about");
                Intent browserIntent = new Intent(activity, BrowserActivity.class);
                // The URL comes from the aboutLink string inside the "general" object of the app's
                // JSON config; if either key is absent, Gson's get returns null and this line
                // throws.
                JsonObject general = AppState.getInstance().getJsonConfig(activity).get("general").getAsJsonObject();
                browserIntent.putExtra("site", general.get("aboutLink").getAsString());
                // When the host is a ToolActivity, the browser is told through the
                // removeContextExitItems extra.
                if (activity instanceof ToolActivity) {
                    browserIntent.putExtra("removeContextExitItems", true);
                }
                // Launched for a result with request code 0, so the result is delivered to the
                // host activity's onActivityResult.
                activity.startActivityForResult(browserIntent, 0);
            }
        });

        View btnClear = findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DebugLog.logText("clear cache");
                // Dialog preferences are reset before AppDataCleaner wipes app data, and the
                // dialog closes afterwards.
                AppUtils2.resetDialogPreferences();
                new AppDataCleaner().clearAppData(activity);
                dismiss();
            }
        });

        findViewById(R.id.btnFollow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                // Phones (grid offset zero) and tablets both open the one banner screen, DialogBannerActivity.
                if (AppCache.gridOffset == 0) {
                    intent.setClass(activity, DialogBannerActivity.class);
                } else {
                    intent.setClass(activity, DialogBannerActivity.class);
                }

                // The dialog is dismissed only after the banner activity has been started.
                activity.startActivity(intent);
                dismiss();

            }
        });

        // The stored value is applied before the listener is attached, so setting the initial
        // state does not fire the listener and rewrite the setting.
        allowCollection.setChecked(AppState.analyticsEnabled);

        allowCollection.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Three stores are kept in step: the in-memory AppState flag, Google Analytics
                // opt-out (set to the inverse of isChecked), and the "analytics" preference.
                if (isChecked) {
                    AppState.analyticsEnabled = true;
                    GoogleAnalytics.getInstance(activity.getApplicationContext()).setAppOptOut(false);
                    // This checkbox saves with commit, which blocks until written; the other
                    // checkboxes use apply, which writes in the background.
                    SharedPreferences.Editor editor = AppUtils2.getPreferences(activity).edit();
                    editor.putBoolean("analytics", true);
                    editor.commit();
                } else {
                    DebugLog.logText("data collection off");
                    AppState.analyticsEnabled = false;
                    GoogleAnalytics.getInstance(activity.getApplicationContext()).setAppOptOut(true);
                    SharedPreferences.Editor editor = AppUtils2.getPreferences(activity).edit();
                    editor.putBoolean("analytics", false);
                    editor.commit();
                }
            }
        });

        // A missing "showNotification" key reads as true, so notifications start enabled on a
        // fresh install.
        notifyUser.setChecked(AppUtils2.getPreferences(activity).getBoolean("showNotification", true));
        notifyUser.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = AppUtils2.getPreferences(activity).edit();

                if (isChecked) {
                    DebugLog.logText("settings notification on");
                    editor.putBoolean("showNotification", true);
                } else {
                    DebugLog.logText("settings notification off");
                    editor.putBoolean("showNotification", false);
                }
                editor.apply();

            }
        });

        // A missing "fbLikesApproved" key reads as true, so the checkbox starts checked.
        facebookBox.setChecked(AppUtils2.getPreferences(activity).getBoolean("fbLikesApproved", true));
        facebookBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = AppUtils2.getPreferences(activity).edit();

                if (isChecked) {
                    DebugLog.logText("settings facebook likes on");
                    editor.putBoolean("fbLikesApproved", true);
                } else {
                    DebugLog.logText("settings facebook likes off");
                    editor.putBoolean("fbLikesApproved", false);
                }
                editor.apply();

            }
        });


        // Defaults to checked when unset. Because the state is set before the listener is
        // attached, opening the dialog does not send an acceptTerms request.
        newsletterBox.setChecked(AppUtils2.getPreferences(activity).getBoolean("settings newsletters", true));
        newsletterBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = AppUtils2.getPreferences(activity).edit();

                if (isChecked) {
                    DebugLog.logText("settings newsletter on");
                    editor.putBoolean("settings newsletters", true);
                } else {
                    DebugLog.logText("settings newsletter off");
                    editor.putBoolean("settings newsletters", false);
                }

                // The server request goes out before the preference is saved, and the preference
                // is saved whatever the server answers; the reply arrives later in setResult.
                ServerApiManager.getInstance().acceptTerms(SettingsDialog2.this, activity, isChecked);
                editor.apply();

            }
        });

    }

    /**
     * Receives server replies for requests made with this dialog as the listener, such as the
     * newsletter acceptTerms call.
     */
    @Override
    public void setResult(Object result, String action) {

        // A null result is treated as a failed connection. Any exception thrown while showing the
        // message is printed and swallowed, so the callback returns normally.
        if (result == null) {
            try {
                AppUtils.showNoConnection(getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if ("acceptTerms".equals(action)) {

        }
    }

    /**
     * The overrides below give BaseDialog the settings layout, the settings width, and height and
     * top-margin dimensions shared with the find-friends dialog. They also supply the title
     * string, title colour and divider drawable, and turn off the back button.
     */
    @Override
    protected int getContentLayoutId() {
        return R.layout.settings;
    }

    @Override
    protected int getWidthDimenId() {
        return R.dimen.dialog_settings_width;
    }

    @Override
    protected int getHeightDimenId() {
        return R.dimen.dialog_find_friends_height;
    }

    @Override
    protected int getTopMarginDimenId() {
        return R.dimen.dialog_find_friends_search_margin_top;
    }

    @Override
    protected int getLeftIconId() {
        return 0;
    }

    @Override
    protected int getTitleStringId() {
        return R.string.options;
    }

    @Override
    protected boolean showBackButton() {
        return false;
    }

    @Override
    protected int getTitleColorId() {
        return R.color.C858282;
    }

    @Override
    protected int getDividerDrawableId() {
        return R.drawable.find_friends_line_dark;
    }

}
