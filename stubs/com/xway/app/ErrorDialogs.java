// Stand-in for the engine library's error dialogs.
package com.xway.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.oblania.app.R;

public class ErrorDialogs {

    /** The engine's error for this code, with its number; OK goes to the listener. */
    public static void showError(Activity act, int icon, int code, DialogInterface.OnClickListener listener) {
        show(act, icon, act.getString(Strings.title_error), act.getString(R.string.error_default) + " (" + code + ")",
                listener);
    }

    /** The activation was reset: the code is to be entered again. */
    public static void showReactivate(Activity act, int icon, DialogInterface.OnClickListener listener) {
        show(act, icon, act.getString(Strings.title_notice), act.getString(Strings.msg_reactivate), listener);
    }

    private static void show(Activity act, int icon, String title, String message,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(act)
                .setCancelable(false)
                .setTitle(title)
                .setIcon(icon)
                .setMessage(message)
                .setPositiveButton(act.getString(Strings.ok), listener)
                .create()
                .show();
    }
}
