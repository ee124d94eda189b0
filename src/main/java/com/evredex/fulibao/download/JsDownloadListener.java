/*
 * Callbacks for a download's total length, progress and failure message.
 */
package com.evredex.fulibao.download;

public interface JsDownloadListener {

    void onStartDownload(long length);

    void onProgress(int progress);

    void onFail(String errorInfo);
}
