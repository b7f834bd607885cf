package com.ixriza.im.chat.net.api.result;

import com.google.gson.JsonElement;

/**
 * The IM server's answer: code (SUCCESS or an error), msg, and data for the request.
 */
public class HttpResult {
    public static final int SUCCESS = 200;

    public int code;
    public String msg;
    public JsonElement data;

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}
