/*
 * Short user messages: a brief toast, or a modal alert that stays until dismissed.
 */
package com.obvelix.three.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * An alert with the message and one OK button.
     */
    public static void showAlert1(Context context, String msg) {
        // With a null listener, OK only closes the alert; show builds and displays it in one step.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
