package com.ixriza.im.chat.net.api.result;

/**
 * The server answered with an error code.
 */
public class ServerException extends Exception {
    public final HttpResult result;

    public ServerException(HttpResult result) {
        super(result.code + ": " + result.msg);
        this.result = result;
    }
}
