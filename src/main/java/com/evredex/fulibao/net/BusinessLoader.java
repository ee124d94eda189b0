/*
 * Implements Api by delegating to a Retrofit proxy built against Config.SERVE_WELFARE_URL and
 * wrapping each call with ObjectLoader.observe. Requests therefore run on the io scheduler and
 * results arrive on the main thread. checkAppUpdate emits a BaseResponse even when the request
 * fails.
 */
package com.evredex.fulibao.net;

import com.evredex.fulibao.app.Config;
import com.evredex.fulibao.entity.BaseResponse;
import com.evredex.fulibao.net.api.Api;
import com.evredex.fulibao.net.error.ApiException;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class BusinessLoader extends ObjectLoader implements Api {

    private Api apiServices;

    public BusinessLoader() {
        // The base URL is read from Config here, so later changes to it do not reach this
        // instance's proxy.
        apiServices = RetrofitServiceManager.getInstance().create(Api.class, Config.SERVE_WELFARE_URL);
    }

    @Override
    public Observable<BaseResponse> checkAppUpdate(@Field("app_version") String versionName) {
        return observe(apiServices.checkAppUpdate(versionName));
    }

    @Streaming
    @GET
    @Override
    public Observable<ResponseBody> download(@Url String url) {
        // observe turns an error into a BaseResponse; here it goes back to an error for the body stream.
        return observe(apiServices.download(url)).map(new Function<Object, ResponseBody>() {
            @Override
            public ResponseBody apply(Object value) throws Exception {
                // Example: a failure converted to code -100 is rethrown as an ApiException with
                // code -100 and the same message, so subscribers get onError instead of a body.
                if (value instanceof BaseResponse) {
                    throw new ApiException(null, ((BaseResponse) value).code, ((BaseResponse) value).msg);
                }
                return (ResponseBody) value;
            }
        });
    }
}
