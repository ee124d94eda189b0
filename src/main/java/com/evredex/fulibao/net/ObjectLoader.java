/*
 * Base for loaders that run a Retrofit observable on the io scheduler and deliver results on the
 * Android main thread. Errors first pass through FactoryException.analysisException. onErrorReturn
 * then replaces them with a BaseResponse carrying a code and message. Subscribers therefore
 * receive failures as ordinary values followed by completion.
 */
package com.evredex.fulibao.net;

import com.evredex.fulibao.entity.BaseResponse;
import com.evredex.fulibao.net.error.ApiException;
import com.evredex.fulibao.net.error.FactoryException;
import com.evredex.fulibao.util.LogUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class ObjectLoader {
    /**
     * 线程调度器并进行Error变换
     */
    protected Observable observe(Observable observable) {
        return observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new Function<Throwable, Observable<Exception>>() {
                    @Override
                    public Observable<Exception> apply(Throwable throwable) {
                        //打印异常信息
                        LogUtil.e("原始错误信息:" + throwable.getMessage());
                        // Whatever analysisException returns becomes the error seen by
                        // onErrorReturn below.
                        return Observable.error(FactoryException.analysisException(throwable));
                    }
                })
                .onErrorReturn(new Function() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public Object apply(Object throwable) throws Exception {
                        LogUtil.e("Throw:" + throwable);
                        BaseResponse response = new BaseResponse();
                        // An ApiException keeps its own code and message.
                        if (throwable instanceof ApiException) {
                            ApiException exception = (ApiException) throwable;
                            response.code = exception.getCode();
                            response.msg = exception.getMsg();
                            LogUtil.e("转化后错误信息:" + response.msg);
                        } else if (throwable instanceof Throwable) {
                            Throwable ex = (Throwable) throwable;
                            //运行时异常
                            response.code = -100;
                            response.msg = ex.getMessage();
                            LogUtil.e("转化后错误信息:" + response.msg);
                        }
                        // Emitted as a normal item, so the stream's values can be of mixed types;
                        // callers that expect another type must check for BaseResponse, as
                        // BusinessLoader.download does.
                        return response;
                    }
                });
    }
}
