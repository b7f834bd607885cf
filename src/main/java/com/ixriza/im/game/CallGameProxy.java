package com.ixriza.im.game;

import com.ixriza.im.chat.cache.ShareParseLruCache;
import com.ixriza.im.chat.event.ShareParsedEvent;
import com.ixriza.im.entry.OneMTIMSDK;

import org.greenrobot.eventbus.EventBus;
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

    /**
     * Asks the game to parse a shared message's content; it answers with setParseResult.
     */
    public void parseMsgContent(String target, long messageUid, String content) {
        OneMTIMSDK.IMCallback game = callback;
        if (game != null) {
            game.onParseMessage(target, messageUid, content);
        }
    }

    /**
     * The game's parse of a shared message: the card JSON to show. The conversation binds again.
     */
    public void setParseResult(String target, long messageUid, String showContent) {
        ShareParseLruCache.getInstance().put(target, messageUid, showContent);
        EventBus.getDefault().post(new ShareParsedEvent(target, messageUid));
    }

    /**
     * Hands a tapped card's clickArgs (JSON) to the game.
     */
    public void selectMessageItem(String clickArgs) {
        OneMTIMSDK.IMCallback game = callback;
        if (game != null) {
            game.onSelectMessageItem(clickArgs);
        }
    }
}
