/*
 * Drives a two-stage sign-in. First it posts the typed user name and password, plus an image-code
 * answer when that panel is showing, to the login endpoint. Then it exchanges the returned access
 * token for a session at a second endpoint. All network results come back through setResult, which
 * routes on a string tag (SSO_CALL, SMS_CALL, IMAGE_CODE_CALL). A response asking for image
 * validation fetches a Base64 picture and reveals the image-code panel, so the next login attempt
 * includes its key and the user's answer.
 */
package com.evrinex.homestyler.sso;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.TemBaseActivity;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.network.GetTextTask;
import com.evrinex.homestyler.network.PostJsonEntityTask;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.AuthUrls;
import com.evrinex.homestyler.util.ServerApiManager;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends TemBaseActivity implements ResultListener {

    /**
     * Tags passed as the last argument of executeOn; setResult compares them against its url
     * argument to tell the three responses apart.
     */
    private static String SSO_CALL = "ssoCall";
    private static String SMS_CALL = "smsCall";
    private static String IMAGE_CODE_CALL = "imagCodeCall";
    /**
     * Both come from the launching intent; when source is the register-to-login action,
     * cellphoneNumber is prefilled as the user name.
     */
    private String source = null;
    private String cellphoneNumber = null;
    private EditText usernameEdit = null;
    private EditText passwordEdit = null;
    /**
     * Launch extra that decides, after a successful token login, whether this screen finishes
     * itself or stays open.
     */
    private String fromActivity = null;
    /**
     * Its visibility doubles as the flag telling login() whether to send the image-code key and
     * typed answer.
     */
    private LinearLayout imageCodeLayout;
    /**
     * Key returned with the last fetched image code; it is overwritten on every refresh, so it
     * always pairs with the picture currently shown.
     */
    private String imageRandomCodeKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Any of these extras may be null; later checks compare constants or test for null before
        // using them.
        fromActivity = getIntent().getStringExtra(AuthUrls.actionLoginFromHomePage);
        source = getIntent().getStringExtra(AuthUrls.actionSwitchSource);
        cellphoneNumber = getIntent().getStringExtra("cellphoneNumber");
        imageCodeLayout = (LinearLayout) findViewById(R.id.ll_sso_img_code);
        configureWindow();
        initFields();
        setupRetrievePassword();
        setupBackButton();
        setupImageCodeRefresh();
    }

    private void configureWindow() {
        // login
        Button loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String email = usernameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();

                if (AppUtils2.isNetworkAvailable(LoginActivity.this)) {

                    // Credentials go into the shared user details because login() reads them back
                    // from there, not from the text fields.
                    AppCache.getUserDetails().setUserEmail(email);
                    AppCache.getUserDetails().setUserPassword(password);

                    // This blocking dialog stays up until a setResult branch dismisses it; the
                    // image-validation path leaves it showing until the image code arrives.
                    ServerApiManager.getInstance().showBlockingLoadingDialog(LoginActivity.this);

                    // split always yields at least one element, so index 0 is safe: "ann@x" gives
                    // "ann", and input with no '@' gives the whole string as the full name.
                    String[] nameParts = email.split("@");
                    AppCache.getUserDetails().setFullName(nameParts[0]);

                    login(LoginActivity.this);

                } else
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.noconn), Toast.LENGTH_SHORT)
                            .show();

            }
        });

    }

    private void setupRetrievePassword() {

        TextView retrievePassword = (TextView) findViewById(R.id.txt_retrieve_password);
        retrievePassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, GetSmsCodeActivity.class);
                startActivity(intent);
                // This screen closes so that going back from the SMS flow does not return here.
                finish();
            }
        });
    }

    private void setupBackButton() {

        ImageView backwhite = (ImageView) findViewById(R.id.sso_nav_back);
        backwhite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });
    }

    @Override
    public void setResult(Object obj, String url) {

        if (SSO_CALL.equals(url)) {

            String result = (String) obj;
            Gson gson = new Gson();
            // Gson maps JSON into Java types here: booleans become Boolean, strings become String
            // and numbers become Double, which the casts below rely on.
            Map map = gson.fromJson(result, Map.class);

            String msg = (String) map.get("msg");
            String accessToken = (String) map.get("accessToken");

            // A missing key is treated as false, so plain success or error replies skip the
            // image-code step.
            boolean isValidateImgCode = map.containsKey("isValidateImgCode") ? (Boolean) map.get("isValidateImgCode") : false;

            // The message is still toasted, and the layout is revealed only once the image
            // response arrives in the IMAGE_CODE_CALL branch.
            if (isValidateImgCode) {
                requestImageCode();
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            } else {

                if (msg != null) {
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                    ServerApiManager.getInstance().dismissLoadingDialog();
                }

                // Both msg and accessToken may be present; the toast shows first, and then the
                // token exchange still runs.
                if (accessToken != null) {
                    loginWithToken(this, accessToken);
                }
            }
        } else if (SMS_CALL.equals(url)) {

            String result = (String) obj;
            JSONObject mObject;

            try {
                mObject = new JSONObject(result);
                // getString throws JSONException if "er" is absent; the catch below then logs it,
                // and the loading dialog is not dismissed by this branch.
                String errorCode = mObject.getString("er");

                boolean isSuccess = ServerApiManager.getInstance().isSuccessCode(errorCode);
                if (isSuccess) {
                    AppState.sessionId = mObject.getString("s");

                    AppUtils2.clearSocialFlags(null);
                    ServerApiManager.saveUserDetails(mObject);

                    // Finishing happens only when not launched from the home page; otherwise the
                    // activity and its loading dialog stay as they are.
                    if ((fromActivity == null || !fromActivity
                            .equals(AuthUrls.actionLoginFromHomePage))) {
                        finish();
                        ServerApiManager.getInstance().dismissLoadingDialog();
                    }

                }

            } catch (Exception e) {
                AppUtils.printError(AppState.currentActivity, e);
            }
        } else if (IMAGE_CODE_CALL.equals(url)) {

            String result = (String) obj;
            Gson gson = new Gson();
            Map<String, String> map = (Map<String, String>) gson.fromJson(result, Map.class);

            // Stored for the next login() call, which sends it as loginImageCodeKey.
            this.imageRandomCodeKey = map.get("imageRandomCodeKey");
            String imageCode = map.get("imageRandomCodeValueStream");

            imageCodeLayout.setVisibility(View.VISIBLE);
            showImageCode(imageCode);

            // Ends the dialog shown by the login click, which the image-validation branch left
            // open.
            ServerApiManager.getInstance().dismissLoadingDialog();
        }

    }

    /**
     * Builds {userName, password, loginImageCodeKey, userLoginImageCodeValue} and posts it
     * asynchronously; the reply arrives in setResult under SSO_CALL.
     */
    public void login(Activity activity) {

        String loginUrl = AuthUrls.loginUrl;

        JSONObject mJson = new JSONObject();
        try {
            mJson.put("userName", AppCache.getUserDetails().getUserEmail());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            mJson.put("password", AppCache.getUserDetails().getUserPassword());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String imageCode;

        // A visible panel means the server asked for image validation, so the current key and the
        // typed answer are attached.
        if (imageCodeLayout.getVisibility() == View.VISIBLE) {// Need
            // imageRandomCodeKey
            imageCode = ((EditText) findViewById(R.id.sso_edt_img_code)).getText().toString();
            try {
                mJson.put("loginImageCodeKey", this.imageRandomCodeKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                mJson.put("userLoginImageCodeValue", imageCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without a pending image challenge, both captcha fields are sent as empty strings
            // rather than omitted.
            try {
                mJson.put("loginImageCodeKey", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                mJson.put("userLoginImageCodeValue", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String loginData = mJson.toString();
        PostJsonEntityTask task = new PostJsonEntityTask(this, activity);
        task.allowRelogin = false;
        task.executeOn(AppState.executor, loginUrl, loginData, SSO_CALL);
    }

    /**
     * Second stage: posts the access token with signed auth params and a device name to the
     * sso_login_url from the JSON config; the reply is handled under SMS_CALL.
     */
    public void loginWithToken(Activity activity, String token) {

        // Throws if the config has no "urls" object or no sso_login_url entry.
        String loginUrl = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("sso_login_url")
                .getAsString();

        JSONObject mJson = new JSONObject();
        // The signature array is written into the request body by addAuthParams before the other
        // fields are added.
        String[] signature = ServerApiManager.createSignature("secret");
        ServerApiManager.addAuthParams(mJson, signature);
        try {
            mJson.put("v", 1.3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            mJson.put("umstoken", token);
            mJson.put("device", AuthUrls.platformName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String loginData = mJson.toString();
        PostJsonEntityTask task = new PostJsonEntityTask(this, activity);
        task.executeOn(AppState.executor, loginUrl, loginData, SMS_CALL);
    }

    private void requestImageCode() {
        String imageCodeUrl = AuthUrls.imageCodeUrl;
        GetTextTask task = new GetTextTask(this, this);
        task.executeOn(AppState.executor, imageCodeUrl, IMAGE_CODE_CALL);
    }

    private void initFields() {
        usernameEdit = (EditText) findViewById(R.id.sso_edt_username);
        passwordEdit = (EditText) findViewById(R.id.sso_edt_password);
        // Set by RegisterActivity.goToLogin, so a number already known to be registered is
        // prefilled as the user name.
        if (source != null && source.equals(AuthUrls.actionRegisterToLogin)) {
            usernameEdit.setText(cellphoneNumber);
        }
    }

    private void showImageCode(String imageCode) {
        ((ImageView) findViewById(R.id.sso_img_code_value)).setImageBitmap(decodeBase64Image(imageCode));
    }

    /**
     * Returns null when the string is null or malformed, since the exception is caught, and also
     * when the bytes are not a decodable image; setImageBitmap then shows no picture.
     */
    public Bitmap decodeBase64Image(String base64ImageData) {
        Bitmap bitmap = null;
        try {
            byte[] data = Base64.decode(base64ImageData, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Tapping the picture fetches a fresh image code, which replaces both the bitmap and
     * imageRandomCodeKey.
     */
    private void setupImageCodeRefresh() {
        ImageView imageCodeValue = (ImageView) findViewById(R.id.sso_img_code_value);
        imageCodeValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestImageCode();
            }
        });
    }

}
