/*
 * An OkHttp interceptor that retries only requests whose full URL string is in urls. It makes up
 * to three attempts and returns the first successful response. Other requests go through once,
 * untouched.
 */
package com.ixriza.sdk.component.downloader

import android.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class DownloadUrlInterceptor(private val urls: List<String>) : Interceptor {

    companion object {
        private const val RETRY_LIMIT = 3
    }

    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()

        val url = request.url.toString()

        // This is an exact string match, so a different query string or trailing slash means the
        // request is not retried.
        val needHandle = urls.contains(url)
        Log.e("ixriza","okhttp interceptor===$url===:$needHandle")
        return if (needHandle) {
            // Stays this generic exception if every attempt returns a non-success response.
            // Otherwise it holds the last IOException seen and is thrown after the third attempt.
            var e: IOException = IOException("http request failed")
            (0 until RETRY_LIMIT).forEach {
                try {
                    val response = chain.proceed(request)
                    if (response.isSuccessful) {
                        return@intercept response
                    }
                    // Released before the next attempt: OkHttp makes no new request while it is open.
                    response.close()
                } catch (ioException: IOException) {
                    e = ioException
                }
                Log.d("ixriza", "intercept: ${it + 1}")
            }
            throw e
        } else {
            chain.proceed(request)
        }
    }
}
