package com.evredex.fulibao;

import static com.evredex.fulibao.MainActivityTest.idleUntil;
import static com.evredex.fulibao.MainActivityTest.logged;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.evredex.fulibao.activity.MainActivity;
import com.evredex.fulibao.app.Config;
import com.evredex.fulibao.util.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host, Robolectric, against the update server at -Dfulibao.server, and runs
 * it until the update flow ends. Its name keeps it out of the plain test run:
 * mvn test -Dtest=StartApp -Dfulibao.server=http://localhost:8089/
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Config.SERVE_WELFARE_URL = System.getProperty("fulibao.server");
        Config.SERVE_DOWNLOAD_URL = Config.SERVE_WELFARE_URL;
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idleUntil(() -> logged("当前是最新版本") || logged("download apk fail") || logged("apk signature mismatch")
                || shadowOf(activity).peekNextStartedActivity() != null
                || ShadowLog.getLogsForTag(LogUtil.TAG).stream()
                        .anyMatch(l -> l.msg.startsWith("code = ") && !l.msg.startsWith("code = 2082")));
        System.out.println("installer started: " + shadowOf(activity).peekNextStartedActivity());
    }
}
