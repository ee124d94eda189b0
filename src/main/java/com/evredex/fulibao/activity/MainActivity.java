/*
 * Builds the main screen and starts the update check. Four empty fragments go into the ViewPager
 * through TabPagerAdapter, then an AppUpdateUtil created for this activity runs checkAppUpdate. A
 * granted storage permission for AppUpdateUtil's request code makes the same instance download the
 * APK, so the field set in onCreate must still be held.
 */
package com.evredex.fulibao.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.evredex.fulibao.R;
import com.evredex.fulibao.adapter.TabPagerAdapter;
import com.evredex.fulibao.util.AppUpdateUtil;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {

    private AppUpdateUtil appUpdateUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ArrayList<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            fragments.add(new Fragment());
        }
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
        appUpdateUtil = new AppUpdateUtil(this);
        appUpdateUtil.checkAppUpdate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty if the permission dialog was interrupted, hence the length
        // check; only the first result is looked at.
        if (requestCode == AppUpdateUtil.REQUEST_CODE_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            appUpdateUtil.downApkFile();
        }
    }
}
