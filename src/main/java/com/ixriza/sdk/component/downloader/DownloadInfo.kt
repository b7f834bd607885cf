/*
 * Holds one segment's saved progress: key, whole-file size, bytes done and range.
 */
package com.ixriza.sdk.component.downloader

data class DownloadInfo(var fileKey: String, var totalSize: Long, var downloaded: Long, var startPos: Long, var endPos: Long )
