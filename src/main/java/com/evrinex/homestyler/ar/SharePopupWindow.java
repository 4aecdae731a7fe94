/*
 * Shows a grid of apps that can take a share and sends an uploaded image link or a video to the
 * one tapped. The constructor adjusts the caller's share intent, asks ARShareHelper for targets
 * and builds the grid. In image mode, with a bitmap present, the first tap uploads the bitmap.
 * setResult, given the image_uploaded flag, stores its String result as the intent's text and
 * shares to the remembered tap; later taps share at once. In video mode the tap checks the network
 * and hands the video Uri to ARShareHelper. Each completed share dismisses the popup and reports
 * to the ShareCallback.
 */
package com.evrinex.homestyler.ar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.helpers.ARShareHelper;
import com.evrinex.homestyler.network.ImageUploadTask;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ServerApiManager;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.List;
import java.util.Map;

public class SharePopupWindow extends PopupWindow implements ResultListener {

    /**
     * Map keys of each share target: its icon drawable, its title and its ActivityInfo. The
     * ActivityInfo may be null; the video path then shows a tip instead of sharing.
     */
    private static String imageKey = "image";
    private static String titleKey = "title";
    private static String activityInfoKey = "activityInfo";

    private Activity activity;
    private List<Map<String, Object>> shareTargets;
    private Bitmap bitmap;

    /**
     * Set once the upload result arrives; afterwards taps reuse the link already in shareIntent.
     */
    private boolean uploaded = false;
    /**
     * Index of the last tapped target, read by setResult when the upload finishes.
     */
    private int selectedIndex = -1;

    private ShareCallback callback;

    /**
     * True only between a share starting and onDismissed reporting it.
     */
    private boolean shared = false;

    private Intent shareIntent;
    private Uri videoUri;

    private static class ShareAdapter extends BaseAdapter {

        private List<Map<String, Object>> list;
        private LayoutInflater inflater;

        public ShareAdapter(List<Map<String, Object>> list, LayoutInflater inflater) {
            this.list = list;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list == null ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row is inflated only when no recycled view is given. Its two child views are cached in
         * a ViewHolder tag so reuse skips findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.popwindow_share_gridview_item, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.icon.setImageDrawable((Drawable) list.get(position).get(imageKey));
            viewHolder.title.setText((String) list.get(position).get(titleKey));

            return convertView;
        }

        private static class ViewHolder {
            public ImageView icon;
            public TextView title;
        }
    }

