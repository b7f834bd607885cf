/*
 * Carries a numeric result code along with the message; DownloadCallbackProxy reports
 * RESULT_DOWNLOAD_FAILED.
 */
package com.ixriza.sdk.component.downloader

class DownloadException(val code: Int, msg: String) : Throwable(msg) {

    companion object {
        val RESULT_GET_CONTENT_LENGTH_FAILED = 1001
        val RESULT_DOWNLOAD_FAILED = 1002
        val RESULT_INSUFFICIENT_STORAGE = 1003
    }
}
