// Stand-in for the Facebook Android SDK share API (not served): hands the content to the Facebook
// app as a plain ACTION_SEND intent (package com.facebook.katana): a link as text with its
// hashtag, pictures as image streams stored through MediaStore.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {

    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareContent content, Mode mode) {
        Intent intent = new Intent();
        intent.setPackage(FACEBOOK_PACKAGE);
        String text = content.getShareHashtag() == null ? "" : content.getShareHashtag().getHashtag();
        if (content instanceof ShareLinkContent) {
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            text = ((ShareLinkContent) content).getContentUrl() + " " + text;
        } else {
            ArrayList<Uri> images = new ArrayList<Uri>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), photo.getBitmap(), "share", null);
                if (uri != null) {
                    images.add(Uri.parse(uri));
                }
            }
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.trim());
        // With no Facebook app installed, this throws ActivityNotFoundException; the SDK's
        // ShareDialog does not throw for a missing app.
        activity.startActivity(intent);
    }
}
