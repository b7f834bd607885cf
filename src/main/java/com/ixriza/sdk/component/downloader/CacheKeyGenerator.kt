/*
 * Builds the key naming a download's saved size and progress records.
 */
package com.ixriza.sdk.component.downloader

interface CacheKeyGenerator {
    fun generateCacheKey(start: Long, end: Long, url: String): String
}
