/*
 * Builds each dialog lazily on first show, wires its buttons once, reuses it afterwards, and
 * forwards user choices to the DialogCallback given in the constructor. Buttons bound through
 * RxView are throttled, so only the first tap in a 2000 or 3000 ms window acts; the other buttons
 * come through onClick, which dispatches on view id. dismiss controls the login-flow dialogs,
 * while the loading dialog has its own show and dismiss pair. The edit-text fields are filled only
 * when the login or register dialog is first built.
 */
package com.obvelix.three.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wellevo.googleen.R;
import com.jakewharton.rxbinding2.view.RxView;
import com.obvelix.three.callback.DialogCallback;
import com.obvelix.three.dialog.BanDialog;
import com.obvelix.three.dialog.IngDialog;
import com.obvelix.three.dialog.LoadingDialog;
import com.obvelix.three.dialog.LoginDialog;
import com.obvelix.three.dialog.RegisterDialog;
import com.obvelix.three.dialog.SelectDialog;
import com.obvelix.three.dialog.UpgradeDialog;
import com.obvelix.three.utils.RegexUtils;
import com.obvelix.three.utils.SystemUtils;
import com.obvelix.three.utils.ToastUtils;

import java.util.concurrent.TimeUnit;

public class DialogManager implements View.OnClickListener {
    private SelectDialog selectDialog;
    private LoginDialog loginDialog;
    private RegisterDialog registerDialog;
    private IngDialog ingDialog;
    private BanDialog banDialog;
    private UpgradeDialog upgradeDialog;
    private LoadingDialog loadingDialog;
    private DialogCallback callback;
    private Activity activity;


    /**
     * Set when the login dialog is first built; userLogin reads it, so it has no value until
     * showLoginDialog has run.
     */
    private EditText etAccount; // 邮箱

    private EditText etPassword; // 密码

    /**
     * The register fields are set the same way, in showRegisterDialog.
     */
    private EditText etRegisterConfirm; // 确认密码

    private EditText etRegisterPassword; // 密码

    private EditText etRegisterAccount; // 邮箱

    public DialogManager(Activity activity, DialogCallback callback) {
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * The Google row is subscribed once, on creation; a second tap within 3000 ms of the first is
     * dropped.
     */
    public void showSelectDialog() {
        if (selectDialog == null) {
            selectDialog = new SelectDialog(activity);
            View contentView = selectDialog.getContentView();
            RxView.clicks(contentView.findViewById(R.id.rl_gg_login)).throttleFirst(3000, TimeUnit.MILLISECONDS)
                    .subscribe(o -> callback.clickGGLogin());

        }
        if (!selectDialog.isShowing()) {
            selectDialog.show();
        }
    }

    /**
     * The text is rewritten on every call even when the dialog is reused. Tapping change closes
     * all login dialogs, including this one, then shows the select dialog, and only then tells the
     * callback so it can cancel any pending reply.
     */
    public void showIngDialog(String name) {
        String content = "";
        if (!TextUtils.isEmpty(name)) {
            content = name;
        }
        if (ingDialog == null) {
            ingDialog = new IngDialog(activity);
            View contentView = ingDialog.getContentView();
            RxView.clicks(contentView.findViewById(R.id.tv_change)).throttleFirst(2000, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        dismiss(true);
                        showSelectDialog();
                        callback.clickChange();
                    });
        }
        TextView tvLogging = ingDialog.getContentView().findViewById(R.id.tv_logging);
        tvLogging.setText(content + activity.getString(R.string.logging));
        if (!ingDialog.isShowing()) {
            ingDialog.show();
        }
    }

    /**
     * Login-flow dialogs are closed first so the ban dialog is the only one left; its confirm
     * button is handled in onClick.
     */
    public void showBanDialog() {
        dismiss(true);
        if (banDialog == null) {
            banDialog = new BanDialog(activity);
            View contentView = banDialog.getContentView();
            contentView.findViewById(R.id.tv_sure).setOnClickListener(this);
        }
        if (!banDialog.isShowing()) {
            banDialog.show();
        }
    }

    /**
     * The upgrade button opens this app's detail page through SystemUtils. The cancel button is
     * looked up again on each call because a reused dialog may switch between forced and optional.
     * When forced, the button is hidden and setCancelable(false) stops back from closing the
     * dialog.
     */
    public void showUpgradeDialog(boolean isForce, String url) {


        if (null == upgradeDialog) {
            upgradeDialog = new UpgradeDialog(activity);
            View contentView = upgradeDialog.getContentView();
            TextView cancel = contentView.findViewById(R.id.tv_cancel);
            TextView upgrade = contentView.findViewById(R.id.tv_upgrade);
            cancel.setOnClickListener(this);
            upgrade.setOnClickListener(view -> SystemUtils.launchAppDetail(activity, activity.getPackageName()));
        }
        TextView cancel = upgradeDialog.getContentView().findViewById(R.id.tv_cancel);
        if (isForce) {
            cancel.setVisibility(View.GONE);
            upgradeDialog.setCancelable(false);
        } else {
            cancel.setVisibility(View.VISIBLE);
            upgradeDialog.setCancelable(true);
        }

        if (!upgradeDialog.isShowing()) {
            upgradeDialog.show();
        }
    }


