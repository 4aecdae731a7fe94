/*
 * Static helpers shared by the app's screens: reading typed values from the JSON config, deciding
 * login state from the session id or the "MyPref" preferences, toggling likes with an immediate
 * local update plus a LikeTask request, saving and reopening autosaved designs, launching the
 * full-screen viewer and the design tool with their intent extras, and formatting counts, times
 * and hashes. Most of them read or write static state in AppState (currentActivity, hashItems,
 * sessionId, pendingLoginAction) and AppCache (user details, snapshot), so the cached Item objects
 * that lists display are the same objects these methods flag and count. Autosaves are serialized
 * "<name>.bin" files whose names are kept in a string list stored under "autosave" in preferences;
 * writing a file and updating that list are separate calls. Logout depends on order: liked flags
 * are cleared while user details still exist, then the session marker becomes "-1" and the stored
 * profile keys are removed.
 */
package com.evrinex.homestyler.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.evrinex.homestyler.DesignsStreamActivity;
import com.evrinex.homestyler.FullScreenActivity;
import com.evrinex.homestyler.HomeActivity;
import com.evrinex.homestyler.HomeStylerApplication;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.SocialSignInActivity;
import com.evrinex.homestyler.ToolActivity;
import com.evrinex.homestyler.callbacks.LoginListener;
import com.evrinex.homestyler.callbacks.TextListener;
import com.evrinex.homestyler.dialogs.EditDesignDialog;
import com.evrinex.homestyler.dialogs.HelpDialog;
import com.evrinex.homestyler.dialogs.LoadingDialog;
import com.evrinex.homestyler.dialogs.LoadingDialogUtil;
import com.evrinex.homestyler.dialogs.SettingsDialog2;
import com.evrinex.homestyler.myhome.MyDesignsAdapter;
import com.evrinex.homestyler.myhome.ProfileDesignsFragment;
import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.network.LikeTask;
import com.evrinex.homestyler.sso.LoginActivity;
import com.evrinex.homestyler.util.parsedObjects.AutosaveItem;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.evrinex.homestyler.util.parsedObjects.UserDetails;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of utility methods, all static.
 */
@SuppressWarnings("deprecation")
public class AppUtils2 {

    /**
     * Checks that the competition entry has a non-empty article id and image.
     */
    public static boolean hasValidCompetition(JsonObject competitionObject) {
        // The nested "competition" object is looked up again for each check. When "competition" or
        // one of the two fields is absent, get returns null and the chained getAsJsonObject or
        // getAsString call throws, so the caller gets an exception rather than false.
        return competitionObject.get("competition").getAsJsonObject().get("article_id").getAsString() != null
                && !"".equals(competitionObject.get("competition").getAsJsonObject().get("article_id").getAsString()) && competitionObject.get("competition").getAsJsonObject().get("competition_image").getAsString() != null
                && !"".equals(competitionObject.get("competition").getAsJsonObject().get("competition_image").getAsString());
    }

