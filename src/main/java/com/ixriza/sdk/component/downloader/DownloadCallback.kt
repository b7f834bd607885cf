package com.ixriza.sdk.component.downloader

/**
 * Listener for one whole download. DownloadCallbackProxy merges the reports of several download
 * threads into it.
 */
interface DownloadCallback {

    /**
     * Download progress listener
     * @param total 总数
     * @param currentProgress 进度
     */
    fun onProgress(total: Long, currentProgress: Long)

    /**
     * Download successful listener
     */
    fun onSuccess()

    /**
     * @param downloadException 下载时的异常信息
     */
    fun onFailed(downloadException: DownloadException)
}
