package com.ixriza.im.chat.net.api;

import android.content.Context;

import com.ixriza.im.chat.net.Callback;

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
        CallbackObserver.post(ApiConstants.API_UPDATE_USER_SETTING, params, callback);
    }
}
