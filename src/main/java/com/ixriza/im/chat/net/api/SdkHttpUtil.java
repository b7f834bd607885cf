package com.ixriza.im.chat.net.api;

import com.google.gson.Gson;
import com.ixriza.im.chat.IMParameter;
import com.ixriza.im.chat.net.service.ImApiService;
import com.ixriza.im.client.remote.ChatManager;
import com.ixriza.sdk.component.http.IxriZaHttp;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class SdkHttpUtil {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * A JSON body of the params and who asks: app id, server id, game uid, language and, once
     * logged in, the IM user id.
     */
    public static RequestBody createBody(Map<String, ?> params) {
        Map<String, Object> body = new HashMap<>();
        IMParameter parameter = IMParameter.getInstance();
        body.put("appId", parameter.getAppId());
        body.put("serverId", parameter.getServerId());
        body.put("gameUid", parameter.getGameUid());
        body.put("lang", parameter.getLanguage());
        body.put("userId", ChatManager.Instance().getUserId());
        body.putAll(params);
        return RequestBody.create(new Gson().toJson(body), JSON);
    }

    public static ImApiService service() {
        return IxriZaHttp.getApiService(ApiConstants.getBaseUrl(), ImApiService.class);
    }
}
