/*
 * Checks a list of runtime permissions and asks the user only for those not yet granted.
 */
package com.evredex.fulibao.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限申请
 *
 */

public class PermissionUtil {
    /**
     * 检查动态权限
     */
    public static boolean checkPermission(Activity context, int requestCode, String[] permissions) {
        List<String> perlist = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                perlist.add(permissions[i]);
            }
        }

        // False means a request was started and the answer arrives later in the activity's
        // permission callback with requestCode. An empty permissions array gives true.
        if (perlist.size() > 0) {
            ActivityCompat.requestPermissions(context, perlist.toArray(new String[perlist.size()]), requestCode);
            return false;
        } else {
            return true;
        }
    }
}
