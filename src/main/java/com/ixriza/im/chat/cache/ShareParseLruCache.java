/*
 * Caches, in memory, the show text of parsed shared messages under the key "target/messageUid". It
 * holds up to 200 entries and drops the least recently used one when full.
 */
package com.ixriza.im.chat.cache;

import android.util.LruCache;

/**
 * The game's parse results of shared messages, by conversation target and message uid.
 */
public class ShareParseLruCache {
    private static final ShareParseLruCache INSTANCE = new ShareParseLruCache();
    /**
     * LruCache counts each entry as 1 by default, so 200 means 200 entries. It rejects null keys
     * and values, so a put with a null showContent throws.
     */
    private final LruCache<String, String> cache = new LruCache<>(200);

    public static ShareParseLruCache getInstance() {
        return INSTANCE;
    }

    public String getShareParseContent(String target, long messageUid) {
        // With target "g1" and uid 42, the key is "g1/42". A miss returns null.
        return cache.get(target + "/" + messageUid);
    }

    public void put(String target, long messageUid, String showContent) {
        cache.put(target + "/" + messageUid, showContent);
    }

    public void clear() {
        cache.evictAll();
    }
}
