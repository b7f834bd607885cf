package com.ixriza.im.chat.cache;

/**
 * Clears what the in-memory caches hold of messages when the app goes to the background.
 */
public class ClearDBMessageManager {
    private static final ClearDBMessageManager INSTANCE = new ClearDBMessageManager();

    public static ClearDBMessageManager getInstance() {
        return INSTANCE;
    }

    public void onBackGroundClear() {
        TranslationLruCache.getInstance().clear();
    }
}
