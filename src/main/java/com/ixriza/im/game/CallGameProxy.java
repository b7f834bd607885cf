package com.ixriza.im.game;

import com.ixriza.im.entry.OneMTIMSDK;

import org.json.JSONObject;

/**
 * Passes the IM's calls on to the game's IMCallback, when the game gave one.
 */
public class CallGameProxy {
    private static final CallGameProxy INSTANCE = new CallGameProxy();
    private volatile OneMTIMSDK.IMCallback callback;

    public static CallGameProxy getInstance() {
        return INSTANCE;
    }

    public void setCallback(OneMTIMSDK.IMCallback callback) {
        this.callback = callback;
    }

    public void onLatestMessage(JSONObject messages) {
        OneMTIMSDK.IMCallback game = callback;
        if (game != null) {
            game.onLatestMessages(messages.toString());
        }
    }
}
