/*
 * Handles the step where the user enters an SMS code sent to a phone number, for registration or
 * password retrieval as the flow extra names. onCreate reads the flow and the number from the
 * intent and wires the code field, commit button and action bar. It also starts a 60-second
 * countdown through timerHandler unless AuthUrls.useTestServer marks one as already running.
 * Committing posts the number and code, and the resend label posts a new code request. Both
 * replies reach setResult, told apart by their action string, where exactly "{}" means success and
 * anything else is read as JSON whose "msg" is shown as a toast.
 */
package com.evrinex.homestyler.sso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.TemBaseActivity;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.network.PostJsonEntityTask;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AuthUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class used for SMS code
 */
public class AuthSmsCodeActivity extends TemBaseActivity implements ResultListener {

    private String cellphoneNumber = null;
    private String smsCode = null;
    private String flowType = null;
    /**
     * Seconds left before a new code may be requested; set back to 60 whenever a resend request is
     * answered.
     */
    private int countdownSeconds = 60;
    private Button commitButton;
    private EditText codeInput;
    private TextView timerView = null;

    // Counts down once per second until the code may be resent
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1 drives the countdown. Each message takes one second off and shows the
            // result, so from 60 the first message shows "59s". The label turns into the resend
            // prompt at 0, after 59 further one-second delays.
            if (msg.what == 1) {

                countdownSeconds -= 1;
                timerView.setText(String.valueOf(countdownSeconds) + "s");
                // The label stays unclickable while the count runs, so a resend cannot be
                // requested early.
                timerView.setClickable(false);

                if (countdownSeconds <= 0) {
                    timerView.setText(getResources().getString(R.string.sso_login_resend_massage));
                    timerView.setClickable(true);
                    // Clearing the flag here lets a later onCreate start a fresh countdown.
                    AuthUrls.useTestServer = false;
                } else {
                    // Each message schedules the next one, so the chain stops by itself at 0 or
                    // when onDestroy removes pending messages.
                    timerHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_sms);

        // Both extras are required: flowType is compared with equals in several methods and the
        // number is cut into substrings, so a missing one throws.
        flowType = this.getIntent().getStringExtra(AuthUrls.actionSwitchSource);
        cellphoneNumber = this.getIntent().getStringExtra("cellphoneNumber");

        configureWindow();
        setupCommitButton(cellphoneNumber);
        setupPhoneHint();
        setupActionBar();

        // The shared flag keeps a second countdown from starting while one already runs;
        // GetSmsCodeActivity clears it before opening this screen.
        if (!AuthUrls.useTestServer) {
            timerHandler.sendEmptyMessage(1);
            AuthUrls.useTestServer = true;
        }
        setupResendTimer();
    }

    /**
     * Ends this screen's countdown and clears its mark, so that the screen made again (after a
     * rotation, for instance) starts its own.
     */
    @Override
    protected void onDestroy() {
        timerHandler.removeMessages(1);
        AuthUrls.useTestServer = false;
        super.onDestroy();
    }

