/*
 * Retries requests to listed hosts up to three times and accepts only a 2xx response. Requests to
 * other hosts pass through once.
 */
package com.ixriza.sdk.component.updater.internal.http;

import com.ixriza.sdk.component.util.LogUtil;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateInterceptor implements Interceptor {
    private static final int RETRY_LIMIT = 3;
    private List<String> urls;

    public UpdateInterceptor(List<String> urls) {
        this.urls = urls;
    }

    /**
     * Tests whether each list entry contains the host as a substring, so the host "h1" matches an
     * entry "h1/patch.zip" and also an entry "h10".
     */
    private boolean contains(String httpUrl) {
        if (urls != null) {
            for (String url : urls) {
                if (url.contains(httpUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        String httpUrl = originalRequest.url().host();
        if (contains(httpUrl)) {
            IOException exception = new IOException("http request failed");
            // Each try is logged with its number, from 1 to 3.
            for (int i = 0; i < RETRY_LIMIT; i++) {
                try {
                    Response response = chain.proceed(originalRequest);
                    if (response.isSuccessful()) {
                        return response;
                    }
                    // release the unsuccessful response before retrying
                    response.close();
                } catch (IOException e) {
                    exception = e;
                }
                LogUtil.d("ixriza", "intercept: " + (i + 1));
            }
            // Holds the last IOException, or the generic one created above when all three tries
            // got a non-2xx reply.
            throw exception;
        } else {
            return chain.proceed(originalRequest);
        }
    }
}
