/*
 * Report and translate each build a parameter map that SdkHttpUtil.createBody merges into one JSON
 * body with the app id, server id, game uid, language and user id. Report passes the callback
 * straight to CallbackObserver.post. Translate runs its own request and takes the text field out
 * of the answer.
 */
package com.ixriza.im.chat.net.api;

import com.google.gson.JsonObject;
import com.ixriza.im.chat.net.Callback;
import com.ixriza.im.chat.net.api.result.HttpResult;
import com.ixriza.im.client.message.Message;
import com.ixriza.sdk.component.http.IxriZaHttp;

import java.util.HashMap;
import java.util.Map;

/**
 * A message's operations on the IM server: report it with its sender, translate its text.
 */
public class MessageApi {

    /**
     * The message is named by its conversation target and messageUid, and its sender is sent as
     * reportedUserId.
     */
    public static void report(Message message, final Callback<Object> callback) {
        final Map<String, Object> params = new HashMap<>();
        params.put("target", message.conversation.target);
        params.put("messageUid", message.messageUid);
        params.put("reportedUserId", message.sender);
        CallbackObserver.post(ApiConstants.API_REPORT, params, callback);
    }

    /** The text in the player's language (the request's "lang"); onSuccess gets the translation. */
    public static void translate(long messageUid, String text, final Callback<String> callback) {
        final Map<String, Object> params = new HashMap<>();
        params.put("messageUid", messageUid);
        params.put("text", text);
        IxriZaHttp.execute(() -> SdkHttpUtil.service().post(ApiConstants.API_TRANSLATE, SdkHttpUtil.createBody(params)),
                new CallbackObserver<JsonObject, String>(JsonObject.class, callback) {
                    @Override
                    protected void onSuccess(HttpResult originResult, JsonObject result) {
                        // The data must be an object with a string "text". A missing field or null
                        // data throws, and BaseHttpResultObserver sends that exception to
                        // onFailed, not to callback.onSuccess.
                        callback.onSuccess(result.get("text").getAsString());
                    }
                });
    }
}
