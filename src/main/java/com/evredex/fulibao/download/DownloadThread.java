/*
 * Downloads one URL to a file path on a background-priority thread and reports the outcome through
 * DownloadThreadListener. run opens a GET connection and follows 301 and 302 responses by
 * reconnecting to each Location header. On a final 200 it streams the body into the file through
 * writeFile. Any other final code, a write failure or an exception ends in onError, and a
 * completed write ends in onFinish. getConnection is static and holds no state.
 */
package com.evredex.fulibao.download;

import android.os.Process;
import android.text.TextUtils;

import com.evredex.fulibao.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread implements Runnable {

    private String url;
    private String filePath;
    private static final String TAG = "DownloadThread";
    /**
     * Twenty seconds, expressed in milliseconds.
     */
    public static final int DEFAULT_TIMEOUT = 20 * 1000;

    /**
     * Must not be null, since every path through run ends by calling it.
     */
    private DownloadThreadListener mListener;

    public DownloadThread(String url, String filePath, DownloadThreadListener listener) {
        this.url = url;
        this.filePath = filePath;
        this.mListener = listener;
    }

    @Override
    public void run() {
        LogUtil.d("DownloadThread run");
        // 设置线程优先级
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try{
            HttpURLConnection connection = getConnection(url);
            File apkFile = new File(filePath);
            int responseCode = connection.getResponseCode();
            String responseMsg = connection.getResponseMessage();

            LogUtil.i("orginal responseCode : "+responseCode);
            LogUtil.i("orginal responseMsg : "+responseMsg);

            //301 302 跳转
            while (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String redirectUrl = connection.getHeaderField("Location");
                LogUtil.i("redirct url : "+redirectUrl);
                // A redirect with no Location leaves the 3xx code in place, so the check below
                // sends onError.
                if (TextUtils.isEmpty(redirectUrl)) {
                    break;
                }

                //跳转
                connection.disconnect();
                connection = getConnection(redirectUrl);
                responseCode = connection.getResponseCode();
                responseMsg = connection.getResponseMessage();
                LogUtil.i("redirct "+"responseCode : "+responseCode);
                LogUtil.i("redirct "+"responseMsg : "+responseMsg);

            }

            // Only exactly 200 counts as success; 206 or any other 2xx code goes to onError.
            if(responseCode == HttpURLConnection.HTTP_OK){
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                // 下载apk
               if(writeFile(inputStream, apkFile)){
                   mListener.onFinish();
               }else{
                   mListener.onError();
               }
            }else{
                mListener.onError();
            }
            connection.disconnect();

        }catch (Exception e) {
            LogUtil.e("下载apk 失败：" + e.getLocalizedMessage());
            e.printStackTrace();
            mListener.onError();
        }
    }

    // 获得下载连接
    public static HttpURLConnection getConnection(String url) throws Exception {
        URL mUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setDoOutput(false);
        conn.setDoInput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.connect();

        return conn;
    }

    private boolean writeFile(InputStream inputStream, File file) {
        LogUtil.d("DownloadThread start writer file");
        // A leftover file is removed first; a failed write then leaves only the partial new file.
        if(file.exists()){
            file.delete();
        }
        // try-with-resources closes both the response stream and the file on every exit, including
        // a failed read.
        try(InputStream input = inputStream; FileOutputStream outputStream = new FileOutputStream(file)){
            byte[] buffer = new byte[1024];
            int length = 0;
            // Copies at most 1024 bytes per read until read returns -1 at end of stream; a
            // 3000-byte body arriving in full reads is written as 1024, 1024 and 952 bytes.
            while ((length = inputStream.read(buffer)) != -1) {
                LogUtil.d("len = " + length);
                outputStream.write(buffer, 0, length);
            }
        }catch (Exception e){
            LogUtil.e("写apk文件失败");
            LogUtil.e(e);
            // Returning false makes run report onError; the exception does not propagate.
            return false;
        }
        return true;
    }
}
