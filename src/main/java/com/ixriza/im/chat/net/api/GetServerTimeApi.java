/*
 * Asks the server for its time and commits the difference, server minus device milliseconds, to
 * SpManager as a string. Failures are only logged by BaseHttpResultObserver, and the stored offset
 * is left as it was.
 */
package com.ixriza.im.chat.net.api;

import android.content.Context;

import com.ixriza.im.chat.cache.SpManager;
import com.ixriza.im.chat.net.api.result.BaseHttpResultObserver;
import com.ixriza.im.chat.net.api.result.HttpResult;
import com.ixriza.sdk.component.http.IxriZaHttp;

import java.util.HashMap;

/**
 * Stores how far the server's clock (data.time, ms) is from this device's, as server_time_offset.
 */
public class GetServerTimeApi {

    /**
     * Gson fills time from the answer's data. A null data gives a null result, and the exception
     * that follows goes to onFailed.
     */
    static class TimeResult {
        long time;
    }

    public static void getServerTimeApi(Context context) {
        IxriZaHttp.execute(() -> SdkHttpUtil.service().post(ApiConstants.API_GET_TIME, SdkHttpUtil.createBody(new HashMap<>())),
                new BaseHttpResultObserver<TimeResult>(TimeResult.class) {
                    @Override
                    protected void onSuccess(HttpResult originResult, TimeResult result) {
                        // For example, a server time of 1000500 with a device time of 1000000
                        // stores "500". A device clock that runs ahead of the server's stores a
                        // negative value.
                        SpManager.getInstance().putStringCommit("server_time_offset",
                                String.valueOf(result.time - System.currentTimeMillis()));
                    }
                });
    }
}
