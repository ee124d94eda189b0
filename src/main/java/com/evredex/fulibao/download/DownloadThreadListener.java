/*
 * Outcome callbacks, called on the thread that runs DownloadThread.
 */
package com.evredex.fulibao.download;

public interface DownloadThreadListener {

    void onError();

    void onFinish();
}
