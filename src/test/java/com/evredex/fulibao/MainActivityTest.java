/*
 * Robolectric tests of MainActivity's start, its update check and APK download, and the
 * TabPagerAdapter behind its pager, run against a MockWebServer. setUp points both Config base
 * URLs at the server. Its dispatcher serves APK for /Fulibao.apk and otherwise builds JSON from
 * answer and result, so a test picks the reply before starting an activity. The update flow is
 * asynchronous, so tests run the main looper with idleUntil and watch log lines through logged.
 */
package com.evredex.fulibao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evredex.fulibao.activity.MainActivity;
import com.evredex.fulibao.adapter.TabPagerAdapter;
import com.evredex.fulibao.app.Config;
import com.evredex.fulibao.app.FulibaoApplication;
import com.evredex.fulibao.util.AppUpdateUtil;
import com.evredex.fulibao.util.AppUtil;
import com.evredex.fulibao.util.LogUtil;
import com.evredex.fulibao.util.PermissionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final byte[] APK = "apk bytes".getBytes();
    private final MockWebServer server = new MockWebServer();
    /**
     * Volatile because the dispatcher reads these on the server's thread while tests write them on
     * the test thread.
     */
    private volatile int answer;
    private volatile String result;
    private Application app;
    private ViewPager pager;
    private TabPagerAdapter adapter;

    /** Runs the paused main looper until done holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Ten seconds comes from 1000 rounds of 10 ms; idling runs work posted to the main thread,
        // such as results delivered by observeOn, while the sleep gives background threads time.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Matches by prefix any line under LogUtil.TAG since the last ShadowLog.clear, so lines from
     * earlier activities in the same test still count.
     */
    static boolean logged(String start) {
        return ShadowLog.getLogsForTag(LogUtil.TAG).stream().anyMatch(l -> l.msg.startsWith(start));
    }

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/Fulibao.apk")) {
                    return new MockResponse().setBody(new Buffer().write(APK));
                }
                // result goes in unquoted, so it must already be JSON: a quoted address string by
                // default, or the number 1 in one test.
                return new MockResponse().setBody("{\"code\":" + answer + ",\"message\":\"m\",\"result\":" + result + "}");
            }
        });
        server.start();
        // With this default, an answer of 2082 leads the download back to this same server.
        result = "\"" + server.url("/Fulibao.apk") + "\"";
        Config.SERVE_WELFARE_URL = server.url("/").toString();
        Config.SERVE_DOWNLOAD_URL = Config.SERVE_WELFARE_URL;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        RxJavaPlugins.reset();
    }

    /**
     * answer must be set before setupActivity, because onCreate starts the update check at once.
     */
    private MainActivity startWithAnswer(int code) {
        answer = code;
        return Robolectric.setupActivity(MainActivity.class);
    }

    private File apkFile(MainActivity activity) {
        return new File(new AppUpdateUtil(activity).getApkPath() + "/Fulibao.apk");
    }

    @Test
    public void startsWithFourTabs() {
        MainActivity activity = startWithAnswer(0);
        assertSame(FulibaoApplication.class, app.getClass());
        assertSame(app, FulibaoApplication.getContext());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void updateCheckDownloadsOnlyForCode2082() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startWithAnswer(0);
        idleUntil(() -> logged("当前是最新版本"));
        startWithAnswer(7);
        idleUntil(() -> logged("code = 7"));
        assertFalse(apkFile(activity).exists());
        // Two requests means neither the 0 nor the 7 answer fetched the APK.
        assertEquals(2, server.getRequestCount());

        startWithAnswer(2082);
        idleUntil(() -> logged("download apk success"));
        assertArrayEquals(APK, Files.readAllBytes(apkFile(activity).toPath()));
    }

    @Test
    public void updateAnswerWithoutTextAddressIsNotThrown() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        result = "1";
        startWithAnswer(2082);
        idleUntil(() -> logged("code = 2082"));
        assertEquals("[]", errors.toString());
    }

    @Test
    public void missingPermissionIsRequestedThenDownloads() throws Exception {
        MainActivity activity = startWithAnswer(2082);
        idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, server.getRequestCount());
        assertFalse(apkFile(activity).exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idleUntil(() -> logged("download apk success"));
        assertArrayEquals(APK, Files.readAllBytes(apkFile(activity).toPath()));
    }

    /**
     * Starts one activity only to learn the APK path, registers archive info with the given signer
     * for that path, then runs a 2082 update and returns the installer intent, or null if none
     * started.
     */
    private Intent install(String archiveSigner) throws Exception {
        MainActivity activity = startWithAnswer(0);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(archiveSigner)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkFile(activity).getAbsolutePath(), archive);
        // Keeps a success line from an earlier call from ending the wait early.
        ShadowLog.clear();
        activity = startWithAnswer(2082);
        idleUntil(() -> logged("download apk success"));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void installerOpensOnlyForMatchingSigners() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        Intent intent = install("0102");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.evredex.fulibao.fileprovider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());

        assertNull(install("0304"));
    }

    /**
     * Gives each tab a real view, since a plain Fragment creates none, so tests can check where
     * views are attached.
     */
    public static class ViewFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }
    }

    /** Starts the launcher with four view fragments in a new adapter, set before its pager is laid out. */
    private ArrayList<Fragment> startWithTabs() {
        // Only create has run, so the pager has not been laid out with MainActivity's own
        // fragments before this adapter replaces them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ArrayList<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            fragments.add(new ViewFragment());
        }
        adapter = new TabPagerAdapter(controller.get().getSupportFragmentManager(), fragments);
        pager = controller.get().findViewById(R.id.view_pager);
        pager.setAdapter(adapter);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return fragments;
    }

    @Test
    public void flaggedTabTakesTheNewFragment() {
        ArrayList<Fragment> fragments = startWithTabs();
        Fragment old0 = fragments.get(0);
        Fragment old1 = fragments.get(1);
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        fragments.set(0, new ViewFragment());
        fragments.set(1, new ViewFragment());
        adapter.setFragmentUpdateFlag(0, true);
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragments.get(0).isAdded());
        assertFalse(old0.isAdded());
        assertTrue(old1.isAdded());
        assertFalse(fragments.get(1).isAdded());
    }

    @Test
    public void swipingKeepsNeighbourViews() {
        ArrayList<Fragment> fragments = startWithTabs();
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, pager.getChildCount());
        assertSame(pager, fragments.get(2).getView().getParent());
        assertSame(pager, fragments.get(3).getView().getParent());
    }

    @Test
    public void appAndPermissionChecks() {
        MainActivity activity = startWithAnswer(0);
        assertTrue(AppUtil.isAppInstalled(app, app.getPackageName()));
        assertFalse(AppUtil.isAppInstalled(app, "com.example.not.installed"));
        assertTrue(PermissionUtil.checkPermission(activity, 1, new String[0]));
    }
}
