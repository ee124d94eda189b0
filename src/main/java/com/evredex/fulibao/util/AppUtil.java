/*
 * Reads package information, both the running app's version name and whether another package is
 * present, through the PackageManager.
 */
package com.evredex.fulibao.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evredex.fulibao.app.FulibaoApplication;

public class AppUtil {


    /**
     * Adds a "v" prefix, so versionName 1.2 gives "v1.2"; any lookup failure returns null rather
     * than the empty string.
     */
    public static String getAppVersionName() {
        String versionName = "";
        try {
            PackageManager packageManager = FulibaoApplication.getContext().getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(FulibaoApplication.getContext().getPackageName(), 0);
            versionName = "v" + info.versionName;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
        return versionName;
    }


    // 判斷app是否安裝過
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept; a
            // NameNotFoundException leaves packageInfo null, so the result is false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }
}
