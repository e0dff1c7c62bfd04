/*
 * A plain, centred wait dialog for requests in progress, sized by DialogSize like the SDK's other
 * dialogs; unlike them it keeps no reference to its layout, so callers cannot reach its views.
 */
package com.obvelix.three.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

import com.wellevo.googleen.R;
import com.obvelix.three.utils.DialogSize;

/**
 * 请求中
 */
public class LoadingDialog extends Dialog {
    /**
     * Sized by DialogSize and centred. The back key closes it, but taps outside do not.
     */
    public LoadingDialog(Context context) {
        super(context, R.style.Theme_dialog);

        // invoke must run before the getters, since width and height stay 0 until it measures the
        // screen; a 1080×1920 screen gives 864×648.
        DialogSize size = new DialogSize(context).invoke();
        int width = size.getWidth();
        int height = size.getHeight();

        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_loading, null));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        // When no window is returned the sizing is skipped and the theme's size applies.
        Window window = getWindow();
        if(window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = width;
            lp.height = height;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }
    }
}
