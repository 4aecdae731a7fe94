/*
 * Wraps an Android AlertDialog in a fluent builder whose setters each return the same instance, so
 * calls chain and end with show(). The dialog is created in the constructor, and each setter
 * configures it directly. show() asks the platform whether immersive mode is supported. If it is,
 * show() prepares the dialog and applies immersive flags to its window before showing it, then
 * clears them once show() returns.
 */
package com.evrinex.homestyler.helpers.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evrinex.homestyler.helpers.platform.PlatformFactory;
import com.evrinex.homestyler.util.immersive.ImmersiveHelper;

/**
 * <h1>AlertDialogBuilder</h1>
 * the builder creates alert dialogs and shows them in immersive mode when the platform has it enabled.
 */
public class AlertDialogBuilder {

    protected AlertDialog dialog;
    private ImmersiveHelper windowAdjuster = null;

    public AlertDialogBuilder(Activity activity) {
        // Delegates with theme 0, the same value DialogHelper uses to mean no explicit theme.
        this(activity, 0);
    }

    public AlertDialogBuilder(Activity activity, int theme) {

        dialog = new AlertDialog.Builder(activity, theme).create();
        windowAdjuster = new ImmersiveHelper(activity);
    }

    public AlertDialogBuilder setTitle(int aTitle) {

        // A title of 0 or less leaves the dialog untitled instead of looking up a resource.
        if (aTitle > 0) {
            dialog.setTitle(aTitle);
        }
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence aMsg) {

        dialog.setMessage(aMsg);
        return this;
    }

    public AlertDialogBuilder show() {

        if (PlatformFactory.getPlatform().supportsImmersive()) {
            // The platform prepares the dialog before the window adjuster touches its window.
            PlatformFactory.getPlatform().prepareDialog(dialog);
            windowAdjuster.applyImmersive(dialog.getWindow());
            dialog.show();
            windowAdjuster.clearImmersive(dialog.getWindow());
        } else {
            dialog.show();
        }

        return this;
    }

    public AlertDialogBuilder setPositiveButton(int btnText, DialogInterface.OnClickListener listener) {

        // getString throws Resources.NotFoundException for an id that is not a string resource, so
        // button text ids must be valid; unlike setTitle, 0 is not skipped.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, dialog.getContext().getString(btnText), listener);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int btnText, DialogInterface.OnClickListener listener) {

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, dialog.getContext().getString(btnText), listener);
        return this;

    }
}
