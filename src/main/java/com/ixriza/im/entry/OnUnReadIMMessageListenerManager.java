package com.ixriza.im.entry;

/**
 * The single instance UIKit fetches at start; it holds no state.
 */
public class OnUnReadIMMessageListenerManager {
    private static final OnUnReadIMMessageListenerManager INSTANCE = new OnUnReadIMMessageListenerManager();

    public static OnUnReadIMMessageListenerManager getOnUnReadIMMessageListenerInstance() {
        return INSTANCE;
    }
}
