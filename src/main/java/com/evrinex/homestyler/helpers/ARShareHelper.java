/*
 * Builds the list of apps a video or other content can be shared with, and carries out the chosen
 * share. queryShareTargets resolves the share intent into maps of icon, title and activity info;
 * applyShareSelection stores the timeline-or-friend choice from a picked map. shareToTarget either
 * starts the intent directly or, for the package matched by wechatPackageName, begins an upload.
 * The upload asks the API for a pre-signed URL, PUTs the local file on a background thread, and on
 * HTTP 200 posts message 2305 to videoShareHandler, which builds the share link and hands it to
 * WeChatHelper. isWechatTimeline and localVideoPath are static state shared across these steps, so
 * applyShareSelection must run before shareToTarget.
 */
package com.evrinex.homestyler.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evrinex.homestyler.HomeStylerApplication;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.ar.ImageCapture;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.share.WeChatHelper;
import com.evrinex.homestyler.network.ApiRequest;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.Logger;
import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ARShareHelper {

    /**
     * Map keys used by the entries queryShareTargets returns; wechatKey is present only on the two
     * video entries, holding true for timeline and false for friend.
     */
    private static String imageKey = "image";
    private static String titleKey = "title";
    private static String activityInfoKey = "activityInfo";
    private static String wechatKey = "wechat";
    /**
     * Written by applyShareSelection and read by videoShareHandler when the upload finishes, so it
     * reflects the last selection made before that moment.
     */
    public static boolean isWechatTimeline=false;
    private static String wechatPackageName="com.tencent.mm";
    /**
     * Set in the upload-URL callback before the upload starts and read by videoShareHandler for
     * the thumbnail; a second share started before the first finishes overwrites it.
     */
    private static String localVideoPath;
    /**
     * Created without a Looper, so it binds to the looper of the thread that first initializes
     * this class, and handleMessage runs there.
     */
    private static Handler videoShareHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 2305 is the code uploadFileInBackground sends after a 200 response; any other
            // message is ignored.
            if(msg.what == 2305){
                String videoUrl = msg.obj.toString();
                JsonObject config = AppState.getInstance().getJsonConfig(HomeStylerApplication.getContext());
                String shareUrl = config.get("urls").getAsJsonObject().get("share_ar_url").getAsString();
                try {
                    // The {{videourl}} placeholder gets the uploaded file URL encoded as UTF-8; if
                    // encoding throws, the placeholder is left in place.
                    shareUrl = shareUrl.replace("{{videourl}}", URLEncoder.encode(videoUrl, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Logger.debug("videoshare","videoshare path= "+shareUrl);
                String title = String.format(HomeStylerApplication.getContext().getString(R.string.wechat_video_share_title),getSharerName());
                String description = HomeStylerApplication.getContext().getString(R.string.wechat_video_share_description);
                Bitmap imageBitmap = ImageCapture.extractVideoThumbnail(localVideoPath,2);
                WeChatHelper.shareWebpage(isWechatTimeline,shareUrl,title,description,imageBitmap);
            }
        }
    };
    /**
     * Returns null when nothing resolves and no video is given. With a video, only activities
     * whose package contains wechatPackageName count, and only the first yields entries: for
     * matches [A, W1, W2] where W1 and W2 match, A is skipped, W1 adds a timeline and a friend
     * entry, and W2 hits the break, giving 2 entries. If none match, a single placeholder with a
     * null activityInfo is returned.
     */
    public static List<Map<String,Object>> queryShareTargets(Context context,Intent shareIntent,Uri video){
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);
        List<Map<String,Object>> data = null;
        if (!matches.isEmpty()) {
            int cnt = matches.size();
            data = new ArrayList<Map<String, Object>>(cnt);
            for (int i = 0; i < cnt; i++) {
                ResolveInfo info = matches.get(i);

                if(video != null && !info.activityInfo.packageName.contains(wechatPackageName)){
                    continue;
                }
                if (video != null && !data.isEmpty()){
                    break;
                }
                if(video != null){
                    addTimelineEntry(context,data,info);
                    addFriendEntry(context, data, info);
                    continue;
                }

                String appName = info.loadLabel(pm).toString();

                Drawable appIcon = info.loadIcon(pm);

                Map<String,Object> map = new HashMap<String,Object>();
                map.put(imageKey, appIcon);
                map.put(titleKey, appName);
                map.put(activityInfoKey,info.activityInfo);
                data.add(map);
            }
        }

        if(video != null && (data == null || data.isEmpty())){
            if (data == null) {
                data = new ArrayList<Map<String, Object>>();
            }
            Map<String,Object> map = new HashMap<String,Object>();
            map.put(imageKey, context.getResources().getDrawable(R.drawable.wechat));
            map.put(titleKey, context.getResources().getString(R.string.weixin));
            map.put(activityInfoKey,null);
            data.add(map);
        }
        return data;
    }

    /**
     * Reports true when AppUtils2 says the user is not logged in; no connectivity check is made
     * here.
     */
    public static boolean isNetworkUnavailable(final Context context) {

        boolean isNetworkUnavailable = !AppUtils2.isLoggedIn(context);

        return isNetworkUnavailable;
    }

    /**
     * Maps without wechatKey, such as non-video entries or the placeholder, leave the previous
     * isWechatTimeline value unchanged.
     */
    public static void applyShareSelection(Map<String,Object> map){
        if(map.get(wechatKey)!=null)
        {
            isWechatTimeline = (Boolean) map.get(wechatKey);
        }

    }

    private static void addTimelineEntry(Context context,List<Map<String,Object>> data,ResolveInfo info){
        PackageManager pm = context.getPackageManager();
        String appName = info.loadLabel(pm).toString();
        Drawable appIcon = info.loadIcon(pm);

        Map<String,Object> map = new HashMap<String,Object>();
        map.put(imageKey, appIcon);
        map.put(titleKey, appName);
        map.put(activityInfoKey,info.activityInfo);
        map.put(wechatKey,true);
        data.add(map);
    }

    /**
     * Uses fixed string and mipmap resources but keeps the same activityInfo, so both video
     * entries route to the same package in shareToTarget.
     */
    private static void addFriendEntry(Context context,List<Map<String,Object>> data,ResolveInfo info){
        String friendTitle = context.getResources().getString(R.string.weixin_friend);
        Drawable appIcon = context.getResources().getDrawable(R.mipmap.wechat_friend);

        Map<String,Object> map = new HashMap<String,Object>();
        map.put(imageKey, appIcon);
        map.put(titleKey, friendTitle);
        map.put(activityInfoKey,info.activityInfo);
        map.put(wechatKey,false);
        data.add(map);
    }

    /**
     * actInfo is dereferenced, so the placeholder's null activityInfo cannot be passed as is; for
     * a matching package the context must be an Activity because of the cast.
     */
    public static void shareToTarget(Context context,ActivityInfo actInfo,Intent shareIntent,Uri video){

        String packageName = actInfo.packageName;
        if (packageName.contains(wechatPackageName)) {
            DebugLog.logText("design share facebook send");
            try {
                uploadVideoToS3((Activity)context,video);
            } catch (Resources.NotFoundException e) {
            }
        }
        else{
            context.startActivity(shareIntent);
        }
    }

    private static String getSharerName(){
        String sharerName = AppCache.getUserDetails().getFullName();
        // Falls back to first name plus last name joined without a space.
        if(TextUtils.isEmpty(sharerName)){
            String firstname = AppCache.getUserDetails().getFirstname();
            String lastname = AppCache.getUserDetails().getLastname();
            if(!TextUtils.isEmpty(firstname)){
                sharerName = firstname;
            }
            if(!TextUtils.isEmpty(lastname)){
                sharerName = (sharerName == null ? "" : sharerName) + lastname;
            }
        }
        // A full name of only spaces is not empty to TextUtils, so the name-parts branch is
        // skipped and this check falls back to the email, or to "undefine" when there is none.
        if(sharerName == null || sharerName.trim().equals("")){
            if(AppCache.getUserDetails().getUserEmail() == null){
                sharerName = "undefine";
            }
            else
                sharerName = AppCache.getUserDetails().getUserEmail();
        }
        return sharerName;
    }

    /**
     * Two stages: the ApiRequest fetches a JSON result holding a pre-signed upload URL and the
     * final file URL, and its callback then starts the file upload.
     */
    private static void uploadVideoToS3(final Activity context, final Uri video){
        ApiRequest request = new ApiRequest(new ResultListener()
        {
            @Override
            public void setResult(Object result, String requestType) {
                // The tag set on the request below must equal this string or the result is
                // ignored; a null result or failed parse ends the share without any notice.
                if(requestType.equals("getUploadUrlTask") && result != null){
                    UploadVideoResult uploadResult = AppUtils2.fromJson(result.toString(), UploadVideoResult.class);
                    if(uploadResult != null){
                        // Expects the video file in getVideoDirectory under the same name as the
                        // URI's last segment.
                        localVideoPath = getVideoDirectory() + getFileNameFromUri(video);
                        Logger.debug("videoshare","videoshare localPath= "+localVideoPath);
                        uploadFileInBackground(uploadResult.getPreSignedURL(),uploadResult.getFileURL(),localVideoPath,videoShareHandler);
                    }

                }
            }
        },context);
        request.tag = "getUploadUrlTask";
        JsonObject config = AppState.getInstance().getJsonConfig(context);
        String uploadUrl = config.get("urls").getAsJsonObject().get("g_uploads3_url").getAsString();
        // The template gets {{uid}} replaced by the user id and {{videoname}} by the file name
        // taken from the URI.
        uploadUrl = uploadUrl.replace("{{uid}}", AppCache.getUserDetails().getUserId());
        uploadUrl = uploadUrl.replace("{{videoname}}", getFileNameFromUri(video));
        Logger.debug("videoshare","videorequest path= "+uploadUrl);
        request.executeOn(AppState.executor, uploadUrl);
    }

    /**
     * Starts a new thread on each call; only a 200 response posts to the handler, and any other
     * code or failure ends without notice.
     */
    private static void uploadFileInBackground(final String url,final String fileUrl,final String localPath,final Handler handler){
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int code = uploadFile(url,localPath);
                if(code == 200){
                    Message msg = Message.obtain();
                    msg.what = 2305;
                    msg.obj = fileUrl;
                    handler.sendMessage(msg);
                }

            }
        });
        uploadThread.start();
    }

    /**
     * Sends the file as the raw body of an HTTPS PUT and returns the HTTP status, or 0 if the file
     * is missing or an exception occurs before a status is read.
     */
    public static int uploadFile(String url,String sourceFileUri){
        String fileName = sourceFileUri;
        int serverResponseCode = 0;
        int bytesAvailable ;
        byte[] buffer;
        int maxBufferSize = 1 * 1024 * 1024;
        File sourceFile = new File(sourceFileUri);

        if (!sourceFile.isFile()) {
            Logger.error("zm", "Source File Does not exist");
            return 0;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            URL obj = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) obj.openConnection();
            // Allow Inputs & Outputs
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Set HTTP method to PUT
            connection.setRequestMethod("PUT");
            // Uploaded object gets a public-read ACL
            connection.setRequestProperty("x-amz-acl", "public-read");
            // write bytes to the output stream
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

            bytesAvailable = fileInputStream.available();
            Logger.info("zm", "Initial .available : " + bytesAvailable);
            int bytesRead;
            // Each read is sized by available() capped at 1 MiB: a 2.5 MiB file reads 1 MiB, 1 MiB
            // and 0.5 MiB, then available() is 0, a read of length 0 returns 0, and the loop ends.
            int bufferLength = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferLength];
            bytesRead = fileInputStream.read(buffer, 0, bufferLength);
            while (bytesRead > 0){
                dos.write(buffer, 0, bytesRead);
                bufferLength = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferLength);
            }

            serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();
            Logger.info("Upload file to server", "HTTP Response is : "
                    + serverResponseMessage + ": " + serverResponseCode);
            Logger.info("Upload file to server",fileName + " File is written");
            fileInputStream.close();
            dos.flush();
            dos.close();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            Logger.errorWithException("Upload file to server", "error: " + ex.getMessage(), ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverResponseCode;
    }

    /**
     * Parsed from the upload-URL response; only preSignedURL and fileURL are read, and er and
     * erMessage are not checked.
     */
    private static class UploadVideoResult implements Serializable{
        private String preSignedURL;
        private String fileURL;
        private int er;
        private String erMessage;

        public String getPreSignedURL() {
            return preSignedURL;
        }

        public void setPreSignedURL(String preSignedURL) {
            this.preSignedURL = preSignedURL;
        }

        public String getFileURL() {
            return fileURL;
        }

        public void setFileURL(String fileURL) {
            this.fileURL = fileURL;
        }

        public int getEr() {
            return er;
        }

        public void setEr(int er) {
            this.er = er;
        }

        public String getErMessage() {
            return erMessage;
        }

        public void setErMessage(String erMessage) {
            this.erMessage = erMessage;
        }
    }

    /**
     * Returns a path ending in "/Homestyler/" on mounted external storage, creating it if needed,
     * or null when storage is not mounted or creation fails; the trailing slash lets callers
     * append a file name directly.
     */
    private static String getVideoDirectory(){
        String directory = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Homestyler/";
            File f = new File(directory);
            if (!f.exists()) {
                if(!f.mkdirs())
                {
                    return null;
                }
            }
        }
        return directory;
    }

    /**
     * Takes the text after the last '/': "/a/b/clip.mp4" gives "clip.mp4", and a string with no
     * slash is returned whole, since lastIndexOf gives -1 and the substring starts at 0.
     */
    private static String getFileNameFromUri(Uri uri){
        String fileUri = uri.toString();
        return fileUri.substring(fileUri.lastIndexOf('/') + 1);
    }
}
