/*
 * Reports how a share ended: success, failure, a needed install, or cancellation.
 */
package com.obvelix.three.callback;

/**
 * 分享回调
 */
public interface ShareCallback {
    void shareSuccess();
    void shareFail(String msg);
    void needInstall(String msg);
    void cancel();
}
