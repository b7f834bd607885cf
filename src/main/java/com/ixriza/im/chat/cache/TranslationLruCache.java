/*
 * Keeps, in memory, up to 200 translations keyed by message uid and drops the least recently used
 * one when full. ClearDBMessageManager empties it when the app goes to the background.
 */
package com.ixriza.im.chat.cache;

import android.util.LruCache;

/**
 * Translations of messages already asked for, by message uid.
 */
public class TranslationLruCache {
    private static final TranslationLruCache INSTANCE = new TranslationLruCache();
    private final LruCache<Long, String> cache = new LruCache<>(200);

    public static TranslationLruCache getInstance() {
        return INSTANCE;
    }

    public String get(long messageUid) {
        // The uid is boxed to a Long key. A miss, or an entry that was evicted or cleared, returns
        // null.
        return cache.get(messageUid);
    }

    public void put(long messageUid, String translation) {
        // LruCache rejects null values, so a null translation throws.
        cache.put(messageUid, translation);
    }

    public void clear() {
        cache.evictAll();
    }
}
