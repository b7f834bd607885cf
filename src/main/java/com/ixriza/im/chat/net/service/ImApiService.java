package com.ixriza.im.chat.net.service;

import com.ixriza.im.chat.net.api.result.HttpResult;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The IM HTTP API at the full URLs of ApiConstants.
 */
public interface ImApiService {
    @POST
    Observable<HttpResult> post(@Url String url, @Body RequestBody body);
}