    private void setupCommitButton(final String cellphone) {
        commitButton = (Button) findViewById(R.id.auth_sms_commit);
        commitButton.setEnabled(false);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smsCode = codeInput.getText().toString().trim();
                submitSmsCode(AuthSmsCodeActivity.this, cellphone, smsCode);
            }
        });
    }

    private void configureWindow() {
        codeInput = (EditText) findViewById(R.id.auth_sms_code);
        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                smsCode = codeInput.getText().toString().trim();
                // The commit button is enabled only once the trimmed code has at least six
                // characters.
                if (smsCode.isEmpty() || smsCode.length() < 6) {
                    commitButton.setEnabled(false);
                } else {
                    commitButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void setResult(Object obj, String url) {
        // url is compared with the action strings passed as the last argument of executeOn, which
        // is how the two request kinds are told apart.
        if (url.equals(AuthUrls.actionAuthSmsCode)) {
            String result = (String) obj;
            // A verification reply of "{}" passes the flow, the number and the accepted code on to
            // SetPasswordActivity and closes this screen.
            if (result.equals("{}")) {
                Intent i = new Intent();
                i.putExtra(AuthUrls.actionSwitchSource, this.flowType);
                i.putExtra("cellphoneNumber", cellphoneNumber);
                i.putExtra("smsCode", smsCode);
                i.setClass(AuthSmsCodeActivity.this, SetPasswordActivity.class);
                startActivity(i);
                finish();
            }

            try {
                JSONObject json = new JSONObject(result);
                String msg = json.getString("msg");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                AppUtils.printError(this, e);
            }
        } else if (url.equals(AuthUrls.actionGetSmsCode)) {
            // The counter is reset before the reply is read, so a successful resend counts down
            // from 60 again.
            countdownSeconds = 60;
            String result = (String) obj;
            if (result.equals("{}")) {
                timerHandler.sendEmptyMessage(1);
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    String msg = json.getString("msg");
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    AppUtils.printError(this, e);
                }
            }
        }
    }

    private void submitSmsCode(Activity activity, String cellphoneNumber, String code) {
        String url = null;
        // The flow decides which validation endpoint the code is checked against.
        if (flowType.equals(AuthUrls.actionRegisterToAuth)) {
            url = AuthUrls.validateCreateSmsUrl;
        } else if (flowType.equals(AuthUrls.actionRetrievePassword)) {
            url = AuthUrls.validateFindPasswordSmsUrl;
        }

        JSONObject jsonSubmitSmsCode = new JSONObject();
        try {
            jsonSubmitSmsCode.put("mobile", cellphoneNumber);
            jsonSubmitSmsCode.put("smsCode", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jsonSubmitSmsCode.toString();

        // The reply is delivered to this activity's setResult under AuthUrls.actionAuthSmsCode.
        PostJsonEntityTask task = new PostJsonEntityTask(this, activity);
        task.executeOn(AppState.executor, url, jsonStr, AuthUrls.actionAuthSmsCode);
    }

    private void setupPhoneHint() {
        timerView = (TextView) findViewById(R.id.auth_sms_timer);
        TextView trimmedPhone = (TextView) findViewById(R.id.trim_cellphone_number);
        // Masks the middle of the number: the first three characters, then four asterisks, then
        // everything from the eighth character on. For example "12345678901" shows as "+86
        // 123****8901". The number needs at least seven characters.
        trimmedPhone.setText("+86 " + cellphoneNumber.substring(0, 3) + "****" + cellphoneNumber.substring(7, cellphoneNumber.length()));
    }

    private void setupActionBar() {
        View actionBar = findViewById(R.id.sso_action_bar);
        TextView title = ((TextView) actionBar.findViewById(R.id.sso_bar_nav_title));
        // The title follows the flow; any other flow value leaves the layout's title unchanged.
        if (flowType.equals(AuthUrls.actionRegisterToAuth)) {
            title.setText(getResources().getString(R.string.sign_up));
        } else if (flowType.equals(AuthUrls.actionRetrievePassword)) {
            title.setText(getResources().getString(R.string.sso_login_retrieve_password));
        }

        ((ImageView) actionBar.findViewById(R.id.sso_bar_nav_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackConfirmDialog();
            }
        });
    }

    private void showBackConfirmDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setInverseBackgroundForced(true);
        builder.setMessage(getResources().getString(R.string.sso_login_auth_code_back));

        // The positive button only closes the prompt and keeps this screen open; the negative
        // button finishes the screen.
        builder.setPositiveButton(getResources().getString(R.string.sso_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void setupResendTimer() {
        // Tapping the label asks for a new code; timerHandler switches whether the label is
        // clickable.
        timerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSmsCode();
            }
        });

    }

    private void requestSmsCode() {

        String postUrl = null;

        // As in submitSmsCode, the flow picks the endpoint: one for a new account, one for
        // password retrieval.
        if (flowType.equals(AuthUrls.actionRegisterToAuth)) {
            postUrl = AuthUrls.createSmsCodeUrl;
        } else if (flowType.equals(AuthUrls.actionRetrievePassword)) {
            postUrl = AuthUrls.findPasswordSmsUrl;
        }

        JSONObject jsonRequestSmsCode = new JSONObject();
        try {
            jsonRequestSmsCode.put("mobile", cellphoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonStr = jsonRequestSmsCode.toString();
        PostJsonEntityTask task = new PostJsonEntityTask(this, this);
        // The reply returns to setResult under AuthUrls.actionGetSmsCode, which restarts the
        // countdown on success.
        task.executeOn(AppState.executor, postUrl, jsonStr, AuthUrls.actionGetSmsCode);

    }

}
