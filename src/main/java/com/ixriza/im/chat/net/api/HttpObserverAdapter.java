package com.ixriza.im.chat.net.api;

import com.ixriza.im.chat.connect.IxriZaHttpObserver;
import com.ixriza.im.chat.net.api.result.BaseHttpResultObserver;
import com.ixriza.im.chat.net.api.result.HttpResult;
import com.ixriza.im.chat.net.api.result.ServerException;

/**
 * Tells an IxriZaHttpObserver how a request ended: the server's answer as data (none when no
 * answer came), onSuccess or onFail, then onFinish. Subclasses call succeed once they used the
 * result.
 */
abstract class HttpObserverAdapter<T> extends BaseHttpResultObserver<T> {
    private final IxriZaHttpObserver observer;

    HttpObserverAdapter(Class<T> clazz, IxriZaHttpObserver observer) {
        super(clazz);
        this.observer = observer;
    }

    void succeed(HttpResult originResult) {
        observer.data = originResult;
        observer.onSuccess();
    }

    @Override
    protected void onFailed(Throwable e) {
        super.onFailed(e);
        observer.data = e instanceof ServerException ? ((ServerException) e).result : null;
        observer.onFail();
    }

    @Override
    protected void doOnComplete() {
        observer.onFinish();
    }
}
