/*
 * Defines the contract that DownloadTask and FileDownloader use. setUp supplies the configuration,
 * the key generator and the callback, and execute then starts the work. download fetches one byte
 * range and returns it as a DownloadResponse.
 */
package com.ixriza.sdk.component.downloader

import java.io.IOException

/**
 * 文件下载器管理类
 */
interface DownloadManager {

    fun setUp(
            downloadConfig: DownloadConfig,
            cacheKeyGenerator: CacheKeyGenerator?,
            downloadCallback: DownloadCallback?
    )

    /**
     * 指定起始位置，终止位置执行下载
     */
    @Throws(IOException::class)
    fun download(start: Long, end: Long): DownloadResponse

    fun getCacheKeyGenerator(): CacheKeyGenerator

    fun execute()

    fun getDownloadedSize(key: String): Long

    fun getTotalSize(key: String): Long

    fun clearCache()
}
