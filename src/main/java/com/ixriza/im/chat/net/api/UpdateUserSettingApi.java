package com.ixriza.im.chat.net.api;

import android.content.Context;

import com.ixriza.im.chat.net.Callback;
import com.ixriza.im.chat.net.api.result.BaseHttpResultObserver;
import com.ixriza.im.chat.net.api.result.HttpResult;
import com.ixriza.im.chat.net.api.result.ServerException;
import com.ixriza.sdk.component.http.IxriZaHttp;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets one of the user's settings (type 1-6, see UserSettingManager) to value on the server.
 */
public class UpdateUserSettingApi {

    public static void updateUserSetting(Context context, int type, int value, final Callback<Object> callback) {
        final Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("value", value);
        IxriZaHttp.execute(() -> SdkHttpUtil.service().post(ApiConstants.API_UPDATE_USER_SETTING, SdkHttpUtil.createBody(params)),
                new BaseHttpResultObserver<Object>(Object.class) {
                    @Override
                    protected void onSuccess(HttpResult originResult, Object result) {
                        callback.onSuccess(originResult);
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
                });
    }
}
