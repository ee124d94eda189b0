/*
 * Downloads a URL into a file with Retrofit's streaming call and reports to a JsDownloadListener:
 * the length at start, a percentage after each chunk, and the message on failure. The file is
 * written inside map on the io scheduler, so writing has ended before the caller's Observer gets
 * onNext on the main thread, and each listener call comes before the Observer's matching call.
 */
package com.evredex.fulibao.util;

import com.evredex.fulibao.app.Config;
import com.evredex.fulibao.download.JsDownloadListener;
import com.evredex.fulibao.net.RetrofitServiceManager;
import com.evredex.fulibao.net.api.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;

public class DownloadUtil {

    private JsDownloadListener listener;

    public DownloadUtil(JsDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * 在 io 线程下载并写入 file，observer 在主线程收到结果
     */
    public void download(String url, final File file, Observer<InputStream> observer) {
        // An absolute url replaces SERVE_DOWNLOAD_URL through Api.download's @Url parameter; a
        // relative one is resolved against it.
        RetrofitServiceManager.getInstance().create(Api.class, Config.SERVE_DOWNLOAD_URL)
                .download(url)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, InputStream>() {
                    @Override
                    public InputStream apply(ResponseBody body) throws Exception {
                        writeFile(body, file);
                        return body.byteStream();
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        listener.onFail(throwable.getMessage());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private void writeFile(ResponseBody body, File file) throws IOException {
        // contentLength is -1 when the server sends no length.
        long length = body.contentLength();
        listener.onStartDownload(length);
        InputStream inputStream = body.byteStream();
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            long written = 0;
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                written += len;
                // Skipped for an unknown or zero length, which also avoids dividing by zero; the
                // product is taken in long, so large files don't overflow: 4096 of 10000 bytes
                // gives 409600 / 10000 = 40.
                if (length > 0) {
                    listener.onProgress((int) (written * 100 / length));
                }
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }
}
