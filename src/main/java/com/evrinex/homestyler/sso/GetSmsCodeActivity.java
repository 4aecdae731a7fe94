/*
 * Requests an SMS code for password retrieval. The number the user types is posted as {"mobile":
 * number} to AuthUrls.findPasswordSmsUrl, and setResult handles the reply. A reply of exactly "{}"
 * opens AuthSmsCodeActivity for the retrieve-password flow with that number. Any other reply is
 * read as JSON and its "msg" is shown as a toast.
 */
package com.evrinex.homestyler.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
 * This class used for get SMS code
 */
public class GetSmsCodeActivity extends TemBaseActivity implements ResultListener {

    private String cellphoneNumber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_sms);


        setupActionBar();
        configureWindow();
    }

    private void configureWindow() {
        Button retrievePasswordButton = (Button) findViewById(R.id.btn_retrieve_password);
        retrievePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The number is read and trimmed at click time and kept in the field, because
                // setResult needs it for the next screen.
                EditText cellphoneNumberInput = (EditText) findViewById(R.id.edt_cellphone_number);
                cellphoneNumber = cellphoneNumberInput.getText().toString().trim();
                requestSmsCode(GetSmsCodeActivity.this, cellphoneNumber);
            }
        });

    }

    @Override
    public void setResult(Object obj, String url) {
        // Only one kind of request is sent from here, so the url argument is not checked.
        String result = (String) obj;
        if (result.equals("{}")) {
            Intent i = new Intent();
            i.putExtra(AuthUrls.actionSwitchSource, AuthUrls.actionRetrievePassword);
            i.putExtra("cellphoneNumber", cellphoneNumber);
            i.setClass(GetSmsCodeActivity.this, AuthSmsCodeActivity.class);
            // Clearing the flag lets AuthSmsCodeActivity start its own countdown when it is
            // created.
            AuthUrls.useTestServer = false;
            startActivity(i);
            finish();
        } else {
            try {
                JSONObject json = new JSONObject(result);
                String msg = json.getString("msg");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // A reply that is not JSON or lacks "msg" ends here with no toast.
                AppUtils.printError(this, e);
            }
        }
    }

    private void requestSmsCode(Activity activity, String cellphoneNumber) {
        String url = AuthUrls.findPasswordSmsUrl;
        JSONObject jsonSmsCode = new JSONObject();
        try {
            jsonSmsCode.put("mobile", cellphoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jsonSmsCode.toString();

        PostJsonEntityTask task = new PostJsonEntityTask(this, activity);
        // No action string is passed, since setResult handles every reply the same way.
        task.executeOn(AppState.executor, url, jsonStr, null);
    }

    private void setupActionBar() {
        View actionBar = findViewById(R.id.sso_action_bar);
        ((TextView) actionBar.findViewById(R.id.sso_bar_nav_title)).setText(getResources().getString(R.string.sso_login_retrieve_password));
        ((ImageView) actionBar.findViewById(R.id.sso_bar_nav_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes this screen without sending a request.
                finish();
            }
        });
    }

}
