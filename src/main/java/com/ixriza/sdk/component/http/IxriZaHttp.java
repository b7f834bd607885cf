package com.ixriza.sdk.component.http;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The SDK's HTTP layer: Retrofit services with Gson bodies and RxJava 2 observables.
 */
public class IxriZaHttp {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * A Retrofit service against the base URL (which ends with "/").
     */
    public static <S> S getApiService(String baseUrl, Class<S> service) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(service);
    }

    /**
     * Builds the request when subscribed and runs it off the main thread; the observer hears the
     * answer on that thread.
     */
    public static <T> void execute(Callable<? extends ObservableSource<? extends T>> request, Observer<T> observer) {
        Observable.<T>defer(request).subscribeOn(Schedulers.io()).subscribe(observer);
    }
}
