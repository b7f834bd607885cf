/*
 * Makes three IM HTTP requests through one post helper, which builds the request body from a
 * parameter map and subscribes on RxJava's io scheduler. The request therefore starts on an io
 * thread when subscribed, and results arrive there unless the caller adds observeOn. Each method
 * returns the server's answer wrapped as an HttpResult.
 */
package com.ixriza.im.chat.data

import com.ixriza.im.chat.net.api.ApiConstants
import com.ixriza.im.chat.net.api.SdkHttpUtil
import com.ixriza.im.chat.net.api.result.HttpResult
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * The language channels over the IM HTTP API; each request runs off the main thread.
 */
class LanguageChannelRepository {

    private fun post(url: String, params: Map<String, Any?>): Observable<HttpResult> =
        SdkHttpUtil.service().post(url, SdkHttpUtil.createBody(params)).subscribeOn(Schedulers.io())

    /**
     * An empty map builds a body with no parameters.
     */
    fun getChannel(): Observable<HttpResult> = post(ApiConstants.API_GET_CHANNEL, mapOf())

    /**
     * pageIndex goes to the server unchanged as "pageIndex".
     */
    fun getChannelList(pageIndex: Int): Observable<HttpResult> =
        post(ApiConstants.API_CHANNEL_LIST, mapOf("pageIndex" to pageIndex))

    /**
     * fromGid may be null and is still put into the map under "fromGid"; the target channel goes
     * under "gid".
     */
    fun changeChannel(fromGid: String?, toGid: String): Observable<HttpResult> =
        post(ApiConstants.API_CHANGE_CHANNEL, mapOf("fromGid" to fromGid, "gid" to toGid))
}