    /**
     * With false, only the register and ing dialogs close; with true, the select and login dialogs
     * close as well. The ban, upgrade and loading dialogs are never closed here.
     */
    public void dismiss(boolean all) {
        if (all) {
            if (null != selectDialog && selectDialog.isShowing()) {
                selectDialog.dismiss();
            }
            if (null != loginDialog && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
        }
        if (null != registerDialog && registerDialog.isShowing()) {
            registerDialog.dismiss();
        }
        if (null != ingDialog && ingDialog.isShowing()) {
            ingDialog.dismiss();
        }
    }

    /**
     * Handles only the views registered with this listener: the two back arrows, the ban confirm
     * button and the upgrade cancel button.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_login_back) {
            if (null != loginDialog && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
        } else if (id == R.id.iv_register_back) {
            if (null != registerDialog && registerDialog.isShowing()) {
                registerDialog.dismiss();
            }
        } else if (id == R.id.tv_sure) {
            if (null != banDialog && banDialog.isShowing()) {
                banDialog.dismiss();
            }
            dismiss(true);
            showSelectDialog();
        } else if (id == R.id.tv_cancel) {
            // The callback runs before the dialog closes, so a deferred request is replayed while
            // the dialog is still closing.
            callback.cancelUpdate();
            if (null != upgradeDialog && upgradeDialog.isShowing()) {
                upgradeDialog.dismiss();
            }
        }
    }


    // 注册
    private void register() {
        // Checks run in order and stop at the first failure with a toast: email format, empty
        // password, empty confirm, then a mismatch. For example, a valid email with "abc" and
        // "abd" gets the mismatch toast, and only input passing all four reaches clickRegister.
        String email = etRegisterAccount.getText().toString();
        String password = etRegisterPassword.getText().toString();
        String confirm = etRegisterConfirm.getText().toString();
        if (!RegexUtils.isEmail(email)) {
            ToastUtils.showToast(activity, activity.getString(R.string.check_email));
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(activity, activity.getString(R.string.password_empty));
        } else if (TextUtils.isEmpty(confirm)) {
            ToastUtils.showToast(activity, activity.getString(R.string.confirm_password_empty));
        } else if (!confirm.equals(password)) {
            ToastUtils.showToast(activity, activity.getString(R.string.disaccord));
        } else {
            callback.clickRegister(email, password);
        }
    }

    // 邮箱登录
    private void userLogin() {
        // Only a valid email with a non-empty password reaches clickUserLogin.
        String email = etAccount.getText().toString();
        String password = etPassword.getText().toString();
        if (!RegexUtils.isEmail(email)) {
            ToastUtils.showToast(activity, activity.getString(R.string.check_email));
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(activity, activity.getString(R.string.password_empty));
        } else {
            callback.clickUserLogin(email, password);
        }
    }


    // 显示注册弹窗
    private void showRegisterDialog() {
        // Fields are cleared and focus goes to the account only when the dialog is not already
        // showing, so each reopening starts empty, while a call on an open dialog keeps what was
        // typed.
        if (null == registerDialog) {
            registerDialog = new RegisterDialog(activity);
            View contentView = registerDialog.getContentView();

            RxView.clicks(contentView.findViewById(R.id.tv_register)).throttleFirst(3000, TimeUnit.MILLISECONDS)
                    .subscribe(o -> register());

            contentView.findViewById(R.id.iv_register_back).setOnClickListener(this);

            etRegisterAccount = contentView.findViewById(R.id.et_register_account);
            etRegisterPassword = contentView.findViewById(R.id.et_register_password);
            etRegisterConfirm = contentView.findViewById(R.id.et_register_confirm);
        }

        if (!registerDialog.isShowing()) {
            etRegisterPassword.setText("");
            etRegisterConfirm.setText("");
            etRegisterAccount.setText("");
            etRegisterAccount.requestFocus();
            registerDialog.show();
        }
    }

    // 显示登录弹窗
    private void showLoginDialog() {
        // The register link opens the register dialog over this one, and both actions are
        // throttled to one tap per 3000 ms.
        if (null == loginDialog) {
            loginDialog = new LoginDialog(activity);
            View contentView = loginDialog.getContentView();

            RxView.clicks(contentView.findViewById(R.id.ll_register)).throttleFirst(3000, TimeUnit.MILLISECONDS)
                    .subscribe(o -> showRegisterDialog());

            RxView.clicks(contentView.findViewById(R.id.tv_login)).throttleFirst(3000, TimeUnit.MILLISECONDS)
                    .subscribe(o -> userLogin());

            contentView.findViewById(R.id.iv_login_back).setOnClickListener(this);

            etAccount = contentView.findViewById(R.id.et_account);
            etPassword = contentView.findViewById(R.id.et_password);
        }

        if (!loginDialog.isShowing()) {
            etPassword.setText("");
            etAccount.setText("");
            etAccount.requestFocus();
            loginDialog.show();
        }
    }


    /**
     * Any open loading dialog is dismissed before it is shown again. Being non-cancelable, it
     * closes only through dismissLoading, and an exception from show is printed rather than
     * thrown.
     */
    public void showLoadingDialog() {
        dismissLoading();
        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.setCancelable(false);
        try {
            if (!loadingDialog.isShowing())
                loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing if the dialog was never built or is not showing; an exception from dismiss is
     * printed rather than thrown.
     */
    public void dismissLoading() {
        try {
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
