package com.ixriza.im.entry;

/**
 * Keeps the game's listener for unread IM messages.
 */
public class OnUnReadIMMessageListenerManager {
    private static final OnUnReadIMMessageListenerManager INSTANCE = new OnUnReadIMMessageListenerManager();

    public static OnUnReadIMMessageListenerManager getOnUnReadIMMessageListenerInstance() {
        return INSTANCE;
    }
}
