/*
 * Adapts an OkHttp Response to DownloadResponse; when the body is missing, the stream is null and
 * the content length is 0.
 */
package com.ixriza.sdk.component.downloader

import okhttp3.Response

class DefaultDownloadResponse(private val response: Response) : DownloadResponse {

    override fun isSuccessful(): Boolean {
        return response.isSuccessful
    }

    override fun getInputStream() = response.body?.byteStream()

    override fun getContentLength() = response.body?.contentLength() ?: 0L
}
