package com.ixriza.im.chat.net.api.result;

import com.google.gson.Gson;
import com.ixriza.sdk.component.util.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Reads an HttpResult: on success its data as T goes to onSuccess; an error code, a bad body or
 * a failed request goes to onFailed. doOnStart runs on subscribe (start is then the time),
 * doOnComplete at the end either way.
 */
public abstract class BaseHttpResultObserver<T> implements Observer<HttpResult> {
    private static final Gson GSON = new Gson();
    private final Class<T> clazz;
    protected long start;

    public BaseHttpResultObserver(Class<T> clazz) {
        this.clazz = clazz;
    }

    protected void doOnStart() {
    }

    protected void doOnComplete() {
    }

    protected abstract void onSuccess(HttpResult originResult, T result) throws Exception;

    protected void onFailed(Throwable e) {
        LogUtil.e("IMHttp", "request failed: " + e);
    }

    @Override
    public void onSubscribe(Disposable d) {
        start = System.currentTimeMillis();
        doOnStart();
    }

    @Override
    public void onNext(HttpResult httpResult) {
        if (!httpResult.isSuccess()) {
            onFailed(new ServerException(httpResult));
            return;
        }
        try {
            onSuccess(httpResult, httpResult.data == null ? null : GSON.fromJson(httpResult.data, clazz));
        } catch (Exception e) {
            onFailed(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        onFailed(e);
        doOnComplete();
    }

    @Override
    public void onComplete() {
        doOnComplete();
    }
}
