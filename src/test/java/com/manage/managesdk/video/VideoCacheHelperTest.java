/*
 * Each test starts a fresh loopback HttpServer on a free port, which counts every request it gets
 * in hits. The listener records each callback as a short string in events and keeps the two URIs
 * from onFileReadyToPlay. After each handleFile call the test idles the main looper and then
 * checks the exact callback sequence, the cache folder's contents and the request count. setUp
 * marks external storage as mounted, and one test overrides that to removed before it builds its
 * helper.
 */
package com.manage.managesdk.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * VideoCacheHelper.handleFile against a local HTTP server: the video is downloaded into the cache
 * folder and the cached file is reported on the next call; a 404 or missing storage gives the
 * error code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoCacheHelperTest {
    /**
     * setUp fills this with i cast to byte, so the values wrap from 0 up to 127 and then -128 up
     * to -1; index 200, for example, holds -56.
     */
    private static final byte[] VIDEO = new byte[10000];

    private HttpServer server;
    private String baseUrl;
    private final AtomicInteger hits = new AtomicInteger();
    /** Callbacks in order; some come on the download thread. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Uri readyFile;
    private Uri readySrc;

    private final VideoCacheHelperListener listener = new VideoCacheHelperListener() {
        public void onCacheError(int code) {
            events.add("error " + code);
        }

        public void onFileReady() {
            events.add("ready");
        }

        public void onFileReadyToPlay(Uri filePath, Uri srcUri) {
            events.add("readyToPlay");
            readyFile = filePath;
            readySrc = srcUri;
        }

        public void onNoCacheFileFound() {
            events.add("noCache");
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < VIDEO.length; i++) {
            VIDEO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The count rises before the path is checked, so a 404 request counts as well.
                hits.incrementAndGet();
                if (exchange.getRequestURI().getPath().equals("/video.mp4")) {
                    exchange.sendResponseHeaders(200, VIDEO.length);
                    OutputStream body = exchange.getResponseBody();
                    body.write(VIDEO);
                    body.close();
                } else {
                    // A length of -1 sends the 404 with no body at all.
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
        // This is reset before every test because noStorageReportsErrorAndDownloadsNothing
        // switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private File cacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "manage");
    }

    @Test
    public void videoIsDownloadedThenReportedFromTheCache() throws IOException {
        VideoCacheHelper helper = new VideoCacheHelper(listener);
        String url = baseUrl + "/video.mp4";

        helper.handleFile(url, false, true);
        // Idling runs the callbacks queued on the main thread, so events is complete before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("noCache", "ready"), events);
        File[] cached = cacheFolder().listFiles();
        assertEquals(1, cached.length);
        assertArrayEquals(VIDEO, Files.readAllBytes(cached[0].toPath()));

        events.clear();
        helper.handleFile(url, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // With the file already cached, noCache does not come; instead ready comes first and then
        // readyToPlay with the cached path and the original URL.
        assertEquals(List.of("ready", "readyToPlay"), events);
        assertEquals(cached[0].getPath(), readyFile.getPath());
        assertEquals(url, readySrc.toString());
        // A single hit across both calls shows that the second call was answered from the cache
        // without a request.
        assertEquals(1, hits.get());
    }

    @Test
    public void missingFileReportsConnectionFailed() {
        VideoCacheHelper helper = new VideoCacheHelper(listener);

        helper.handleFile(baseUrl + "/missing.mp4", false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The 404 becomes ERROR_CODE_CONNECTION_FAILED after noCache, and no partial file is left
        // in the folder.
        assertEquals(List.of("noCache", "error " + helper.ERROR_CODE_CONNECTION_FAILED), events);
        assertEquals(0, cacheFolder().listFiles().length);
        assertNull(readyFile);
    }

    @Test
    public void noStorageReportsErrorAndDownloadsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        VideoCacheHelper helper = new VideoCacheHelper(listener);

        helper.handleFile(baseUrl + "/video.mp4", false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the error comes, without noCache, and the server count of 0 shows that the storage
        // check stops the download before any request.
        assertEquals(List.of("error " + helper.ERROR_CODE_NO_EXTERNAL_STORAGE), events);
        assertEquals(0, hits.get());
    }
}
