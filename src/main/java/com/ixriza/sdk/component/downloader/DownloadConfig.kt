/*
 * Holds the settings for one download: the timeouts are in milliseconds, and threadCount defaults
 * to a single worker thread.
 */
package com.ixriza.sdk.component.downloader

import java.util.concurrent.ThreadPoolExecutor

data class DownloadConfig(
        val url: String,//下载地址
        val start: Long,//开始下载的位置
        val downloadSize: Long,//需要下载的大小
        val connectTimeout: Long = 30_000L,
        val readTimeout: Long = 30_000L,
        val savePath: String,//缓存的文件目录


        /**
         * 下载线程个数
         */
        val threadCount: Int = 1,

        /**
         * 线程池配置
         */
        val threadPoolExecutor: ThreadPoolExecutor?
)
