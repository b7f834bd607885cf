package com.ixriza.im.chat.connect;

import com.ixriza.im.chat.net.api.result.HttpResult;

/**
 * The outcome of one IM request: data holds the server's answer (null when none came), then
 * onSuccess or onFail, then onFinish.
 */
public abstract class IxriZaHttpObserver {
    public HttpResult data;

    public abstract void onSuccess();

    public void onFail() {
    }

    public void onFinish() {
    }
}
