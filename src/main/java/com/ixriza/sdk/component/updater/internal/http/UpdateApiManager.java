/*
 * Runs the update check and the download-URL probe by sending one request to each of several URLs
 * in parallel, with one named thread per URL, and reports only the first usable answer. Both flows
 * share one OkHttpClient that has 3-second connect and read timeouts and UpdateInterceptor's host
 * check and retries. UpdateTask keeps a callback and a pending-failure count for each key in
 * static maps. The first success removes the callback, so later results are dropped. onFailed
 * fires only when the failure count reaches the number of URLs started.
 */
package com.ixriza.sdk.component.updater.internal.http;

import android.os.SystemClock;

import com.ixriza.sdk.component.updater.internal.UpdaterManager;
import com.ixriza.sdk.component.updater.internal.model.UpdateInfo;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.core.util.ThreadPool;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpdateApiManager {
    private static volatile UpdateApiManager mInstance;

    private UpdateInterceptor chooseDownloadUrlInterceptor;
    private OkHttpClient okHttpClient;

    private UpdateApiManager() {
        List<String> urls = UpdaterManager.getInstance().getConfig().getUrls();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS);
        // With a null or empty config list no interceptor is added, so each request goes out once,
        // without the host check or retries.
        if (urls != null && urls.size() > 0) {
            //用于检查访问的域名是否在指定的域名列表中
            builder.retryOnConnectionFailure(true).addInterceptor(new UpdateInterceptor(urls));
        }
        okHttpClient = builder.build();
    }

    public static UpdateApiManager getInstance() {
        if (mInstance == null) {
            synchronized (UpdateApiManager.class) {
                if (mInstance == null) {
                    mInstance = new UpdateApiManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Registers the callback under the key "update" with one expected failure per URL, then
     * fetches each URL on its own thread and parses the body as UpdateInfo. With an empty list no
     * thread starts and the callback is never called.
     */
    public void checkUpdate(List<String> urls, final String version, final String game, final String lang, final ResultCallback callback) {
        UpdateTask.registerCallback("update", callback, urls.size());
        for (String baseUrl : urls) {
            final String fullUrl = getFullUrl(version, game, lang, baseUrl);
            Request request = new Request.Builder()
                    .url(fullUrl)
                    .build();
            ThreadPool.newNamedThread("UpdateApiManager", new UpdateTask<>("update", request, okHttpClient, UpdateInfo.class)).start();
        }
    }

    private String getFullUrl(String version, String game, String lang, String baseUrl) {
        // Values are appended as given, without encoding: base "B", version "1.0", game "g1" and
        // lang "en" give "B?p=android&v=1.0&g=g1&l=en".
        return baseUrl + "?p=android&v=" + version + "&g=" + game + "&l=" + lang;
    }

    void chooseDownloadUrl(List<String> patchUrls, ResultCallback callback) {
        // The whitelist is built from the first patch list seen, and later calls keep it. The
        // rebuilt client also keeps the constructor's interceptor, and from then on checkUpdate
        // uses it as well.
        if (chooseDownloadUrlInterceptor == null) {
            //域名白名单，用于检查访问的链接是否在域名白名单列表中
            chooseDownloadUrlInterceptor = new UpdateInterceptor(patchUrls);
            okHttpClient = okHttpClient.newBuilder().addInterceptor(chooseDownloadUrlInterceptor).build();
        }
        UpdateTask.registerCallback("download", callback, patchUrls.size());
        for (String url : patchUrls) {
            Request request = new Request.Builder()
                    .url(url)
                    .header("RANGE", "bytes=0-1")
                    .build();
            ThreadPool.newNamedThread("UpdateApiManager", new UpdateTask<>("download", request, okHttpClient, null)).start();
            // Spaces the thread starts 50 ms apart on the caller's thread, so with 3 URLs the call
            // blocks for about 150 ms.
            SystemClock.sleep(50);
        }
    }

    public interface ResultCallback<T> {
        void onSuccess(String url, T result);

        void onFailed();
    }

    private static class UpdateTask<T> implements Runnable {
        /**
         * Shared by all tasks and keyed by flow name. registerCallback replaces the callback and
         * resets the count, and this also affects any tasks of that key that are still running.
         */
        static Map<String, ResultCallback> callbacks = new ConcurrentHashMap<>();
        static Map<String, Integer> failCounts = new ConcurrentHashMap<>();

        static void registerCallback(String key, ResultCallback callback, int count) {
            callbacks.put(key, callback);
            failCounts.put(key, count);
        }

        private String key;
        private Request request;
        private OkHttpClient okHttpClient;
        private Class<T> resultCls;

        UpdateTask(String key, Request request, OkHttpClient okHttpClient, Class<T> resultCls) {
            this.key = key;
            this.request = request;
            this.okHttpClient = okHttpClient;
            this.resultCls = resultCls;
        }

        @Override
        public void run() {
            Response response = null;
            try {
                response = okHttpClient.newCall(request).execute();
                ResponseBody body = response.body();
                // The lookup, the body read and the callback all run under the class lock. Only
                // one task per registration can call onSuccess; later tasks find no callback and
                // just count down.
                synchronized (UpdateApiManager.class) {
                    ResultCallback callback = callbacks.get(key);
                    if (response.isSuccessful() && body != null && callback != null) {
                        // A null resultCls marks the download probe: a successful status is
                        // enough, and the result passed on is null.
                        if (resultCls == null) {
                            callback.onSuccess(request.url().toString(), null);
                            callbacks.remove(key);
                            return;
                        }
                        T result = GsonUtil.fromJsonStr(body.string(), resultCls);
                        if (result != null) {
                            LogUtil.d("ixriza", result.toString());
                            callback.onSuccess(request.url().toString(), result);
                            callbacks.remove(key);
                            return;
                        }
                    }
                    // A non-2xx status, a missing body, a null parse result or a race already won
                    // all end here. fail() takes the same lock again, which Java's reentrant
                    // monitors allow.
                    fail();
                }
            } catch (IOException e) {
                e.printStackTrace();
                fail();
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Counts down the failures for this key. onFailed fires only when every URL has failed and
         * no success has removed the callback first. Under the class lock that run() takes, so the
         * tasks of one key count down one at a time.
         */
        private void fail() {
            synchronized (UpdateApiManager.class) {
                ResultCallback callback = callbacks.get(key);
                Integer failCount = failCounts.get(key);
                if (failCount != null) {
                    int count = --failCount;
                    failCounts.put(key, count);
                    LogUtil.d("ixriza", "failCount: " + count);
                    if (count == 0 && callback != null) {
                        callback.onFailed();
                        callbacks.remove(key);
                    }
                }
            }
        }
    }
}