    public SharePopupWindow(final Activity activity, Intent shareIntent, Bitmap vedioBitmap, final Uri vedioUri) {
        super(activity);
        this.activity = activity;
        this.bitmap = vedioBitmap;
        this.videoUri = vedioUri;
        uploaded = false;

        this.shareIntent = shareIntent;
        // The passed intent itself is changed: video mode forces a video MIME type, and the
        // component is cleared so the intent is not bound to one app.
        if(videoUri!=null){
            this.shareIntent.setType("video/*");
        }
        this.shareIntent.setComponent(null);

        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(R.layout.popwindow_share_more, null);

        GridView gridView = (GridView) popView.findViewById(R.id.gridview);
        queryShareTargets(this.shareIntent);
        gridView.setAdapter(new ShareAdapter(shareTargets, inflater));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // With neither a bitmap nor a video Uri, a tap does nothing.
                if (SharePopupWindow.this.bitmap != null) {

                    selectedIndex = position;

                    if (!uploaded)
                        uploadBitmap();
                    else {
                        shareToApp((ActivityInfo) shareTargets.get(position).get(activityInfoKey), SharePopupWindow.this.shareIntent);
                    }
                }else {
                    if(vedioUri!=null){
                        // When ARShareHelper reports no network,
                        // ServerApiManager.startLoginActivityForType runs instead of sharing.
                        if(ARShareHelper.isNetworkUnavailable(activity)){
                            ServerApiManager.getInstance().startLoginActivityForType(activity,null,5);
                        }
                        else{
                            Map<String,Object> data = shareTargets.get(position);
                            if(data.get(activityInfoKey) == null){
                                Toast.makeText(SharePopupWindow.this.activity,SharePopupWindow.this.activity.getString(R.string.un_install_tip,data.get(titleKey)),Toast.LENGTH_SHORT).show();
                                SharePopupWindow.this.dismiss();
                            }else{
                                ARShareHelper.applyShareSelection(data);
                                shareVideo((ActivityInfo)data.get(activityInfoKey),SharePopupWindow.this.shareIntent);
                            }
                        }
                    }
                }
            }
        });
        setContentView(popView);

        // The popup is 324 × 284 dp. The transparent background and outside touch let a tap
        // outside close the focusable popup.
        setWidth(AppUtils2.dpToPx(activity,324.0f));
        setHeight(AppUtils2.dpToPx(activity,284.0f));

        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setOutsideTouchable(true);
        setAnimationStyle(R.style.AnimBottom);
    }

    /**
     * Called only from shareToApp and shareVideo, right after shared is set, so the callback
     * always receives true; the flag is then cleared.
     */
    private void onDismissed(){
        Log.d("tt","onDismiss-1");
        if(callback != null) {
            callback.onShareFinished(shared);
            Log.d("tt","onDismiss-2");
        }
        shared = false;
    }

    public void setShareCallback(ShareCallback callback){
        this.callback = callback;
    }


    private void queryShareTargets(Intent intent) {
        shareTargets = ARShareHelper.queryShareTargets(activity, intent,videoUri);
    }

    /**
     * Marks the share, closes the popup and reports before launching, then sends a copy of the
     * intent aimed at the chosen activity. Packages containing com.facebook get the bitmap through
     * the Facebook ShareDialog with a hashtag instead of the intent. Packages containing
     * com.twitter get edited text. Every other app gets the copy as is.
     */
    private void shareToApp(ActivityInfo ai, Intent shareIntent) {
        shared = true;
        dismiss();
        onDismissed();

        ComponentName name = new ComponentName(ai.packageName, ai.name);
        Intent i = new Intent(shareIntent);
        i.setComponent(name);

        if(ai.packageName.contains("com.facebook")){
            DebugLog.logText("design share facebook send");
            try {
                SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).setShareHashtag(new ShareHashtag.Builder().setHashtag("#homestyler").build()).build();
                ShareDialog shareDialog = new ShareDialog(activity);
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            } catch (Resources.NotFoundException e) {
                AppUtils.printError(activity, e);
            }
        }else if(ai.packageName.contains("com.twitter")){
            String s = shareIntent.getStringExtra(Intent.EXTRA_TEXT);
            if(s != null && !"".equals(s)){

                // Removes the postfix wherever it appears and appends the hashtag on a new line,
                // then adds the postfix back so it ends the text.
                s = s.replace(AppState.currentActivity.getString(R.string.share_text_postfix), "");
                s += "\r\n" + "#homeStyler";
                i.putExtra(Intent.EXTRA_TEXT, s + AppState.currentActivity.getString(R.string.share_text_postfix));
                // Nothing starts when EXTRA_TEXT is empty.
                activity.startActivity(i);
            }
        }else{
            activity.startActivity(i);
        }
    }

    private void shareVideo(ActivityInfo ai, Intent shareIntent){
        Log.d("tt","videoUri= "+videoUri);
        shared = true;
        dismiss();
        onDismissed();
        ComponentName name = new ComponentName(ai.packageName, ai.name);
        // The read grant is added to the shared intent before copying, so the targeted copy lets
        // the receiving app open the video Uri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent targetedShareIntent = new Intent(shareIntent);
        targetedShareIntent.setComponent(name);
        ARShareHelper.shareToTarget(activity,ai,targetedShareIntent,videoUri);
    }

    @Override
    public void setResult(Object result, String flag) {
        // Flags other than image_uploaded are ignored. The returned text has one host name
        // replaced before it becomes EXTRA_TEXT. Any exception, such as a non-String result, still
        // closes the loading dialog.
        if("image_uploaded".equals(flag)){
            try {
                String res = (String)result;
                res = res.replace("storage-bucket.example", "media-host.example");
                Log.d("ht","AR->json= " + result+"   res= "+res);
                ServerApiManager.getInstance().dismissLoadingDialog();
                uploaded = true;

                shareIntent.putExtra(Intent.EXTRA_TEXT,res);
                shareToApp((ActivityInfo) shareTargets.get(selectedIndex).get(activityInfoKey), shareIntent);
            } catch (Exception e) {
                ServerApiManager.getInstance().dismissLoadingDialog();
                AppUtils.printError(activity, e);
            }
        }
    }

    /**
     * Reads the upload URL from the urls object of the JSON config and passes this window, a
     * ResultListener, to the task. The task runs on AppState.executor with its own progress dialog
     * off, and the blocking loading dialog that setResult dismisses is shown instead.
     */
    private void uploadBitmap() {
        String uploadUrl = AppState.getInstance().getJsonConfig(activity).get("urls").getAsJsonObject().get("g_uploadURL").getAsString();
        ImageUploadTask task = new ImageUploadTask(this, activity, uploadUrl);
        task.showProgressDialog=false;
        task.executeOnExecutor(AppState.executor, bitmap);
        ServerApiManager.getInstance().showBlockingLoadingDialog(activity);
    }

    public interface ShareCallback {
        void onShareFinished(boolean share);
    }
}
