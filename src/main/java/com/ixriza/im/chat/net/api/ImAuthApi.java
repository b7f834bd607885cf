/*
 * Sends the session id and game uid, with the app key and game version from IMParameter, to the IM
 * auth endpoint. On success, the returned user id and token connect ChatManager, and TopicManager
 * is asked for the group list. Only then is the observer told of success and given the raw answer.
 * Error answers, failures and completion reach the observer through HttpObserverAdapter.
 */
package com.ixriza.im.chat.net.api;

import android.content.Context;

import com.ixriza.im.chat.IMParameter;
import com.ixriza.im.chat.TopicManager;
import com.ixriza.im.chat.connect.IxriZaHttpObserver;
import com.ixriza.im.chat.net.api.result.HttpResult;
import com.ixriza.im.client.remote.ChatManager;
import com.ixriza.sdk.component.http.IxriZaHttp;

import java.util.HashMap;
import java.util.Map;

/**
 * Authenticates the game's player with the IM server and connects the IM client as the user it
 * names.
 */
public class ImAuthApi {

    /**
     * Read by Gson from the answer's data; a field the server leaves out stays null.
     */
    static class AuthResult {
        String userId;
        String token;
    }

    public void imAuth(Context context, String sessionId, String gameUid, final IxriZaHttpObserver observer) {
        final Map<String, Object> params = new HashMap<>();
        params.put("sessionId", sessionId);
        params.put("gameUid", gameUid);
        params.put("appKey", IMParameter.getInstance().getAppKey());
        params.put("gameVersion", IMParameter.getInstance().getGameVersion());
        IxriZaHttp.execute(() -> SdkHttpUtil.service().post(ApiConstants.API_IMAUTH, SdkHttpUtil.createBody(params)),
                new HttpObserverAdapter<AuthResult>(AuthResult.class, observer) {
                    @Override
                    protected void onSuccess(HttpResult originResult, AuthResult result) {
                        // Runs before succeed; an exception here is routed to onFailed, so the
                        // observer gets onFail rather than onSuccess.
                        ChatManager.Instance().connect(result.userId, result.token);
                        TopicManager.getInstance().getRequestGroupList();
                        succeed(originResult);
                    }
                });
    }
}
