/*
 * Builds the shared OkHttpClient that RetrofitServiceManager hands to Retrofit. The client is
 * created on the first getOkHttpClient call and cached in a static field. It has 10-second connect
 * and read timeouts and retries on connection failure. Its interceptors run in order: one adds a
 * version header, one logs the URL and forces cache use when the device is offline, one logs HTTP
 * traffic, and Stetho inspects the network-level exchange.
 */
package com.evredex.fulibao.net;

import android.content.Context;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.evredex.fulibao.app.FulibaoApplication;
import com.evredex.fulibao.util.AppUtil;
import com.evredex.fulibao.util.LogUtil;
import com.evredex.fulibao.util.NetUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpClientManager extends OkHttpClient {

    private static final int DEFAULT_TIME_OUT = 10;
    private static final int DEFAULT_READ_TIME_OUT = 10;
    private static String cookie = "";
    public static final String KEY_COOKIE = "cookie";
    public static final String ISLOGINED = "islogined";
    public static final String COOKIE = "cookie";

    public static OkHttpClient okHttpClient;
    private static OkHttpClientManager instance;

    private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

    public static OkHttpClient getOkHttpClient(){
        if (okHttpClient==null){
            okHttpClient = initOkHttpClient();
        }
        return okHttpClient;
    }

    private static OkHttpClient initOkHttpClient(){
        OkHttpClient.Builder builder = new Builder();
        builder.connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS);//设置超时时间
        builder.readTimeout(DEFAULT_READ_TIME_OUT,TimeUnit.SECONDS);//设置读取超时时间
        builder.retryOnConnectionFailure(true);
        builder.addInterceptor(new AddHeaderInterceptor(FulibaoApplication.getContext()));
        // Application interceptors run in the order added, so the version header is already on the
        // request when the network check and logger see it.
        builder.addInterceptor(networkInterceptor);
        builder.addInterceptor(new HttpLoggingInterceptor());
        // As a network interceptor, Stetho sees the request after redirects and retries, including
        // headers OkHttp adds itself.
        builder.addNetworkInterceptor(new StethoInterceptor());

        return builder.build();

    }

    /**
     * The context argument is accepted but not stored; the header value comes from AppUtil on
     * every request.
     */
    public static class AddHeaderInterceptor implements Interceptor{

        public AddHeaderInterceptor(Context context){

        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Adds rather than replaces, so a request that already carries a version header ends
            // up with two.
            Request request = chain.request().newBuilder().addHeader("version", AppUtil.getAppVersionName()).build();
            return chain.proceed(request);
        }
    }

    private static Interceptor networkInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            LogUtil.i("network request url："+request.url());
            // Checked per request through the application context, so FulibaoApplication.onCreate
            // must have run; when offline the request is sent with FORCE_CACHE, so only a cached
            // response can satisfy it.
            if (!NetUtil.isConnected(FulibaoApplication.getContext())){
                request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
                LogUtil.e("network isn't connected，please check it!");
            }

            return chain.proceed(request);
        }
    };

}
