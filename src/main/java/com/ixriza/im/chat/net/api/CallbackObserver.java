package com.ixriza.im.chat.net.api;

import com.ixriza.im.chat.net.Callback;
import com.ixriza.im.chat.net.api.result.BaseHttpResultObserver;
import com.ixriza.im.chat.net.api.result.HttpResult;
import com.ixriza.im.chat.net.api.result.ServerException;
import com.ixriza.sdk.component.http.IxriZaHttp;

import java.util.Map;

/**
 * Hands a failed request to a Callback: the server's error code and message to onServerFailure,
 * no answer to onFailure. Subclasses hand the data on in onSuccess.
 */
abstract class CallbackObserver<T, R> extends BaseHttpResultObserver<T> {
    protected final Callback<R> callback;

    CallbackObserver(Class<T> clazz, Callback<R> callback) {
        super(clazz);
        this.callback = callback;
    }

    /** Posts the params to url; onSuccess gets the server's whole answer. */
    static void post(String url, Map<String, ?> params, final Callback<Object> callback) {
        IxriZaHttp.execute(() -> SdkHttpUtil.service().post(url, SdkHttpUtil.createBody(params)),
                new CallbackObserver<Object, Object>(Object.class, callback) {
                    @Override
                    protected void onSuccess(HttpResult originResult, Object result) {
                        callback.onSuccess(originResult);
                    }
                });
    }

    @Override
    protected void onFailed(Throwable e) {
        super.onFailed(e);
        if (e instanceof ServerException) {
            HttpResult result = ((ServerException) e).result;
            callback.onServerFailure(String.valueOf(result.code), result.msg);
        } else {
            callback.onFailure("", String.valueOf(e.getMessage()));
        }
    }
}
