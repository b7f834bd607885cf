/*
 * Performs downloads with OkHttp. setUp builds the client from the config's millisecond timeouts
 * and a DownloadUrlInterceptor. Each download call then runs one blocking request, so setUp has to
 * come first because okHttpClient is lateinit.
 */
package com.ixriza.sdk.component.downloader

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

class DefaultDownloadManager : BaseDownloadManager() {

    private val okHttpClientBuilder by lazy { OkHttpClient.Builder() }

    private lateinit var okHttpClient: OkHttpClient

    override fun setUp(downloadConfig: DownloadConfig, cacheKeyGenerator: CacheKeyGenerator?, downloadCallback: DownloadCallback?) {
        super.setUp(downloadConfig, cacheKeyGenerator, downloadCallback)
        val urls = mutableListOf<String>()
        urls.add(downloadConfig.url)
        okHttpClient = okHttpClientBuilder
            .connectTimeout(downloadConfig.connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(downloadConfig.readTimeout, TimeUnit.MILLISECONDS)
            .addInterceptor(DownloadUrlInterceptor(urls))
            .retryOnConnectionFailure(true)
            .build()
    }

    @Throws(IOException::class)
    override fun download(start: Long, end: Long): DownloadResponse {
        // Passing Long.MAX_VALUE as end requests the whole resource without a Range header;
        // otherwise an inclusive range is sent, e.g. start 0 and end 1023 give "bytes=0-1023",
        // which is 1024 bytes.
        val request = if (end == Long.MAX_VALUE) {
            Request.Builder()
                .url(downloadConfig.url)
                .build()
        } else {
            Request.Builder()
                .url(downloadConfig.url)
                .header("RANGE", "bytes=$start-$end")
                .build()
        }
        return DefaultDownloadResponse(okHttpClient.newCall(request).execute())
    }
}
