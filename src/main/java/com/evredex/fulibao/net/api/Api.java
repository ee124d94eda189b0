/*
 * Retrofit service with the update check and a file download, each returned as an RxJava
 * Observable.
 */
package com.evredex.fulibao.net.api;

import com.evredex.fulibao.entity.BaseResponse;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface Api {

    @FormUrlEncoded
    @POST("app/checkAppUpdate")
    Observable<BaseResponse> checkAppUpdate(@Field("app_version") String versionName);

    @Streaming
    @GET
    Observable<ResponseBody> download(@Url String url);
}
