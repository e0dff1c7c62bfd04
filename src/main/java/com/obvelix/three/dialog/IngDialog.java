/*
 * Shows the dialog_ing layout in a centered dialog whose size DialogSize derives from the screen's
 * shorter side. Its views are wired by whoever holds it, through getContentView.
 */
package com.obvelix.three.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.wellevo.googleen.R;
import com.obvelix.three.utils.DialogSize;

/**
 * 正在登录, with a way to change account
 */
public class IngDialog extends Dialog {
    private final View contentView;

    public IngDialog(Context context) {
        super(context, R.style.Theme_dialog);

        DialogSize size = new DialogSize(context).invoke();
        int width = size.getWidth();
        int height = size.getHeight();

        // With no parent passed, the layout root's own width and height are not applied; the
        // window attributes set below fix the size instead.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_ing, null);
        setContentView(contentView);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if(window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = width;
            lp.height = height;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }
    }

    /**
     * The same view that was given to setContentView.
     */
    public View getContentView() {
        return contentView;
    }
}
