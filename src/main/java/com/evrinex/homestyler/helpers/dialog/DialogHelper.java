/*
 * Builds and shows a two-button alert dialog in one call and returns the builder after show(). The
 * first overload resolves the message resource id to text and forwards with theme 0. The second
 * picks a themed or default builder, then chains title, message, positive button, negative button
 * and show.
 */
package com.evrinex.homestyler.helpers.dialog;

import android.app.Activity;
import android.content.DialogInterface;

public class DialogHelper {

    public static AlertDialogBuilder showDialog(Activity activity, int title, int msg, int cancelBtnRes, DialogInterface.OnClickListener cancelClick,
                                                int positiveBtn, DialogInterface.OnClickListener positiveClick) {

        return showDialog(activity, title, activity.getResources().getString(msg), cancelBtnRes, cancelClick, positiveBtn, positiveClick, 0);
    }

    public static AlertDialogBuilder showDialog(Activity activity, int title, CharSequence msg, int cancelBtnRes, DialogInterface.OnClickListener cancelClick,
                                                int positiveBtn, DialogInterface.OnClickListener positiveClick, int theme) {

        // Theme 0 selects the default constructor; any other value is passed as the dialog theme.
        AlertDialogBuilder builder = theme == 0 ?
                new AlertDialogBuilder(activity) : new AlertDialogBuilder(activity, theme);

        return builder
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveBtn, positiveClick)
                .setNegativeButton(cancelBtnRes, cancelClick).show();
    }
}
