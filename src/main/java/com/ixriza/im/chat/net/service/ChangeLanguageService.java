/*
 * Retrofit posts the given body to app/user/changeLanguage, relative to the client's base URL, and
 * emits the parsed HttpResult.
 */
package com.ixriza.im.chat.net.service;

import com.ixriza.im.chat.net.api.result.HttpResult;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ChangeLanguageService {
    @POST("app/user/changeLanguage")
    Observable<HttpResult> changeLanguage(@Body RequestBody body);
}
