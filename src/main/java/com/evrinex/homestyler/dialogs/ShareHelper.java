/*
 * Routes a share to its target by package name. Facebook targets get a link share dialog built
 * from AppState's share link with a hashtag. Twitter targets get the intent's text rewritten
 * around a hashtag and are then started. Any other target is started only when isLegacy is true.
 */
package com.evrinex.homestyler.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.DebugLog;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class ShareHelper {
    public static void shareContent(String packageName, Activity activity, Intent intent, boolean isLegacy){
        // The checks run in order, so a name containing both "com.facebook" and "com.twitter"
        // takes the Facebook branch.
        if (packageName.contains("com.facebook")) {
            String link = AppState.getInstance().shareLink;
            DebugLog.logText("design share facebook send");
            ShareLinkContent content = null;
            try {
                content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(link))
                        .setShareHashtag(new ShareHashtag.Builder()
                                .setHashtag("#homestyler")
                                .build())
                        .build();

                ShareDialog shareDialog = new ShareDialog(activity);
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            }
            catch (Resources.NotFoundException e)
            {
                AppUtils.printError(activity, e);
            }
        }
        else if (packageName.contains("com.twitter")) {// twitter
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // With missing or empty text, nothing is started for Twitter.
            if(text != null && !"".equals(text)) {
                // The share postfix is removed and then added back after the hashtag. For example,
                // "Look" + postfix becomes "Look\r\n#homeStyler" + postfix. The postfix string
                // comes from AppState.currentActivity, not from the activity argument.
                text = text.replace(AppState.currentActivity.getString(R.string.share_text_postfix), "");
                text = text + "\r\n#" + "homeStyler";
                intent.putExtra(Intent.EXTRA_TEXT, text + AppState.currentActivity.getString(R.string.share_text_postfix));
                activity.startActivity(intent);
            }

        }
        else if(isLegacy)
        {
            activity.startActivity(intent);
        }
    }
}
