/*
 * Public, mutable string constants for the account flows. They cover action names for sign-up,
 * login and password-recovery steps, the platform name and a test-server switch. They also hold
 * the endpoints for login, image codes, SMS codes, users and passwords.
 */
package com.evrinex.homestyler.util;

public class AuthUrls {

	public static String actionGetSmsCode = "authPageGetSMSCode";
    public static String actionAuthSmsCode = "authPageAuthSMSCode";
    public static String actionSmsCodeAndPassword = "authSMSCodeAndPassword";
    public static String actionSwitchSource = "switchSource";
    public static String actionRegisterToAuth = "registerToAuth";

    public static String actionRetrievePassword = "retrievePassword";
    
    public static String actionRegisterToLogin = "registerToLogin";

    public static String actionLoginFromHomePage = "loginFromHomePage";

    public static String platformName = "ANDROID";

    public static boolean useTestServer = false;

    //users
    public static String loginUrl = "https://api.auth-service.example/cas-proxy/guest_user_account/api/v2/login?source=portal&platform=app-ios&activity=normal";
    /**
     * Image codes are requested for the login action, as its execute parameter shows.
     */
    public static String imageCodeUrl = "https://api.auth-service.example/cas-proxy/guest_user_account/api/v1/image_codes?execute=user.login";

    /**
     * The two SMS endpoints share a path and differ only in the execute value, which selects
     * account creation or password recovery; the validate endpoints below follow the same pairing.
     */
    public static String createSmsCodeUrl = "https://api.auth-service.example/cas-proxy/guest_user_account/api/v1/sms_codes?execute=user.account.create.sms";
    public static String findPasswordSmsUrl = "https://api.auth-service.example/cas-proxy/guest_user_account/api/v1/sms_codes?execute=user.password.find.sms";

    public static String validateCreateSmsUrl = "https://api.auth-service.example/cas-proxy/guest_user_account/api/v1/sms_codes/validate?execute=user.account.create.sms";
    public static String validateFindPasswordSmsUrl = "https://api.auth-service.example/cas-proxy/guest_user_account/api/v1/sms_codes/validate?execute=user.password.find.sms";

    public static String usersUrl = "https://api.auth-service.example/cas-proxy/guest_user_account/api/v1/users";


    //password
    public static String passwordUrl = "https://api.auth-service.example/cas-proxy/guest_user_account/api/v1/users/password";
}
