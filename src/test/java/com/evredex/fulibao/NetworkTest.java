/*
 * Robolectric tests of the network code against a MockWebServer whose replies are queued with
 * enqueue and served one per request in order: BusinessLoader's update check and download, the
 * codes from FactoryException, DownloadUtil's file write with its listener events, and
 * DownloadThread. setUp points both Config base URLs at the server, and events collects callbacks
 * as strings in the order they arrive.
 */
package com.evredex.fulibao;

import static com.evredex.fulibao.MainActivityTest.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evredex.fulibao.app.Config;
import com.evredex.fulibao.download.DownloadThread;
import com.evredex.fulibao.download.DownloadThreadListener;
import com.evredex.fulibao.download.JsDownloadListener;
import com.evredex.fulibao.entity.BaseResponse;
import com.evredex.fulibao.net.BusinessLoader;
import com.evredex.fulibao.net.error.ApiException;
import com.evredex.fulibao.net.error.FactoryException;
import com.evredex.fulibao.util.DownloadUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.TestObserver;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * 10000 bytes span several 4096-byte reads, so progress comes in steps; the last byte is set
     * to 7 in setUp so a file of the right length with an unwritten tail does not match.
     */
    private static final byte[] DATA = new byte[10000];
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        server.start();
        Config.SERVE_WELFARE_URL = server.url("/").toString();
        Config.SERVE_DOWNLOAD_URL = Config.SERVE_WELFARE_URL;
        DATA[9999] = 7;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Subscribes with only an onNext handler and waits for the first item, so it relies on
     * BusinessLoader reporting failures as a BaseResponse with a code rather than through onError,
     * as the next test shows.
     */
    private BaseResponse check() throws Exception {
        List<BaseResponse> out = new ArrayList<>();
        new BusinessLoader().checkAppUpdate("v1.0.0").subscribe(out::add);
        idleUntil(() -> !out.isEmpty());
        return out.get(0);
    }

    @Test
    public void checkAppUpdateSendsVersionAndNeedsNetwork() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        assertTrue(check().isOk());
        RecordedRequest request = server.takeRequest();
        assertEquals("app_version=v1.0.0", request.getBody().readUtf8());
        assertEquals("v1.0.0", request.getHeader("version"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(check().isOk());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failuresMapToTheirOwnCodes() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(500, check().code);
        server.enqueue(new MockResponse().setBody("{\"code\":\"zero\"}"));
        assertEquals(FactoryException.PARSE_ERROR, check().code);
        server.shutdown();
        assertEquals(FactoryException.NETWORK_ERROR, check().code);
        assertEquals(FactoryException.UNKNOWN_ERROR,
                FactoryException.analysisException(new IllegalArgumentException("x")).getCode());
    }

    @Test
    public void failedStreamedDownloadEndsInOnError() throws Exception {
        server.shutdown();
        TestObserver<ResponseBody> observer = new BusinessLoader().download(server.url("/a.apk").toString()).test();
        idleUntil(() -> !observer.errors().isEmpty());
        assertEquals(FactoryException.NETWORK_ERROR, ((ApiException) observer.errors().get(0)).getCode());
    }

    /**
     * Records listener and observer calls in events and waits until the observer completes or
     * fails.
     */
    private void download(File file) throws Exception {
        new DownloadUtil(new JsDownloadListener() {
            @Override
            public void onStartDownload(long length) {
                events.add("start " + length);
            }

            @Override
            public void onProgress(int progress) {
                events.add("progress " + progress);
            }

            @Override
            public void onFail(String errorInfo) {
                events.add("fail");
            }
        }).download(server.url("/a.apk").toString(), file, new Observer<InputStream>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(InputStream inputStream) {
            }

            @Override
            public void onError(Throwable e) {
                events.add("error");
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }
        });
        idleUntil(() -> events.contains("complete") || events.contains("error"));
    }

    @Test
    public void downloadWritesTheFileWithProgress() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(DATA)));
        File file = new File(folder.getRoot(), "a.apk");
        download(file);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals("start 10000", events.get(0));
        assertEquals("progress 100", events.get(events.size() - 2));
        assertEquals("complete", events.get(events.size() - 1));
        int last = 0;
        // subList drops the first and last events, leaving only progress lines.
        for (String event : events.subList(1, events.size() - 1)) {
            int progress = Integer.parseInt(event.substring("progress ".length()));
            assertTrue(progress >= last);
            last = progress;
        }
    }

    @Test
    public void failedDownloadCallsOnFailAndOnError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        download(new File(folder.getRoot(), "a.apk"));
        assertEquals("[fail, error]", events.toString());
    }

    @Test
    public void downloadThreadFollowsRedirectAndReportsEachFailure() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", server.url("/b.apk")));
        server.enqueue(new MockResponse().setBody(new Buffer().write(DATA)));
        File file = new File(folder.getRoot(), "b.apk");
        DownloadThreadListener listener = new DownloadThreadListener() {
            @Override
            public void onError() {
                events.add("error");
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        };
        new DownloadThread(server.url("/a.apk").toString(), file.getPath(), listener).run();
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));

        server.enqueue(new MockResponse().setBody("x"));
        new DownloadThread(server.url("/a.apk").toString(), folder.getRoot() + "/no/dir/c.apk", listener).run();
        assertEquals("[finish, error]", events.toString());

        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(302));
        new DownloadThread(server.url("/a.apk").toString(), file.getPath(), listener).run();
        new DownloadThread(server.url("/a.apk").toString(), file.getPath(), listener).run();
        server.shutdown();
        new DownloadThread(server.url("/a.apk").toString(), file.getPath(), listener).run();
        assertEquals("[finish, error, error, error, error]", events.toString());
    }
}
