/*
 * Describes one range request's result: a success flag, the content length and an optional body
 * stream.
 */
package com.ixriza.sdk.component.downloader

import java.io.InputStream

/**
 * 文件的下载响应信息包含是否下载成功以及文件下载的inputStream
 */
interface DownloadResponse {
    fun isSuccessful(): Boolean

    fun getContentLength(): Long

    fun getInputStream(): InputStream?
}
