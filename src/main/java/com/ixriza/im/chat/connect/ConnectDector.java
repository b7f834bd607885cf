package com.ixriza.im.chat.connect;

/**
 * Knows whether the IM was disconnected on purpose, so that it is not connected again by itself.
 */
public class ConnectDector {
    private static final ConnectDector INSTANCE = new ConnectDector();
    private volatile boolean disConnect;

    public static ConnectDector getInstance() {
        return INSTANCE;
    }

    public void setDisConnect(boolean disConnect) {
        this.disConnect = disConnect;
    }
}
