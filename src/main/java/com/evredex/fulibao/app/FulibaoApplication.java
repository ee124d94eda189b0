/*
 * Initializes app-wide services once per process. It stores the Application as a static context
 * for code outside activities and enables Stetho debugging. It starts X5 web core preloading with
 * a callback that logs whether the X5 core loaded, and it sets up FileDownloader.
 */
package com.evredex.fulibao.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.facebook.stetho.Stetho;
import com.liulishuo.filedownloader.FileDownloader;
import com.evredex.fulibao.util.LogUtil;
import com.tencent.smtt.sdk.QbSdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FulibaoApplication extends Application {

    /**
     * Set in onCreate and null before then, so callers such as the network interceptor need
     * onCreate to have run first.
     */
    private static Context sApplicationContext;

    QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
        @Override
        public void onCoreInitFinished() {

        }

        @Override
        public void onViewInitFinished(boolean isX5Core) {
            LogUtil.i("QbSdk onViewInitFinished is " + isX5Core);
        }
    };

    public static Context getContext() {
        return sApplicationContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplicationContext = this;
        Stetho.initializeWithDefaults(this);
        /* 腾讯x5浏览器内核预加载 */
        QbSdk.initX5Environment(getApplicationContext(),cb);
        closeAndroidPDialog();
        FileDownloader.setup(this);
    }

    /**
     * 解除 禁用隐藏API接口警告弹窗
     */
    private void closeAndroidPDialog(){
        // Below Android P (API 28) there is nothing to do.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;

        try {
            // Only looks up the constructor and makes it accessible; nothing is invoked.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Gets the process's current ActivityThread through its static method and sets its
        // mHiddenApiWarningShown flag to true; any reflection failure is printed and startup
        // continues.
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
