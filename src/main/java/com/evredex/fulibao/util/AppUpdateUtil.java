/*
 * Checks the server for a newer app version, downloads the APK it names and hands it to the system
 * installer. checkAppUpdate sends the current version name. On a response with code 2082 and a
 * non-null result, it stores the returned URL in downloadUrl and calls downApkFile at once if
 * storage permission is already granted. Otherwise only the permission request goes out, and the
 * public downApkFile reads the stored URL whenever it is called later. When the download
 * completes, the observer posts startInstallApp to the UI thread, which installs only a file whose
 * package name and signatures match the running app.
 */
package com.evredex.fulibao.util;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.evredex.fulibao.download.JsDownloadListener;
import com.evredex.fulibao.entity.BaseResponse;
import com.evredex.fulibao.net.BusinessLoader;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpdateUtil {
    /**
     * Request code handed to PermissionUtil, so the storage permission result can be matched in
     * the activity's permission callback.
     */
    public static final int REQUEST_CODE_STORAGE = 1;
    private Activity activity;
    /**
     * Set only on the 2082 path of checkAppUpdate; downApkFile does nothing while it is null or
     * empty.
     */
    private String downloadUrl;
    ProgressDialog progressDialog;
    public AppUpdateUtil(Activity activity){
        this.activity = activity;
    }

    public void checkAppUpdate(){
        String currentVersion = AppUtil.getAppVersionName();
        // getAppVersionName returns null on failure, so no request is sent when the version cannot
        // be read.
        if (!TextUtils.isEmpty(currentVersion)){
            LogUtil.i("currentVersion:"+currentVersion);
            BusinessLoader loader = new BusinessLoader();
            loader.checkAppUpdate(currentVersion)
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            LogUtil.e("login-doOnError-accept");
                        }
                    })
                    .subscribe(new Consumer<BaseResponse>() {
                        @Override
                        public void accept(BaseResponse baseResponse) throws Exception {
                            if (baseResponse.isOk()) {
                                LogUtil.i("当前是最新版本，不需要更新");
                            } else {
                                int code = baseResponse.code;
                                String msg = baseResponse.msg;
                                Object result = baseResponse.result;
                                LogUtil.i("code = "+code+"; msg = "+msg);
                                // Any other non-OK code, or a null result, is only logged. The
                                // result is cast, so one that is not a String ends in the error
                                // consumer below and is only logged.
                                if (code == 2082 && result != null){//result 为新版本的下载地址
                                    downloadUrl = (String)result;
                                    // checkPermission is true only when the permission is already
                                    // granted; otherwise it starts the system request and the URL
                                    // stays in downloadUrl for a later downApkFile call.
                                    if (PermissionUtil.checkPermission(activity, REQUEST_CODE_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                                        downApkFile();
                                    }
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            LogUtil.e(throwable);
                        }
                    });
        }

    }

    public void downApkFile(){
        if (!TextUtils.isEmpty(downloadUrl)) {
            LogUtil.d("downloadUrl:" + downloadUrl);
            // The directory and name joined here must give the same path that startInstallApp
            // rebuilds with new File(getApkPath(), "/Fulibao.apk"); changing one side alone makes
            // the install step look at a different file.
            String destFileDir = getApkPath();
            String destFileName = "/Fulibao.apk";
            String filePath = destFileDir+destFileName;
            downFileFromServer(downloadUrl,filePath);
        }
    }
    private void downFileFromServer(String url, String filePath){
        JsDownloadListener jdl = new JsDownloadListener() {
            @Override
            public void onStartDownload(long length) {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFail(String errorInfo) {

            }
        };
        // The listener callbacks and onNext are left empty; only onError (log) and onComplete
        // (log, then install) act.
        new DownloadUtil(jdl).download(url, new File(filePath), new Observer<InputStream>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                LogUtil.i("download apk fail ");
            }

            @Override
            public void onComplete() {
                LogUtil.i("download apk success ");
                // Starting the installer is an activity launch, so it is posted to the UI thread
                // rather than run on whatever thread delivers onComplete.
                activity.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       startInstallApp();
                   }
               });
            }

            @Override
            public void onNext(@NonNull InputStream inputStream) {
            }
        });

    }



    private void startInstallApp() {
        // A file that fails the package and signature check is never offered to the installer; the
        // method logs and returns.
        if (!isSignedAsInstalledApp(new File(getApkPath(), "/Fulibao.apk"))) {
            LogUtil.e("apk signature mismatch, install skipped");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(
                    activity
                    , "com.evredex.fulibao.fileprovider"
                    , new File(getApkPath(), "/Fulibao.apk"));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(getApkPath(), "/Fulibao.apk")), "application/vnd.android.package-archive");
            // setFlags replaces all flags, so each branch ends up with only its own flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Returns true only when the archive parses, names this app's package, and carries the same
     * set of signatures as the installed package; missing data or any exception gives false. The
     * HashSet comparison ignores order: signatures [A,B] against [B,A] match, while [A] against
     * [A,B] do not.
     */
    private boolean isSignedAsInstalledApp(File apkFile) {
        try {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !packageName.equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }

    /**
     * Prefers the app-specific external "apk" directory when external storage is mounted, else
     * "<files dir>/apk". It creates the directory if absent and logs the path on every call.
     */
    public String getApkPath() {
        String filePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File appFilesDir = activity.getExternalFilesDir("apk");
            filePath = appFilesDir.getAbsolutePath();
        } else {
            filePath = activity.getFilesDir() + "/apk";
        }
        File dir = new File(filePath);
        LogUtil.i("apk path : " + filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return filePath;
    }
}
