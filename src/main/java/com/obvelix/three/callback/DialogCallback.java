/*
 * Reports presses in the SDK's dialogs: sign-in choices, account switch, register or login, and
 * declining an update.
 */
package com.obvelix.three.callback;

/**
 * 弹窗点击回调
 */
public interface DialogCallback {
    void clickGGLogin();
    void clickFBLogin();
    void clickVTLogin();
    void clickChange();
    void clickRegister(String account, String password);
    void clickUserLogin(String account, String password);
    void cancelUpdate();
}