    /**
     * Looks up key inside the top-level object named path in the app's JSON config. A missing path
     * makes get(path) return null, the chained call throws, and the catch returns defaultValue. A
     * missing key also keeps defaultValue. A numeric primitive such as 5 comes back as "5" through
     * getAsString.
     */
    public static String getConfigString(String path, String key, String defaultValue) {
        String result = defaultValue;
        try {
            // The config is fetched through the application context on every call. Nothing is
            // cached here, so changes to the config are seen by the next lookup.
            JsonObject urls = AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext())
                    .get(path).getAsJsonObject();
            JsonElement e = urls.get(key);
            if (e != null) {
                result = e.getAsString();
            }
        } catch (Exception e) {
            result = defaultValue;

        }
        return result;
    }

    /**
     * Uses the same lookup as getConfigString. result is assigned only after getAsBoolean
     * succeeds, so a missing path, a missing key or a value that cannot be converted all leave
     * defaultValue.
     */
    public static boolean getConfigBoolean(String path, String key,
                                           boolean defaultValue) {
        boolean result = defaultValue;
        try {
            JsonObject urls = AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext())
                    .get(path).getAsJsonObject();
            JsonElement e = urls.get(key);
            if (e != null) {
                result = e.getAsBoolean();
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Uses the same lookup as getConfigString. Gson parses a string primitive such as "12" to 12.
     * A value like "abc" throws NumberFormatException, which is caught, and defaultValue is
     * returned.
     */
    public static int getConfigInt(String path, String key, int defaultValue) {
        int result = defaultValue;
        try {
            JsonObject urls = AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext())
                    .get(path).getAsJsonObject();
            JsonElement e = urls.get(key);
            if (e != null) {
                result = e.getAsInt();
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Checks whether the current alert is ALREADY hidden before
     * showing it to the user.
     *
     * @param forceShow specifies whether the dialog should be show anyway;
     * @return if no dialog was shown, it returns null for no dialog shown
     */
    public static Dialog showDialogUnlessHidden(final Activity activity,
                                                int currentAlertId, boolean forceShow) {
        // Stays null when the alert is suppressed or when building or showing the dialog fails.
        // Callers can therefore test for null to learn that nothing is on screen.
        Dialog dialog = null;
        try {
            // Recorded before the suppression check, so AppState.currentActivity is updated even
            // when no dialog appears.
            AppState.currentActivity = activity;

            if (!forceShow) {
                AppState state = AppState.getInstance();
                // Alert flags are keyed by the alert id turned into a string, so id 7 reads entry
                // "7". A missing entry gives null, which is not "notShow", so the alert is shown.
                String currentState = AppState.settingsMap.get(currentAlertId + "");

                // if currentState is "notShow" don't show it
                if ("notShow".equals(currentState))
                    return dialog;
            }

            HelpDialog helpDialog = new HelpDialog(activity, currentAlertId);
            helpDialog.show();

            // Assigned only after show() returns. An exception from the HelpDialog constructor or
            // from show() is logged and the method returns null, the same result as a suppressed
            // alert.
            dialog = helpDialog;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }

    public static void resetDialogPreferences() {
        // Clears every cached image, then puts every help alert back to "show" so
        // showDialogUnlessHidden displays them again. The two counters are restored to 3 and 2.
        ImageCacheManager.getInstance().clearAll();
        // reset dialog settings
        // set everything to show
        if (AppState.getInstance().settingsMap != null) {
            for (Object key : AppState.getInstance().settingsMap.keySet()) {
                // key + "" turns each key into its string form, matching the string ids that
                // showDialogUnlessHidden looks up.
                AppState.getInstance().settingsMap.put(key + "", "show");
            }
        }

        AppState.getInstance().helpShowUsersLike = 3;
        AppState.getInstance().showLikeUsOnFacebook = 2;
    }

    public static void showItemDialog(ProfilePageActivity activity,
                                      final ProfileDesignsFragment profileDesignsFragment, Item item,
                                      Drawable drawable, MyDesignsAdapter myDesignsAdapter, int position) {
        // Records the profile activity as current before the edit dialog is built and shown.
        AppState.currentActivity = activity;

        EditDesignDialog dialog = new EditDesignDialog(activity, profileDesignsFragment, item,
                drawable, myDesignsAdapter, position);
        dialog.show();
    }

    public static String getAppVersion(Activity mActivity) {
        PackageInfo pInfo = null;
        String version = "";
        try {
            // Asks the package manager for this app's own package with no extra flags. versionName
            // is returned as is, and the result is "" when the lookup throws
            // NameNotFoundException.
            pInfo = mActivity.getPackageManager().getPackageInfo(
                    mActivity.getApplicationContext()
                            .getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("tag",e.getMessage());
        }
        return version;
    }

    static void clearLikedFlags() {
        // Goes through the signed-in user's liked ids and clears the flag on each matching item
        // cached in AppState.hashItems; ids with no cached item are skipped. User details must
        // still be set, which is why logout calls this before it drops them.
        List<String> likedID = AppCache.getUserDetails()
                .getUserProfile().getMyLikedItemsIDs();
        Item currentItem = null;
        for (String itemID : likedID) {
            if ((currentItem = AppState.hashItems
                    .get(itemID)) != null) {
                currentItem.setLikedOnUser(false);
            }
        }
    }

    /**
     * Flag the given items as liked according to the ids in the user profile liked list
     */
    public static void markLikedItems() {
        // Counterpart of clearLikedFlags. It sets the flag for each liked id that has a cached
        // item, so items loaded before the profile arrived show the user's likes.
        List<String> likedID = AppCache.getUserDetails().getUserProfile()
                .getMyLikedItemsIDs();
        Item currentItem = null;
        for (String itemID : likedID) {
            if (AppState.hashItems != null && AppState.hashItems != null && (currentItem = AppState.hashItems
                    .get(itemID)) != null) {
                currentItem.setLikedOnUser(true);
            }
        }
    }

    public static String nextRotatingText() {
        // Increments the shared index first, then wraps it. With three urls, index 2 becomes 3, is
        // reset to 0, and the first url is returned. The list must not be empty, because get(0) on
        // an empty list throws.
        AppState.slideshowIndex++;
        if (AppState.slideshowIndex >= AppState.slideshowImageUrls
                .size()) {
            AppState.slideshowIndex = 0;
        }
        return AppState.slideshowImageUrls
                .get(AppState.slideshowIndex);
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // like
    // ////////////////////////////////////////////////////////////////////////////////////////
    static char[] abbreviationSuffixes = {'k', 'm', 'b', 't'};

    static void handleLikeError(boolean isLiked, int red, int iconLiked,
                                int likes, String imageURL, CheckedTextView cbLike,
                                boolean profileUpdate) {
        // Failure path for a like request. updateLikeState writes back the state from before the
        // click, and then the button text and checked state are restored. likes is the count
        // captured before the click, so a failed like on an item with 5 likes shows 5 again.
        Logger.error("doOnLikeError", "error_processing_request");
        // revert if error
        updateLikeState(isLiked, likes, imageURL);
        cbLike.setText(AppUtils2
                .formatCapped(likes));
        cbLike.setChecked(isLiked);
    }

    public static void toggleLike(int likes, final CheckedTextView cbLike,
                                  final String relativePosition, final boolean isUpdate, final Activity activity) {

        // Handles the case where the button is unchecked but the item id is already in the
        // profile's liked list. The view is behind the profile, so the box is only checked and no
        // request or count change is made, which avoids a second like for the same item.
        boolean dontLookIn = false;
        if (!cbLike.isChecked()
                && AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs()
                .contains(relativePosition)) {
            dontLookIn = true;
        }
        // The update is optimistic: the box, the profile lists and the count change right away,
        // and the request goes out. If the server reports failure, the listener rolls everything
        // back to the values captured in this call.
        if (!cbLike.isChecked()) {
            // like
            cbLike.setChecked(true);

            // avoid repeating likes
            if (!dontLookIn) {
                // server
                TextListener textListener = new TextListener() {

                    @Override
                    public void onTextSubmitted(String text) {
                        // Captures likes from before the click and reverts to "not liked" with
                        // that count.
                        AppUtils2.handleLikeError(false, activity.getResources()
                                        .getColor(R.color.like_button_not_liked),
                                R.string.icon_like, likes,
                                relativePosition, cbLike, isUpdate);
                    }
                };

                // The request is sent before the local update, and the local update does not wait
                // for the response. relativePosition serves as the item id both in hashItems and
                // in the liked-id list.
                sendLikeRequest(relativePosition, true, activity, textListener);
                // local profile
                updateLikeState(true, likes + 1, relativePosition);

                // view
                int maxOfLikesOrZero = Math.max(likes + 1, 0);
                // The shown count is clamped at zero. For example, likes 4 displays 5, while the
                // stored count set just above is likes + 1 without a clamp.
                cbLike.setText(formatCapped(maxOfLikesOrZero));
                DebugLog.logTagged("user liked item", "Design ID", relativePosition);
            }
        } else {
            // unlike
            cbLike.setChecked(false);
            // Only the unchecked branch can set dontLookIn, so in this branch it is false and the
            // unlike request is always sent.
            if (!dontLookIn) {
                // server
                TextListener textListener = new TextListener() {

                    @Override
                    public void onTextSubmitted(String text) {
                        // Reverts to "liked" with the pre-click count if the unlike request fails.
                        AppUtils2.handleLikeError(true, activity.getResources()
                                        .getColor(R.color.like_button_liked),
                                R.string.icon_liked, likes,
                                relativePosition, cbLike, isUpdate);
                    }
                };
                sendLikeRequest(relativePosition, false, activity, textListener);

                // local profile
                updateLikeState(false, likes - 1, relativePosition);

                // view
                int maxOfLikesOrZero = Math.max(likes - 1, 0);

                // With likes 0 the item's stored count becomes -1 through updateLikeState, but the
                // text shows 0 because of the clamp above.
                cbLike.setText(formatCapped(maxOfLikesOrZero));

                DebugLog.logTagged("Unlike", "Design ID", relativePosition);
            }
        }
    }

    /**
     * make sure the relevant data structures are updated according to the new likedValue of the item with the given id
     *
     * @param likedValue
     * @param likes
     * @param thisRelativePosition
     */
    public static void updateLikeState(boolean likedValue, int likes,
                                       String thisRelativePosition) {
        // Does nothing for an id with no cached item. Item types "1", "2" and "4" use the
        // profile's liked-designs list, and type "3" uses the liked-articles list.
        Item likeItem = AppState.hashItems.get(thisRelativePosition);
        if (likeItem != null) {
            likeItem.setLikedOnUser(likedValue);
            // likes is stored as given. Callers pass the already adjusted value, such as the old
            // count plus one for a like.
            likeItem.setLikes(likes);

            ArrayList<Item> designsLikeLIst = null;
            if ("4".equals(likeItem.getItemType())
                    || "1".equals(likeItem.getItemType())
                    || "2".equals(likeItem.getItemType())) {
                designsLikeLIst = AppCache.getUserDetails()
                        .getUserProfile().getMyLikedDesignsArray();
            } else if ("3".equals(likeItem.getItemType())) {
                designsLikeLIst = AppCache.getUserDetails()
                        .getUserProfile().getMyLikedArticlsArray();
            }

            // Both the id list and the typed item list change together, so checks on either one
            // give the same answer. The typed list removes by Item equality.
            if (likedValue) {
                AppCache.getUserDetails().getUserProfile()
                        .getMyLikedItemsIDs()
                        .add(thisRelativePosition);
                designsLikeLIst.add(likeItem);
            } else {
                AppCache.getUserDetails().getUserProfile()
                        .getMyLikedItemsIDs()
                        .remove(thisRelativePosition);
                designsLikeLIst.remove(likeItem);
            }
        }
    }

    public static void sendLikeRequest(String relativePosition,
                                       boolean likeState, Activity activity, TextListener textListener) {
        // The body carries the auth params from ServerApiManager, a fixed "v" of 1.3, the session
        // id, the item id and "like". Each put is wrapped on its own, so a failure on one key is
        // logged and the others are still added.
        String[] authenticationArguments = ServerApiManager.createSignature("secret");

        // The endpoint is the "addLike" entry of the config's "urls" object. A missing entry
        // throws here, before any task is created or any local state changes.
        String url = AppState.getInstance().getJsonConfig(activity)
                .get("urls").getAsJsonObject().get("addLike").getAsString();
        JSONObject likeObject = new JSONObject();

        ServerApiManager.addAuthParams(likeObject, authenticationArguments);
        try {
            likeObject.put("v", 1.3);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        try {
            likeObject.put("s", AppState.sessionId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            likeObject.put("itm", relativePosition);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            // Sent as the string "true" or "false", not as a JSON boolean.
            likeObject.put("like", "" + likeState);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // create the json
        String likeText = likeObject.toString();

        // send
        LikeTask likeTask = new LikeTask(ServerApiManager.getInstance(),
                activity);
        // The listener is set before the task starts, so no callback can happen without it.
        likeTask.setListener(textListener);
        likeTask.executeOn(AppState.executor, url, likeText);
    }

    static String createDeviceId() {
        // Returns a fresh random UUID followed by the last three characters of Build.SERIAL, so
        // every call gives a different id. A serial shorter than three characters, or a null one,
        // makes the concatenation throw, and the bare UUID is returned instead.
        final String uuid = Build.SERIAL;
        UUID deviceID = null;
        deviceID = UUID.randomUUID();
        String stamp = null;
        try {
            stamp = deviceID.toString() + uuid.substring(uuid.length() - 3);
        } catch (Exception e) {
            e.printStackTrace();
            stamp = deviceID.toString();
        }

        return stamp;
    }

    public static SharedPreferences getPreferences(final Context context) {
        // Opens the private "MyPref" file through the application context. This is the same file
        // used by getDefaultPreferences and isLoggedIn.
        return HomeStylerApplication.getContext().getSharedPreferences("MyPref",
                android.content.Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultPreferences() {
        return HomeStylerApplication.getContext().getSharedPreferences("MyPref",
                Context.MODE_PRIVATE);
    }

    public static boolean saveStringList(ArrayList<String> stringList, String key) {
        // Stores a list as flat keys. Saving ["a","b"] under "autosave" writes autosave_size=2,
        // autosave_0="a" and autosave_1="b". Entries beyond the new size from an older, longer
        // list remain in the file but are never read, because loading stops at the stored size.
        // commit writes synchronously and returns whether the write succeeded.
        SharedPreferences.Editor editor = getDefaultPreferences().edit();
        editor.putInt(key + "_size", stringList.size());
        for (int i = 0; i < stringList.size(); i++) {
            editor.putString(key + "_" + i, stringList.get(i));
        }
        return editor.commit();
    }

    public static ArrayList<String> loadStringList(String key) {
        ArrayList<String> stringList = new ArrayList<String>();

        SharedPreferences prefs = getDefaultPreferences();

        // A key that was never saved has size 0, so the result is an empty list rather than null.
        int size = prefs.getInt(key + "_size", 0);
        for (int i = 0; i < size; i++) {
            // A missing indexed entry adds null, so the returned size always equals the stored
            // size.
            stringList.add(prefs.getString(key + "_" + i, null));
        }
        return stringList;
    }

    public static AutosaveItem readAutosave(String name, Context context) {
        AutosaveItem item;
        try {
            // name is used as the full file name, so callers include ".bin", as loadAutosaveItems
            // does. A missing file, a class mismatch or a corrupt stream is reported through
            // printError and gives null.
            FileInputStream fileInputStream = context.openFileInput(name);
            ObjectInputStream oip = new ObjectInputStream(fileInputStream);

            item = (AutosaveItem) oip.readObject();
        } catch (Exception exception) {
            AppUtils.printError(context, exception);
            return null;
        }
        return item;
    }

    public static void writeAutosave(String name, Context context, AutosaveItem item) {

        try {

            // Appends ".bin" to name and replaces any earlier file with that name. The name is not
            // added to the "autosave" list here; that list is updated separately through
            // saveStringList.
            FileOutputStream fos = context
                    .openFileOutput(name + ".bin", Context.MODE_PRIVATE);

            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(item);

            oos.flush();

            oos.close();
        } catch (Exception exception) {
            AppUtils.printError(context, exception);
        }

    }

    public static void openAutosaveDesign(AutosaveItem autosaveItem) {
        try {
            // Replays a stored redesign response. Server error "124" shows a not-found toast, a
            // design made by a newer app version asks the user to update, and otherwise the design
            // tool opens with the saved screenshot and content.
            JSONObject responseObject = new JSONObject(
                    autosaveItem.redesignResponse);
            // optString returns null when "er" is absent. The equals call then throws and control
            // goes to the outer catch, which logs the error and dismisses the spinner.
            if (optString(responseObject, "er").equals("124")) {
                ServerApiManager.getInstance().dismissLoadingDialog();
                AppUtils.showToastResource(R.string.design_not_found,
                        AppState.getCurrentActivity(), false);
                return;
            } else {
                try {
                    JSONObject contentObject = new JSONObject(
                            responseObject.getString("content"));

                    String shareVersion = contentObject.getString("version");
                    // compareVersions returns true when the design's version is not newer than the
                    // app's. A design marked "2.1" opened by app version "2.0" gives false, so the
                    // update prompt is shown and the design is not opened.
                    if (!compareVersions(shareVersion,
                            AppState.getInstance().versionString)) {
                        AlertDialog.Builder popUp = new AlertDialog.Builder(
                                AppState.getCurrentActivity());
                        popUp.setMessage(R.string.redesign_need_update);
                        popUp.setPositiveButton(R.string.update,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        openDownloadPage(AppState
                                                .getCurrentActivity());
                                        arg0.dismiss();
                                    }
                                });
                        popUp.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        arg0.dismiss();
                                    }
                                });
                        popUp.create();
                        popUp.show();

                        // The spinner is dismissed here because the return below skips every other
                        // dismiss call in this method.
                        ServerApiManager.getInstance().dismissLoadingDialog();
                        return;
                    }
                } catch (Exception exception) {
                    // A failure while parsing content or its version is logged and the spinner is
                    // dismissed, but execution continues with the steps below using the same
                    // response.
                    AppUtils.printError(AppState.getCurrentActivity(),
                            exception);
                    ServerApiManager.getInstance().dismissLoadingDialog();
                }

                // The value is not used. The call throws when "er" is missing or not numeric,
                // which sends control to the outer catch before the tool is opened.
                responseObject.getInt("er");
                String isScene = responseObject.getString("content");

                autosaveItem.setContent(isScene);

                String roomType = AppUtils2.optString(responseObject,
                        "rt");
                if (roomType != null && roomType.equals("null")) {
                    roomType = "";
                }

                ArrayList<String> urls = new ArrayList<String>();
                JSONArray jsonArray = responseObject.getJSONArray("images");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // JSON null entries are skipped, so positions shift when the array contains
                    // nulls. The bitmap below is read from the second entry that remains.
                    if (!jsonArray.get(i).equals(JSONObject.NULL))
                        urls.add((String) jsonArray.get(i));
                }

                String maskUrl = AppUtils2.optString(responseObject,
                        "mask");
                // optString gives "" for a JSON null and null for a missing key. Both cases, like
                // a literal "null", end as null here, so openToolWithImage adds no "maskUrl"
                // extra.
                if (maskUrl != null
                        && (maskUrl.equals("") || maskUrl.equals("null"))) {
                    maskUrl = null;
                }

                autosaveItem.setImages(urls);

                // The second image entry is treated as a file name in the app's private storage.
                // An autosave with fewer than two non-null images throws here, and the outer catch
                // handles it.
                FileInputStream fis = AppState.getCurrentActivity()
                        .openFileInput(
                                autosaveItem.getImages().get(1));
                Bitmap screen = BitmapFactory.decodeStream(fis);
                fis.close();

                // This path uses an empty parent id, keeps the design private and leaves the
                // current activity open.
                AppUtils2.openToolWithImage(screen,
                        AppState.getCurrentActivity(), isScene,
                        "autosave source tool", autosaveItem.getItemID(),
                        autosaveItem.getTitle(), autosaveItem.getDescription(),
                        roomType, maskUrl, "", false,
                        autosaveItem.getDesignStreamSource(), false, "false");
            }

        } catch (Exception exception) {
            AppUtils.printError(AppState.getCurrentActivity(), exception);
            ServerApiManager.getInstance().dismissLoadingDialog();
        }
    }

    public static ArrayList<AutosaveItem> loadAutosaveItems() {
        ArrayList<AutosaveItem> items = new ArrayList<AutosaveItem>();

        // Each stored name gets ".bin" appended. A file that cannot be read adds a null entry, so
        // the result has one element per stored name.
        ArrayList<String> list = AppUtils2.loadStringList("autosave");

        for (String item : list) {
            items.add(AppUtils2.readAutosave(item + ".bin",
                    AppState.getCurrentActivity()));
        }
        return items;
    }

    // continues the action that was pending before the user logged in
    public static void handlePendingAction() {
        // Stays true unless case 6 hands the spinner to a waiting data request.
        boolean hasDismissedSpinner = true;
        try {

            // Sign-in screens still on top are finished before control goes back to the screen
            // that asked for login.
            if (AppState.getCurrentActivity() instanceof SocialSignInActivity) {
                AppState.getCurrentActivity().finish();
            }
            if (AppState.getCurrentActivity() instanceof LoginActivity) {
                AppState.getCurrentActivity().finish();
            }
            // ServerApiManager.currentActivity holds the screen that started the login. It becomes
            // the current activity and is then cleared, so a later call does not act on it again.
            AppState.currentActivity = ServerApiManager.currentActivity;
            ServerApiManager.currentActivity = null;

            // wrap the current activity to be doing the pending action
            // if it would implement LoginListener
            if (AppState.currentActivity instanceof LoginListener) {
                ((LoginListener) AppState.currentActivity)
                        .handleLogin();
            }

            if (AppUtils2.isLoggedIn(HomeStylerApplication.getContext())) {
                // pendingLoginAction names the action interrupted by login. Case 2 opens the home
                // screen, 1 saves the design in the tool, 3 calls the matching handler on the
                // stream, full-screen or profile screen, 5 sends a comment, 6 attaches the session
                // to a waiting data request, 7 opens comments on the profile page, and 8 opens the
                // first list item full screen. If the user is still not logged in, no case runs.
                switch (AppState.pendingLoginAction) {
                    case 2:

                        Intent intent = new Intent(
                                AppState.currentActivity,
                                HomeActivity.class);
                        AppState.currentActivity
                                .startActivityForResult(intent, 0);
                        // Dismisses the spinner early. The final dismiss below still runs, because
                        // hasDismissedSpinner stays true.
                        ServerApiManager.getInstance().dismissLoadingDialog();

                        break;

                    case 1:


                        if (AppState.currentActivity instanceof ToolActivity) {
                            ((ToolActivity) AppState.currentActivity)
                                    .saveDesign();
                        }
                        break;

                    case 3:

                        if (AppState.currentActivity instanceof DesignsStreamActivity) {
                            ((DesignsStreamActivity) AppState.currentActivity)
                                    .applySelection();
                        } else if (AppState.currentActivity instanceof FullScreenActivity) {
                            ((FullScreenActivity) AppState.currentActivity).toggleLike();
                        } else if (AppState.currentActivity instanceof ProfilePageActivity) {
                            ((ProfilePageActivity) AppState.currentActivity)
                                    .onLikeClicked();
                        }
                        break;

                    case 4:
                        if (AppState.currentActivity instanceof FullScreenActivity) {

                        }

                        break;

                    case 5:

                        if (AppState.currentActivity instanceof FullScreenActivity) {
                            ((FullScreenActivity) AppState.currentActivity)
                                    .sendComment();
                        }

                        break;

                    case 6:
                        if (AppState.getInstance().dataRequest != null) {
                            // The waiting request now owns the spinner, so the final dismiss is
                            // skipped. dataRequest is cleared so the session is attached only
                            // once.
                            hasDismissedSpinner = false;
                            AppState.getInstance().dataRequest.attachSession();
                            AppState.getInstance().dataRequest = null;
                        }
                        break;

                    case 7:
                        if (AppState.currentActivity instanceof ProfilePageActivity) {
                            ((ProfilePageActivity) AppState.currentActivity)
                                    .onCommentClicked();
                        }
                        break;

                    case 8:
                        if (AppState.currentActivity instanceof ProfilePageActivity) {
                            // Uses the first element of the shared list, so the list must not be
                            // empty. An empty list throws, and the catch only logs it.
                            openFullScreen(
                                    AppState.currentActivity,
                                    AppState.getInstance().listItems.get(0),
                                    false,
                                    false,
                                    AppState.getInstance().listItems.get(0)
                                            .getItemType(),
                                    "news stream", true);
                        }
                        break;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        // reset selected item
        AppState.pendingLoginAction = -1;

        // on finish
        if (hasDismissedSpinner) {
            // Also reached after an exception in the block above, because the catch only logs. The
            // pending action is reset before this point in every case.
            ServerApiManager.getInstance().dismissLoadingDialog();
        }
    }


    static long getQuarterHourTimestamp() throws ParseException {
        Date date = new Date();
        // Rounds the current local time down to its quarter hour. For example, 10:37:22.480
        // becomes 10:30:00 after the minute branch and setSeconds.
        int minutes = date.getMinutes();
        if (minutes < 0) {
            return 0;
        } else {
            if (minutes < 15) {
                // up to 14 include
                date.setMinutes(0);
            } else if (minutes < 30) {
                // up to 29 include
                date.setMinutes(15);
            } else if (minutes < 45) {
                // up to 44 include
                date.setMinutes(30);
            } else {
                // up to 59 include
                date.setMinutes(45);
            }
            date.setSeconds(0);

            // toUtcDate formats and parses with the same UTC zone, so the instant stays the same
            // while the leftover milliseconds are dropped. Dividing by 1000 gives Unix seconds for
            // the quarter-hour start.
            Date utcDate = toUtcDate(date);
            return (utcDate.getTime() / 1000);
        }

    }

    // hex digest of the UTF-8 bytes of the message, using the given algorithm
    public static String digestHex(String s, String message) {
        MessageDigest messageDigest = null;
        try {
            // An unknown algorithm name is only logged. The null digest then makes update throw,
            // and that exception reaches the caller.
            messageDigest = MessageDigest.getInstance(s);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            messageDigest.update(message.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        byte[] digest = messageDigest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 before converting keeps a leading zero. Byte 0x0a becomes 266, which is
            // "10a" in hex, and substring(1) leaves "0a", so each byte always gives exactly two
            // hex digits.
            hexString.append(Integer
                    .toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        String hash = hexString.toString();
        return hash;
    }

    public static byte[] decryptPayload(byte[] data, String designID) {

        byte[] returnData = null;

        try {
            // Only the part before the first '_' is used, with hyphens removed and letters
            // lowercased, so "Ab-Cd_7" becomes "abcd". substring(16) needs at least 16 characters.
            // For a 32-character id, the IV is the last 16 characters as ASCII, which is the 16
            // bytes CBC mode needs.
            designID = designID.split("_")[0].replace("-", "").toLowerCase();
            byte[] IV = designID.substring(16).getBytes("ASCII");

            int[] keyTable = ImageConstants.indexTable;

            // The key text is the unscrambled table followed by the whole normalized id, parsed as
            // hex. The key length in bytes is half the combined character count and must be a
            // valid AES size of 16, 24 or 32 bytes. Any failure along the way is logged and null
            // is returned.
            String keyPart1 = unscrambleChars(keyTable);
            keyPart1 += designID;

            byte[] keyGen = hexToBytes(keyPart1);

            returnData = aesDecrypt(keyGen, IV, data);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("_TESTING_", "Error on decryption of: " + designID);
        }

        return returnData;
    }

    static byte[] aesDecrypt(byte[] keyData, byte[] ivData, byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The cipher runs in CBC mode with ISO 10126 padding. The IV must be 16 bytes, and a wrong
        // key or IV usually shows up as BadPaddingException from doFinal.
        IvParameterSpec ivSpec = new IvParameterSpec(ivData);

        SecretKeySpec newKey = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126PADDING");
        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
        return cipher.doFinal(data);
    }

    public static byte[] hexToBytes(String hexDataAsStr) {
        int len = hexDataAsStr.length();
        // Expects an even number of hex characters: "1f" gives (1 << 4) + 15 = 31, and "ff" gives
        // 255, which is stored as byte -1. An odd length makes charAt(i + 1) throw on the last
        // pair. A non-hex character counts as -1 from Character.digit and gives a wrong byte
        // instead of an error.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexDataAsStr.charAt(i), 16) << 4) + Character
                    .digit(hexDataAsStr.charAt(i + 1), 16));
        }
        return data;
    }

    static Date toUtcDate(Date date) throws ParseException {
        // Formats and parses with the same UTC pattern. The result is the same instant cut to
        // whole seconds, for example 12:00:05.730 becomes 12:00:05.000.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utc = utcFormat.format(date);
        Date utcConverted = utcFormat
                .parse(utc);

        return utcConverted;
    }

    public static boolean isLoggedIn(Context context) {
        // "-1", "null" and "" all mean logged out. "-1" is the marker that logout writes.
        boolean result = AppState.sessionId != null
                && !"-1".equals(AppState.sessionId)
                && !"null".equals(AppState.sessionId)
                && !"".equals(AppState.sessionId);

        if (!result) {
            // load from saved state
            SharedPreferences prefs = context.getSharedPreferences(
                    "MyPref", Context.MODE_PRIVATE);
            if (prefs != null) {
                // Falls back to the saved "session" preference. A missing key reads as "-1", which
                // is what the preference holds once clearUserPrefs has removed it.
                String sessionFromPrefs = prefs.getString("session", "-1");

                if (sessionFromPrefs != null
                        && !"-1".equals(sessionFromPrefs)) {
                    // A stored "null" or "" still counts as logged out, but that value is copied
                    // into the same static sessionId field read above.
                    result = true && !"null".equals(sessionFromPrefs) && !"".equals(sessionFromPrefs);
                    // inject to be found later
                    AppState.getInstance().sessionId = sessionFromPrefs;
                }
            }
        }

        return result;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // settings
    // //////////////////////////////////////////////////////////////////////////////////////////////

    public static void showInfoDialog(Activity activity) {
        // Records the activity as current before the settings dialog is built and shown.
        AppState.currentActivity = activity;

        SettingsDialog2 settingsDialog2 = new SettingsDialog2(activity);
        settingsDialog2.show();
    }

    public static void setCommentCount(int size, String itemId) {
        // The item must already be cached under itemId. Otherwise get returns null and setComments
        // throws.
        Item item = AppState.hashItems.get(itemId);
        item.setComments(size);
    }

    /**
     * Read all the bytes from the given stream (into a byte array).
     * The argument stream is not closed.
     */
    public static byte[] readStreamBytes(InputStream is) {
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int count = -1;
            // Reads in BUFFER_SIZE chunks until read returns -1. Any exception discards the
            // partial data and returns null.
            byte data2[] = new byte[BUFFER_SIZE];
            while ((count = is.read(data2, 0, data2.length)) != -1) {
                bos.write(data2, 0, count);
            }
            data = bos.toByteArray();
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
        }
        return data;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Only mobile and Wi-Fi networks are checked. A link that is still connecting also counts
        // as available, and other network types are ignored.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobile != null && mobile.isConnectedOrConnecting())
                || (wifi != null && wifi.isConnectedOrConnecting());
    }

    public static void removeAutosave(String name) {
        try {

            // Removes name from the stored list and saves the list, then deletes the serialized
            // file and two companion files. Those files are named by plain concatenation: name +
            // "bck" and name + "mask", with no dot. Any failure is logged and the remaining steps
            // are skipped.
            ArrayList<String> newList = AppUtils2
                    .loadStringList("autosave");

            newList.remove(name);

            AppUtils2.saveStringList(newList,
                    "autosave");

            AppState.getCurrentActivity()
                    .deleteFile(name + ".bin");

            AppState.getCurrentActivity().deleteFile(name + "bck");

            AppState.getCurrentActivity().deleteFile(name + "mask");

        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public static ArrayList<AutosaveItem> getSortedAutosaveItems(
            ServerApiManager server) {
        // A selection sort over the loaded autosaves. findLatestAutosave picks the newest
        // remaining item, which is moved to the result, giving a list from newest to oldest.
        ArrayList<AutosaveItem> orderedItems = new ArrayList<AutosaveItem>();
        ArrayList<AutosaveItem> autosaveItems = AppUtils2
                .loadAutosaveItems();
        AutosaveItem selected_item;

        while (autosaveItems.size() > 0) {
            selected_item = findLatestAutosave(autosaveItems);
            orderedItems.add(selected_item);
            autosaveItems.remove(selected_item);
        }
        return orderedItems;
    }

    public static AutosaveItem findLatestAutosave(ArrayList<AutosaveItem> array) {
        // Returns null for a null or empty list.
        if (array == null || array.size() == 0)
            return null;
        AutosaveItem largest = null;
        // Starts at 0, so an item is chosen only if its date is positive. When two items share a
        // date, the earlier one in the list wins. Null entries, such as unreadable autosaves, are
        // skipped, and if nothing qualifies the result is null.
        long biggest = 0;

        for (AutosaveItem current : array) {
            if (current == null) {
                continue;
            }
            if (current.getDate() > biggest) {
                largest = current;
                biggest = current.getDate();
            }
        }

        return largest;
    }

    /**
     * Tests whether the first version string is smaller than the second; for
     * example,
     * <p/>
     * 1.2 is smaller than 1.3;
     * <p/>
     * 1.2d is smaller than 1.2e;
     */
    public static boolean compareVersions(String first, String second) {
        boolean result = true;

        // Parts are compared from the left. "1.2" vs "1.3" stops at index 1, and the leading
        // numbers 2 and 3 give true. Equal strings such as "1.2" vs "1.2" reach the length check
        // and also give true.
        String[] firstArray = first.split("\\.");
        String[] secondArray = second.split("\\.");

        int count = 0;
        while (count < firstArray.length && count < secondArray.length
                && firstArray[count].equals(secondArray[count])) {
            count++;
        }

        // One string is a prefix of the other, so the one with fewer parts counts as smaller.
        // "1.2" vs "1.2.1" gives 2 <= 3, which is true.
        if (count >= firstArray.length || count >= secondArray.length) {
            return firstArray.length <= secondArray.length;
        }

        // Numeric parts compare by value, so "1.10" is larger than "1.9". BigInteger avoids
        // overflow on long digit runs. A part that does not start with a digit, or an equal
        // number, falls through to the character comparison.
        BigInteger firstNumber = leadingNumber(firstArray[count]);
        BigInteger secondNumber = leadingNumber(secondArray[count]);
        if (firstNumber != null && secondNumber != null
                && firstNumber.compareTo(secondNumber) != 0) {
            return firstNumber.compareTo(secondNumber) < 0;
        }

        // Drops matching leading characters until they differ. "2d" vs "2e" trims to "d" and "e",
        // and 'd' < 'e' gives true. A part that runs out first is smaller: "2" vs "2a" gives true,
        // and "2a" vs "2" gives false.
        while (firstArray[count].charAt(0) == secondArray[count].charAt(0)) {
            if (firstArray[count].length() == 1)
                return result;
            if (secondArray[count].length() == 1)
                return false;

            firstArray[count] = firstArray[count].substring(1);
            secondArray[count] = secondArray[count].substring(1);
        }

        if (firstArray[count].charAt(0) < secondArray[count].charAt(0))
            return true;
        else
            return false;

    }

    private static BigInteger leadingNumber(String part) {
        int end = 0;
        // Collects the leading ASCII digits: "12b" gives 12, and "b" gives null.
        while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9') {
            end++;
        }
        return end == 0 ? null : new BigInteger(part.substring(0, end));
    }

    public static int roundToNearestPowerOfTwo(int sourceSize) {
        if (sourceSize <= 0)
            return 0;
        // Both values come from the bit length of sourceSize - 1, and the midpoint between them
        // decides. For 100, 99 has 7 bits, so the candidates are 128 and 64; the midpoint is 96
        // and 100 > 96 returns 128, while 90 returns 64. An exact power such as 64 gives 64 and
        // 32, and 64 > 48 returns 64. For 1, nextsmaller casts 0.5 to 0, and 1 > 0 returns 1.
        int nextbigger = (int) Math.pow(2, (32 - Integer
                .numberOfLeadingZeros(sourceSize - 1)));
        int nextsmaller = (int) Math.pow(2, (32 - Integer
                        .numberOfLeadingZeros(sourceSize - 1)) - 1);
        if (sourceSize > ((nextbigger + nextsmaller) / 2)) {
            return nextbigger;
        } else {
            return nextsmaller;
        }

    }

    /**
     * Read chunk size of 16 KiB used by readStreamBytes.
     */
    static final int BUFFER_SIZE = 16 * 1024;

    public static boolean isSpecialRegion() {
        // True only when the default locale's country is one of the three listed codes. result
        // starts as true, so an exception while reading the locale also gives true.
        boolean result = true;
        try {
            String country = Locale.getDefault().getCountry();
            if (!"US".equals(country) && !"LR".equals(country) && !"MM".equals(country)) {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void sendFeedback(Activity activity) {
        // Log collection runs on the shared AppState executor, and the email chooser opens when
        // the task finishes.
        FeedbackTask task = new FeedbackTask(activity);
        task.executeOnExecutor(AppState.getInstance().executor);
    }

    /**
     * Get the type of the active network connection
     *
     * @return "Mobile", "Wi-Fi", "Others" or "Offline"
     */
    public static String getNetworkType(Context context) {
        // Only the active network is checked, unlike isNetworkAvailable, which looks at mobile and
        // Wi-Fi separately. Any type other than mobile or Wi-Fi reports "Others".
        String networkType = "Offline";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    networkType = "Mobile";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkType = "Wi-Fi";
                    break;
                default:
                    networkType = "Others";
                    break;
            }
        }
        return networkType;
    }

    public static void openDownloadPage(Activity activity) {
        // Opens the fixed download address with ACTION_VIEW, so whichever app handles the link,
        // usually a browser, performs the download.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://files.example/app/latest.apk")));
    }

    /**
     * Collects logs off the main thread, then builds an email with the log archive and device
     * details. Order of work: onPreExecute shows a loading dialog, doInBackground gathers logs,
     * and onPostExecute dismisses the dialog and opens the chooser.
     */
    static class FeedbackTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Created on the first run and reused afterwards. It must be non-null by the time
         * sendFeedbackEmail dismisses it.
         */
        private LoadingDialog progressDialog;

        private Activity activity;

        public FeedbackTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Integer... params) {

            // params are passed along but not needed for the result, which is null. The archive
            // location is read later from LogCollector.
            return this.prepareLogFile(params);
        }

        @Override
        protected void onPostExecute(String result) {
            sendFeedbackEmail(result);
        }

        /**
         * 日志打包
         */
        protected String prepareLogFile(Integer... params) {
            String version = getAppVersion(activity);
            // Tags the collected logs with the app version.
            LogCollector.getInstance().collectLogs(version);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = LoadingDialogUtil.showLoadingDialog(activity.getString(R.string.feedback_option_text), activity);
            } else {
                progressDialog.show();
            }
        }

        /**
         * 发送email
         */
        protected void sendFeedbackEmail(String result) {
            // The result argument is null, as prepareLogFile returns null. The attachment comes
            // from the archive path, not from this value.
            super.onPostExecute(result);
            progressDialog.dismiss();
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK lets the email app start in its own task.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("message/rfc822");

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    activity.getString(R.string.feedback_email_address)});

            String currentVersion = AppUtils2.getAppVersion(activity);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_email_subject));

            String pathName = LogCollector.getInstance().getZipPath();
            if (!TextUtils.isEmpty(pathName)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = activity.getPackageName() + ".fileprovider";
                    Uri uri = FileProvider.getUriForFile(activity, authority, new File(pathName));
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    Uri uri = Uri.parse("file://" + pathName);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }

            }

            String divider = activity.getString(R.string.divider_mail);
            String version = activity.getString(R.string.homestyler_version);
            String versionValue = AppUtils2.getAppVersion(activity);

            String device = activity.getString(R.string.device);
            String deviceValue = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
            // The body starts with blank lines so the user can type above the divider, followed by
            // app version, device, OS release, network type and user id, each on its own line.
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" + divider
                    + version + " " + versionValue + "\n"
                    + device + " " + deviceValue + "\n"
                    + activity.getString(R.string.version) + " " + android.os.Build.VERSION.RELEASE + "\n"
                    + activity.getString(R.string.network) + " " + getNetworkType(activity) + "\n"
                    + activity.getString(R.string.userid) + " " + AppCache.getUserDetails().getUserId() + "\n"
                    + activity.getString(R.string.feedback_email_footer_short));
            activity.startActivity(Intent.createChooser(emailIntent, null));
            // Drops the activity reference once the chooser is started, so the finished task does
            // not keep the activity alive.
            activity = null;
        }
    }


    public static String unscrambleChars(int[] indexTable) {
        // Each character is the table entry XORed with the entry at the same index in
        // ImageConstants.hexDigits, so hexDigits must be at least as long as the table. The result
        // is used as the first part of the decryption key in decryptPayload.
        char[] keyAsChars = new char[indexTable.length];
        for (int yy = 0; yy < indexTable.length; yy++) {
            keyAsChars[yy] = (char) (indexTable[yy] ^ ImageConstants.hexDigits[yy]);
        }

        String resultKey = String.valueOf(keyAsChars);
        return resultKey;
    }

    public static String buildShareUrl(final String itemID, final String append) {
        // Reads the share template from the "share_design_url" entry of the config's "urls"
        // object.
        String urlWithID = AppState.getInstance()
                .getJsonConfig(HomeStylerApplication.getContext())
                .get("urls").getAsJsonObject().get("share_design_url")
                .getAsString();
        // Every "{{ID}}" placeholder is replaced. An empty or null id leaves the template
        // unchanged. Either way, the value is stored as the shared share link.
        if (!TextUtils.isEmpty(itemID)) {
            urlWithID = urlWithID.replace("{{ID}}", itemID);
        }
        AppState.getInstance().shareLink = urlWithID;
        return urlWithID;
    }

    static void startSlideActivity(Activity mActivity, Intent intent) {
        // overridePendingTransition must come right after starting the activity so that the slide
        // animation applies to this transition. Request code 0 is used.
        mActivity.startActivityForResult(intent, 0);
        mActivity.overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_left);
    }

    public static void openFullScreen(Activity activeActivity,
                                      Item ifComment, boolean showKeyboard, boolean isDesignStream, String designStreamSource, String source, boolean wasLiked) {
        Intent full = new Intent(activeActivity,
                FullScreenActivity.class);
        // The action is set to the item id. This makes intents for different items differ in
        // Intent.filterEquals, which is used when pending intents are matched.
        full.setAction(ifComment.getItemID());

        // Copies the item's fields into extras. A design-stream launch sends the stream position;
        // any other launch sends the relative position.
        putItemExtras(full, ifComment, isDesignStream);

        // Boolean flags are sent as the strings "true" or "false", not as boolean extras.
        full.putExtra("withComments", "" + showKeyboard);
        String lowercase = wasLiked + "";
        full.putExtra("withLikes", lowercase);

        full.putExtra("source", source);
        full.putExtra("design stream source", designStreamSource);

        startSlideActivity(activeActivity, full);
    }

    public static void openFullScreenFromPush(Activity activeActivity,
                                              String itemID, String type, boolean wasLiked) {

        Intent full = new Intent(activeActivity,
                FullScreenActivity.class);
        full.setAction(itemID);

        // Only the id and type are sent, so the full-screen screen loads the rest itself. The
        // source is marked as a push item.
        full.putExtra("source", "GCM Item");
        full.putExtra("withComments", wasLiked + "");
        full.putExtra("itemID", itemID);
        full.putExtra("type", type);

        startSlideActivity(activeActivity, full);
    }

    public static void openToolWithImage(Bitmap decodeStream,
                                         Activity activeActivity, String mCurrentText, String eventSource,
                                         String itemID, String title, String description, String roomType,
                                         String maskUrl, String parentAdaId, boolean isPublic,
                                         String designStreamSource, boolean finishCurrent, String fromHome) {

        // process screen for files
        CachedBitmap screen = new CachedBitmap(decodeStream);
        // The bitmap is passed through AppCache rather than through the intent, so only text and
        // flags travel as extras.
        AppCache.setSnapshot(screen);

        Intent origin = new Intent(activeActivity, ToolActivity.class);
        origin.putExtra("content", mCurrentText);
        origin.putExtra("source", eventSource);
        origin.putExtra("itemID", itemID);
        origin.putExtra("itemTitle", title);
        origin.putExtra("itemDesc", description);
        origin.putExtra("itemRoomType", roomType);
        origin.putExtra("isPublic", isPublic);
        origin.putExtra("design stream source", designStreamSource);

        // This flag's key starts with the package name, and its value is a string such as "false"
        // rather than a boolean.
        origin.putExtra(activeActivity.getApplicationContext()
                .getPackageName() + ".from_home", fromHome);

        // maskUrl and parentAdaId are added only when non-null, so the tool can tell a missing
        // value from an empty one.
        if (maskUrl != null) {
            origin.putExtra("maskUrl", maskUrl);
        }
        if (parentAdaId != null) {
            origin.putExtra("parentAdaId", parentAdaId);
        }
        // Clears leftover tool data before the new tool screen starts.
        AppCache.pendingToolData = null;
        activeActivity.startActivityForResult(origin, 0);
        activeActivity.overridePendingTransition(R.anim.fullscreen_fadein,
                R.anim.fullscreen_fadeout);

        // Finishes the calling screen only after the tool is started and the fade transition is
        // set.
        if (finishCurrent) {
            activeActivity.finish();
        }

    }

    public static void pickImage(Activity activeActivity) {
        // The chooser's result comes back in onActivityResult with request code 66.
        // ACTION_OPEN_DOCUMENT returns a document URI that the caller can read.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        activeActivity.startActivityForResult(Intent.createChooser(intent,
                        activeActivity.getString(R.string.select_picture)),
                66);
    }


    public static String formatCount(int view_count) {
        // Values under 1000 are shown as plain digits, for example 999 is shown as "999". Larger
        // values go to formatCompactNumber with suffix index 0, which is 'k'.
        if (view_count < 1000)
            return view_count + "";
        return formatCompactNumber(view_count, 0);
    }

    static String formatCompactNumber(double count, int suffix) {
        // The long division drops everything below the hundreds, so values round down: 1299 gives
        // 12 / 10.0 = 1.2. isRound is true when the tenths digit is 0, as in 1.0.
        double dividedValue = (long) count / 100 / 10.0;
        // true if the decimal part is equal to 0 (then it's trimmed anyway)
        boolean isRound = (dividedValue * 10) % 10 == 0;
        // Below 1000 the suffix at the current index is used. Values from 10, and whole values,
        // drop the decimal, so 1234 gives "1.2k", 15600 gives "15k" and 1000 gives "1k". At 1000
        // or more it recurses with the next suffix, so 2500000 gives 2500.0, then 2.5 and "2.5m".
        return (dividedValue < 1000
                // this determines the class, i.e. 'k', 'm' etc
                ? ((dividedValue > 99.9
                || isRound
                || (!isRound && dividedValue > 9.99))
                // this decides whether to trim the decimals
                ? (int) dividedValue * 10 / 10
                : dividedValue
                + "")
                + "" + abbreviationSuffixes[suffix]
                : formatCompactNumber(dividedValue,
                suffix + 1));
    }

    static String padLeftZeros(String unpadded) {
        StringBuilder padded = new StringBuilder(unpadded);
        // Pads to a width of 32. An input already 32 or more characters long is returned
        // unchanged.
        int numZeros = 32 - unpadded.length();
        for (int i = 0; i < numZeros; i++) {
            padded.insert(0, "0");
        }
        return padded.toString();
    }

    public static String md5Hex(byte[] data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // The digest is read as a positive BigInteger, so leading zero nibbles are lost in
        // toString(16). A digest starting with 0x0f gives 31 characters, and padLeftZeros restores
        // the 32-character form.
        BigInteger bi = new BigInteger(1, md.digest(data));
        String result = bi.toString(16);

        if (result.length() < 32) {
            result = padLeftZeros(result);
        }
        return result;
    }

    public static String getRealPathFromUri(Uri contentUri, Activity context) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here. A
        // null cursor gives "".
        Cursor cursor = context.managedQuery(contentUri, proj, null, null, null);
        if (cursor == null) {
            return "";
        }
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Only the first row is read. An empty result makes getString throw because no row is
        // selected.
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    public static void openItemViewer(Activity formerItemViewerActivity,
                                      Item currentItem, boolean fromComments, String source,
                                      ArrayList<Item> copy, int index) {
        Intent v = new Intent(formerItemViewerActivity,
                FullScreenActivity.class);
        Item tempItem = null;

        HashMap<String, Item> hash = AppState.hashItems;

        // Adds each item from copy to the shared cache unless its id is already there. Existing
        // cached objects are kept, so likes already flagged on them are not overwritten.
        for (int i = 0; i < copy.size(); i++) {
            tempItem = copy.get(i);

            if (!hash.containsKey(tempItem.getItemID())) {
                hash.put(tempItem.getItemID(), tempItem);
            }
        }

        v.putExtra("likes", currentItem.getLikes());
        v.putExtra("comments", currentItem.getComments());
        v.putExtra("shoppingList", currentItem.shoppingListCount);
        v.putExtra("type", currentItem.getItemType());
        v.putExtra("title", currentItem.getTitle());
        v.putExtra("itemID", currentItem.getItemID());
        v.putExtra("userID", currentItem.getUserID());
        v.putExtra("userThumb", currentItem.getUserThumb());
        v.putExtra("userName", currentItem.getAuthor());
        v.putExtra("discription", currentItem.getDescription());
        v.putExtra("pro", currentItem.getPro());
        // Sent as strings "false" and "true"/"false" like the other full-screen launches. Here
        // position is the index given by the caller.
        v.putExtra("withComments", "false"); // at launch, don't show
        // everything
        v.putExtra("position", index);

        // extra content to show comment
        String isLike = String.valueOf(currentItem.isLikedOnUser());
        v.putExtra("isLiked", isLike);
        v.putExtra("background", currentItem.getUrl());
        v.putExtra("isFile", currentItem.isLocal());
        v.putExtra("source", source);

        // handle content or not depending on type
        if ("3".equals(currentItem.getItemType())) {
            v.putExtra("content", currentItem.getContent());
        }

        formerItemViewerActivity.startActivityForResult(v, 0);
    }

    public static void openItemById(final String entityId,
                                    final String designType, final Activity mActivity,
                                    String source, ArrayList<Item> items) {
        Item item_liked = AppState.hashItems
                .get(entityId);

        Intent full = new Intent(mActivity, FullScreenActivity.class);
        // The found item is appended to the list, and the extras come from the list's first
        // element. That first element is the found item only when the list was empty.
        if (item_liked != null && items != null) {
            items.add(item_liked);
            putItemExtras(full, items.get(0), false);

            full.putExtra("source", source);
        } else {
            // When nothing is cached, only the id and type are sent and the source is marked as a
            // push item.
            full.putExtra("source", "GCM Item");
            full.putExtra("itemID", entityId);
            full.putExtra("type", designType);
        }

        if (mActivity instanceof HomeActivity) {
            // A screen opened from home gets the flag asking it to return home when it finishes.
            full.putExtra("goHomeOnFinish", true);
        }

        full.putExtra("withComments", "false");
        mActivity.startActivityForResult(full, 0);
    }

    public static int optInt(JSONObject jsonObject, String propertyName)
            throws JSONException {
        // An absent property gives 0. A present value that is not numeric throws JSONException to
        // the caller.
        if (jsonObject.has(propertyName)) {
            return jsonObject.getInt(propertyName);
        } else {
            return 0;
        }
    }

    public static boolean optBoolean(JSONObject responseObject,
                                     String propertyName, boolean defaultValue) {
        // An absent property or one that cannot be read as a boolean both return defaultValue.
        // org.json also accepts the strings "true" and "false".
        boolean result = defaultValue;
        if (responseObject.has(propertyName)) {
            try {
                result = responseObject.getBoolean(propertyName);
            } catch (JSONException e) {
                result = defaultValue;
            }
        }
        return result;
    }

    /**
     * @return the property value, "" if it is "null", or null if the property is missing
     */
    public static String optString(JSONObject responseObject, String propertyName)
            throws JSONException {
        // getString turns a JSON null into the text "null", which this method maps to "". An
        // absent key stays null.
        String result = null;
        if (responseObject.has(propertyName)) {
            result = responseObject.getString(propertyName);
            if ("null".equals(result)) {
                result = "";
            }
        }
        return result;
    }

    public static void putItemExtras(Intent full, Item item, boolean isDesignStream) {
        // Item type must be non-null, because equals is called on it further down.
        full.putExtra("likes", item.getLikes());
        full.putExtra("comments", item.getComments());
        full.putExtra("shoppingList", item.shoppingListCount);
        full.putExtra("type", item.getItemType());
        full.putExtra("title", item.getTitle());
        full.putExtra("itemID", item.getItemID());
        full.putExtra("userID", item.getUserID());
        full.putExtra("userThumb", item.getUserThumb());
        full.putExtra("userName", item.getAuthor());
        full.putExtra("discription", item.getDescription());
        full.putExtra("pro", item.getPro());
        // A design-stream launch sends the item's stream position; any other launch sends its
        // relative position.
        if (isDesignStream) {
            full.putExtra("position", item.getDesignStreamPosition());
        } else {
            full.putExtra("position", item.getRelativePosition());
        }

        // extra content to show comment

        String isLiked = String.valueOf(item.isLikedOnUser());
        full.putExtra("isLiked", isLiked);

        full.putExtra("background", item.getUrl());

        // handle content or not depending on type
        if (item.getItemType().equals("3")) {
            full.putExtra("content", item.getContent());
        }
    }

    public static Intent createWeChatShareIntent(String text) {
        Intent localIntent = null;
        try {
            // Builds a plain-text share with subject, title and the text plus a postfix, all read
            // through AppState.currentActivity. A failure while building it is only reported.
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.SUBJECT", AppState
                    .currentActivity.getString(R.string.share_subject));
            localIntent.putExtra("android.intent.extra.TITLE", AppState
                    .currentActivity.getString(R.string.share_title));
            localIntent.putExtra("android.intent.extra.TEXT", text
                    + AppState.currentActivity.getString(
                    R.string.share_text_postfix));
        } catch (Exception e) {
            AppUtils.printError(AppState.currentActivity, e);
        }

        // Sets the component from the fixed package string, so the intent goes straight to that
        // app instead of showing a chooser.
        localIntent.setComponent(new ComponentName("com.tencent.mm",
                "com.tencent.mm"));
        return localIntent;
    }

    public static void attachBitmapToIntent(Bitmap currentBitmap,
                                            String extension, Intent localIntent) {
        if (currentBitmap != null) {
            try {
                // Inserts the bitmap into the shared media store, using the current time in
                // milliseconds as title and description, and attaches the returned content URI as
                // the stream. A null bitmap leaves the intent unchanged, and a failed insert is
                // only reported.
                String imageUrl = MediaStore.Images.Media.insertImage(
                        AppState
                                .currentActivity
                                .getContentResolver(),
                        currentBitmap, String.valueOf(System
                                .currentTimeMillis()), String
                                .valueOf(System.currentTimeMillis()));
                Uri uri = Uri.parse(imageUrl);
                localIntent.putExtra("android.intent.extra.STREAM", uri);
            } catch (Exception e) {
                AppUtils.printError(AppState.currentActivity, e);
            }
        }
    }


    public static String buildImageResizeUrl(int width, int height,
                                             String url, boolean crop) {

        StringBuilder build = new StringBuilder();
        // Builds the resizer link as base + url + size query. For width 200, height 100 and crop,
        // the tail is "?w=200&h=100&crop=smartfit". url is appended as given, without encoding.
        build.append(AppState
                .getInstance()
                .getJsonConfig(HomeStylerApplication.getContext())
                .get("imageresizer")
                .getAsJsonObject().get("baseurl_imageresizer")
                .getAsString());
        build.append(url);
        build.append("?w=");
        build.append(width);
        build.append("&h=");
        build.append(height);
        if (crop) {
            build.append("&crop=smartfit");
        }
        return build.toString();
    }

    public static void clearUserPrefs() {
        SharedPreferences prefs = AppUtils2.getDefaultPreferences();
        // Removes the stored profile, credential and social keys and the session. commit writes
        // synchronously, so isLoggedIn reads the default "-1" as soon as this returns.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("fullName");
        prefsEditor.remove("firstname");
        prefsEditor.remove("lastname");
        prefsEditor.remove("email");
        prefsEditor.remove("description");
        prefsEditor.remove("password");
        prefsEditor.remove("uType");
        prefsEditor.remove("urlUserThumbnail");
        prefsEditor.remove("session");

        prefsEditor.remove("is_facebook_user");
        prefsEditor.remove("is_google_user");
        prefsEditor.remove("uid");
        prefsEditor.remove("is_jumper");
        prefsEditor.commit();
    }

    public static void logout(Activity activity) {
        // clear liked flag before we recreate it for this new user
        AppUtils2.clearLikedFlags();
        // "-1" is the value isLoggedIn treats as logged out. The preference copy is removed right
        // after, so isLoggedIn's fallback cannot restore it.
        AppState.sessionId = "-1";
        AppCache.MAIN_HOME_TOUCHED = -1;
        AppCache.MAIN_HOME_ONCREATE = -1;

        AppUtils2.clearUserPrefs();

        // The current screen gets a chance to react while user details still exist. They are
        // cleared only after this callback.
        if (activity instanceof LoginListener) {
            ((LoginListener) activity).handleLogout();
        }
        AppCache.setUserDetails((UserDetails) null);
        System.gc();
        System.runFinalization();
        System.gc();
    }

    public static void clearSocialFlags(SharedPreferences.Editor prefsEditor) {
        // Clears both social flags on the in-memory user details and in preferences.
        AppCache.getUserDetails().setIsFacebookUser(false);
        AppCache.getUserDetails().setIsGooglePlusUser(false);

        SharedPreferences.Editor editor = prefsEditor;
        // When the caller supplies an editor, the flags are only staged and the caller must
        // commit. Without one, a new editor is opened and committed here.
        if (prefsEditor == null) {
            SharedPreferences prefs = AppUtils2
                    .getPreferences(AppState.currentActivity);
            editor = prefs.edit();
        }
        editor.putBoolean("is_facebook_user", false);
        editor.putBoolean("is_google_user", false);
        if (prefsEditor == null) {
            editor.commit();
        }

    }

    public static LinkedHashMap<String, String> genderToLocalized(LinkedHashMap<String, String> genderValues) {
        LinkedHashMap<String, String> retGenderValues = new LinkedHashMap<String, String>();

        // Declared outside the loop, so an unmatched code keeps the label from the previous entry.
        // If the very first entry is unmatched, it gets "".
        String male_female = "";
        Context context = HomeStylerApplication.getContext();
        // The result uses a LinkedHashMap so it keeps the input's key order, for example for a
        // spinner list.
        for (String key : genderValues.keySet()) {
            if ("F".equals(genderValues.get(key))) {
                male_female = context.getResources().getString(
                        R.string.gender_female);
            } else if ("M".equals(genderValues.get(key))) {
                male_female = context.getResources().getString(
                        R.string.gender_male);
            } else if ("O".equals(genderValues.get(key))) {
                male_female = context.getResources().getString(
                        R.string.gender_empty);
            }
            retGenderValues.put(key, male_female);
        }
        return retGenderValues;

    }

    public static LinkedHashMap<String, String> genderToCode(LinkedHashMap<String, String> genderValues) {
        LinkedHashMap<String, String> retGenderValues = new LinkedHashMap<String, String>();

        String male_female = "";
        Context context = HomeStylerApplication.getContext();
        for (String key : genderValues.keySet()) {
            // Reverse of genderToLocalized, comparing against the current locale's strings. It has
            // the same carry-over rule for unmatched values.
            if (context.getResources().getString(R.string.gender_female).equals(genderValues.get(key))) {
                male_female = "F";
            } else if (context.getResources().getString(R.string.gender_male).equals(genderValues.get(key))) {
                male_female = "M";
            } else if (context.getResources().getString(R.string.gender_empty).equals(genderValues.get(key))) {
                male_female = "O";
            }
            retGenderValues.put(key, male_female);
        }
        return retGenderValues;
    }

    public static int dpToPx(Context cxt, float dp) {
        if (dp == 0) {
            return 0;
        }
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 10dp at density 1.5
        // gives 15.5, which becomes 15. A negative dp rounds toward zero instead.
        final float scale = cxt.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 读取plist.json
     *
     * @param context
     * @return
     */
    public static JsonObject readPlistJson(Context context) {
        FileInputStream fIn = null;
        int length = 0;
        byte[] buffer = null;
        try {
            fIn = context.openFileInput("plist.json");
            // available() on a local file stream gives the remaining file size, so one read fills
            // the buffer.
            length = fIn.available();
            buffer = new byte[length];

            fIn.read(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = null;
        if (buffer != null) {
            try {
                result = new String(buffer, "utf-8");
                JsonObject configRoot = new JsonParser().parse(result)
                        .getAsJsonObject();
                // Returns the inner "plist" object of the stored file. A missing file gives null.
                // A JSON syntax error is not caught here and reaches the caller.
                return configRoot.get("plist").getAsJsonObject();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 写入plist.json
     *
     * @param context
     * @param plistString
     */
    public static void writePlistJson(Context context, String plistString) {
        try {
            // Replaces any earlier plist.json in private storage with the UTF-8 bytes of the given
            // string. Failures are only logged.
            FileOutputStream outputStream = context.openFileOutput("plist.json", Context.MODE_PRIVATE);
            byte[] buffer = new byte[0];
            try {
                buffer = plistString.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                outputStream.write(buffer);
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入roomType.json
     *
     * @param context
     * @param roomTypeString
     */
    public static void writeRoomTypeJson(Context context, String roomTypeString) {
        try {
            // Same write pattern as writePlistJson, targeting roomType.json.
            FileOutputStream outputStream = context.openFileOutput("roomType.json", Context.MODE_PRIVATE);
            byte[] buffer = new byte[0];
            try {
                buffer = roomTypeString.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                outputStream.write(buffer);
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * 读取roomType.json
     *
     * @param context
     * @return
     */
    public static ArrayList readRoomTypes(Context context) {
        FileInputStream fIn = null;
        int length = 0;
        byte[] buffer = null;
        try {
            fIn = context.openFileInput("roomType.json");
            // available() on a local file stream gives the remaining file size, so one read fills
            // the buffer.
            length = fIn.available();
            buffer = new byte[length];
            fIn.read(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = null;
        if (buffer != null) {
            try {
                result = new String(buffer, "utf-8");
                JSONObject responseObject = new JSONObject(result);
                Iterator<String> iterLv1 = responseObject.keys();
                while (iterLv1.hasNext()) {
                    String key = iterLv1.next();
                    String val = responseObject.get(key).toString();
                    // Values stored as JSON text that starts with "{" are parsed back into
                    // objects, both at the top level and inside each "lst" entry.
                    if (val.startsWith("{")) {
                        responseObject.put(key, new JSONObject(val.toString()));
                    }
                }
                JSONArray listRoomResArray;
                listRoomResArray = responseObject.getJSONArray("lst");

                for (int i = 0; i < listRoomResArray.length(); i++) {
                    JSONObject item = listRoomResArray.getJSONObject(i);
                    Iterator<String> iterLv2 = item.keys();
                    while (iterLv2.hasNext()) {
                        String key = iterLv2.next();
                        String val = item.get(key).toString();
                        if (val.startsWith("{")) {
                            item.put(key, new JSONObject(val.toString()));
                        }
                    }
                    // Each entry's "d" value is appended to the shared AppState.pendingList.
                    // Repeated calls add to the same list, and that shared list itself is
                    // returned.
                    AppState.getInstance().pendingList.add(item.getString("d"));
                }
                return AppState.getInstance().pendingList;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing file or any parse failure returns a new empty list. Entries added before a
        // failure remain in pendingList.
        return new ArrayList<String>();
    }

    public static String formatCapped(int number) {
        // Negative counts are logged and shown as empty text. Counts 0 to 9999 are shown as
        // digits, and 10000 or more is shown as "9999+".
        if (number < 0) {
            Logger.error("_DEBUG_", "num is less than zero!");
            return "";
        }
        if (number < 10000) {
            return String.valueOf(number);
        }
        return "9999+";
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        Gson gson = new Gson();
        T ret = null;
        try {
            // Malformed JSON gives null. Other exceptions from Gson are not caught.
            ret = gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return ret;
    }


    public static String getTimeAgo(Resources res, String datetime) {
        Long newYear = AppUtils2.getNewYearTimestamp();
        Long current = System.currentTimeMillis() / 1000;
        String label_time = null;
        try {
            // datetime is milliseconds as text, and both sides are compared in seconds. Text that
            // is not a number gives "".
            Long datetimeLong = Long.parseLong(datetime) / 1000;
            Long diff = current - datetimeLong;
            // A difference under 60 s uses the "just now"-style string, 60 to 119 s uses the
            // one-minute string, and 600 s formats 10 minutes. Under a day, 7200 s formats 2
            // hours.
            if (diff < 3600) {
                // less than one hour
                if (diff / 60 == 0) {
                    label_time = res.getString(R.string.comm_gg);
                } else if (diff / 60 == 1) {
                    label_time = res.getString(R.string.time_one_minutes);
                } else {
                    label_time = String.format(
                            res.getString(R.string.time_minu_before),
                            (diff / 60));
                }
            } else if (diff < 86400) {
                // less than one day
                label_time = String.format(
                        res.getString(R.string.time_hour_before),
                        diff / 3600);
            } else {
                // Older entries below the newYear value show a day count, with 86400 to 172799 s
                // shown as yesterday. Other entries show a formatted date.
                if (datetimeLong < newYear) {
                    if (diff / 86400 == 1) {
                        label_time = res.getString(R.string.yesterday);
                    } else {
                        label_time = String.format(
                                res.getString(R.string.time_day_before),
                                diff / 86400);
                    }
                }
                else {
                    label_time = AppUtils.formatDate(datetimeLong * 1000);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            label_time = "";
        }
        return label_time;
    }

    public static long toTimestamp(int year, int month, int day, int hourOfDay,
                                   int minute, int second, int millisecond) {
        // month is 1-based to match the MM pattern. Parsing is lenient, so out-of-range fields
        // roll over into the next unit. A parse failure leaves date null, and getTime then throws.
        String dateHour = month + "/" + day + "/" + year + " " + hourOfDay
                + ":" + minute + ":" + second + "." + millisecond;
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
        Date date = null;
        try {
            date = formatter.parse(dateHour);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    public static long getNewYearTimestamp() {
        Date date = new Date();
        // getYear counts from 1900, so adding 1900 gives the calendar year. Hour 24 on December 31
        // rolls over to midnight at the start of the next year in the default time zone, in
        // milliseconds.
        int currentYear = date.getYear() + 1900; // 需要加1900
        return toTimestamp(currentYear, 12, 31, 24, 0, 0, 0);
    }

    /**
     * 判断当前进程是否是crash进程
     *
     * @param context
     * @return
     */
    public static boolean isCrashHandlerProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this process by pid in the running list. It is the crash handler process when its
        // name is the package name followed by ":CrashHandler". A missing entry gives false.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = manager.getRunningAppProcesses();
        if (runningAppProcessInfo != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfo) {
                if (appProcess.pid == pid) {
                    return appProcess.processName.equals(context.getPackageName() + ":CrashHandler");
                }
            }
        }
        return false;
    }

    public static byte[] buildFormField(String twoHyphens, String paramName, String value) {
        StringBuffer buffer = new StringBuffer();
        // twoHyphens is written as given before the header, so the caller passes the boundary
        // line. The result is prefix + disposition line, a blank line, the value and CRLF, encoded
        // in the platform default charset.
        buffer.append(twoHyphens + "Content-Disposition: form-data; name=\""
                + paramName + "\"\r\n\r\n");
        buffer.append(value + "\r\n");
        return buffer.toString().getBytes();
    }

    public static void writeMultipartImage(DataOutputStream stream, String lineEnd, String paramName, String fileName, byte[] dataFile) throws IOException {
        StringBuffer str2Send = new StringBuffer();
        // lineEnd is written before the part header. The header declares image/jpeg whatever the
        // bytes are, then comes a blank line, the raw bytes and a closing CRLF. Boundaries between
        // parts are left to the caller.
        str2Send.append(lineEnd
                + "Content-Disposition: form-data; name=\"" + paramName
                + "\"; filename=\"" + fileName + "\"\r\n");
        str2Send.append("Content-Type: " + "image/jpeg" + "\r\n");
        str2Send.append("\r\n");

        stream.write(str2Send.toString().getBytes());

        stream.write(dataFile);

        stream.write("\r\n".toString().getBytes());
    }


    public static void toggleKeyboard(final Context context) {
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Toggles the soft keyboard without a target view. HIDE_NOT_ALWAYS hides it only if the
        // user did not open it explicitly.
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the keyboard using the EditText's window token. Nothing happens when no input
        // method is active.
        if (inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void addPressFeedback(final View view) {
        // Sets a ripple background and dims the view to half opacity while pressed, restoring it
        // on release or cancel. onTouch returns false so the view's own click and ripple handling
        // still receive the events.
        view.setBackgroundResource(R.drawable.ripple_bg_common);
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        view.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
    }

}
