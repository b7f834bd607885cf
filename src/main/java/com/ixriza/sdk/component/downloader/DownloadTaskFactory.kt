/*
 * Builds a DownloadTask from the same arguments in the same order, adding no logic, so segment
 * tasks can be made through one companion function.
 */
package com.ixriza.sdk.component.downloader

import java.io.File

class DownloadTaskFactory {

    companion object {
        fun createTask(
                downloadManager: DownloadManager,
                totalSize:Long,
                start: Long,
                end: Long,
                url: String,
                file: File,
                httpCallback: DownloadCallback?
        ): DownloadTask {
            return DownloadTask(downloadManager,totalSize, start, end, url, file, httpCallback)
        }
    }

}
