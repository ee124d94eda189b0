/*
 * Lazily created singleton that holds one Retrofit builder set up with RxJava2 call adapters, Gson
 * conversion and the shared OkHttpClient. It turns service interfaces into proxies for a given
 * base URL.
 */
package com.evredex.fulibao.net;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitServiceManager {

    private Retrofit.Builder retrofitBuilder;

    private RetrofitServiceManager() {
        if (retrofitBuilder == null) {
            retrofitBuilder = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpClientManager.getOkHttpClient());
        }
    }

    public static RetrofitServiceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Each call sets the base URL on the shared builder and builds a new Retrofit, so proxies
     * created with different base URLs stay independent.
     */
    public <T> T create(Class<T> service ,String baseUrl) {
        Retrofit mRetrofit = retrofitBuilder
                .baseUrl(baseUrl)
                .build();
        return mRetrofit.create(service);
    }

    /**
     * the implementation of the singleton pattern. The static inner class is instantiated when it is used
     * <p>
     * 在使用时实例化
     */
    private static class SingletonHolder {
        /**
         * Class initialization guarantees the constructor runs once, even if several threads call
         * getInstance together.
         */
        private static final RetrofitServiceManager INSTANCE = new RetrofitServiceManager();

    }
}
