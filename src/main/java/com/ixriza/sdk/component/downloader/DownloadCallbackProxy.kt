/*
 * Wraps the caller's callback so that several download threads report as one. Progress increments
 * from each thread are summed under a lock and forwarded as a running total. Every onSuccess or
 * onFailed call counts down from threadCount, and the call that reaches zero reports once: it
 * reports failure if any thread failed, and otherwise clears the manager's cache before onSuccess.
 */
package com.ixriza.sdk.component.downloader

import android.util.Log

import java.util.concurrent.atomic.AtomicInteger

internal class DownloadCallbackProxy(
        private val downloadManager: DownloadManager,
        val origin: DownloadCallback?,
        threadCount: Int
) : DownloadCallback {

    private var isFailed: Boolean = false

    private var progress = 0L

    private var unfinishedCount = AtomicInteger(threadCount)

    override fun onProgress(total: Long, currentProgress: Long) {
        synchronized(this) {
            if (progress == 0L) {
                Log.e("ixriza", "总共：$total" + "  初始值：$currentProgress")
            }
            // currentProgress is added as an increment, so with two threads reporting 100 and 50
            // bytes, origin sees 100 and then 150.
            progress += currentProgress
            origin?.onProgress(total, progress)
        }
    }

    override fun onSuccess() {
        Log.e("ixriza","onSuccess:"+unfinishedCount.get())
        decrementUnfinishedCount()
    }

    override fun onFailed(downloadException: DownloadException) {
        isFailed = true
        Log.e("ixriza","onFailed:"+unfinishedCount.get())
        decrementUnfinishedCount()
    }

    private fun decrementUnfinishedCount() {
        if (unfinishedCount.decrementAndGet() == 0) {
            Log.e("ixriza","unfinished count after:"+unfinishedCount.get())
            if (isFailed) {
                origin?.onFailed(DownloadException(DownloadException.RESULT_DOWNLOAD_FAILED, "download failed"))
            } else {
                downloadManager.clearCache()
                origin?.onSuccess()
            }
        }
    }
}
