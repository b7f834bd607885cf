/*
 * Collects download settings on one process-wide instance through chained setters and hands them
 * to a lazily created DefaultDownloadManager. Callers get the instance through with(context),
 * chain setters, then call download(). download() picks the thread count, then calls setUp before
 * execute. Because the instance is shared, settings from one download stay in place for the next
 * unless they are set again.
 */
package com.ixriza.sdk.component.downloader

import android.content.Context
import java.util.concurrent.ThreadPoolExecutor

class FileDownloader private constructor(){

    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FileDownloader() }

        @JvmStatic
        fun with(context: Context): FileDownloader {
            // Each call replaces the context held by the shared instance.
            return instance.apply { this.context = context }
        }

        /**
         * Throws until with() has run, because context is lateinit.
         */
        fun getContext() = instance.context
    }

    private lateinit var context: Context
    private val httpManager:DownloadManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DefaultDownloadManager() }

    /**
     * url and savePath are lateinit, so download() throws if either setter was never called.
     */
    private lateinit var url: String
    private var start: Long = 0
    private var downloadSize: Long = 0
    private var connectTimeout: Long = 0
    private var readTimeout: Long = 0
    private lateinit var savePath: String
    private var cacheKeyGenerator: CacheKeyGenerator? = null
    private var threadCount: Int = 1
    private var multiThreadThreshold: Long = 0
    private var threadPoolExecutor: ThreadPoolExecutor? = null
    private var downloadCallback: DownloadCallback? = null

    fun url(url: String):FileDownloader{
        return apply {
            this.url = url
        }
    }

    fun savePath(savePath:String):FileDownloader{
        return apply {
            this.savePath = savePath
        }
    }

    fun connectTimeout(connectTimeout:Long):FileDownloader{
        return apply {
            this.connectTimeout = connectTimeout
        }
    }

    fun readTimeout(readTimeout:Long):FileDownloader{
        return apply {
            this.readTimeout = readTimeout
        }
    }

    fun downloadSize(downloadSize:Long):FileDownloader{
        return apply {
            this.downloadSize = downloadSize
        }
    }

    fun threadCount(threadCount:Int): FileDownloader{
        return apply {
            this.threadCount = threadCount
        }
    }

    fun setStart(start:Long) :FileDownloader{
        return apply {
            this.start = start
        }
    }

    fun threadPool(threadPoolExecutor: ThreadPoolExecutor): FileDownloader {
        return apply {
            this.threadPoolExecutor = threadPoolExecutor
        }
    }

    fun downloadCallback(downloadCallback: DownloadCallback): FileDownloader {
        return apply {
            this.downloadCallback = downloadCallback
        }
    }

    fun cacheKeyGenerator(cacheKeyGenerator: CacheKeyGenerator): FileDownloader {
        return apply { this.cacheKeyGenerator = cacheKeyGenerator }
    }

    fun multiThreadThreshold(threshold: Long): FileDownloader {
        return apply { this.multiThreadThreshold = threshold}
    }

    fun getDownloadedSize(key: String): Long {
        return httpManager.getDownloadedSize(key)
    }

    fun getTotalSize(key: String): Long {
        return httpManager.getTotalSize(key)
    }

    fun download() {
        // With the default threshold of 0, any positive downloadSize uses threadCount. For
        // downloadSize 5000 and threshold 8000 the download uses 1 thread, and equal values also
        // give 1.
        val count:Int = if(downloadSize > multiThreadThreshold){
            threadCount
        }else{
            1
        }
       httpManager.setUp(
               DownloadConfig(url, start, downloadSize, connectTimeout, readTimeout, savePath, count, threadPoolExecutor),
               cacheKeyGenerator,
               downloadCallback
       )
        // Runs after setUp, so the manager already holds this call's config and callback.
        httpManager.execute()
    }


}
