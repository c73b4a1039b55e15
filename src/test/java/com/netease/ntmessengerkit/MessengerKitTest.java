/*
 * Tests the messenger kit through SdkMgr's extend-function channel. post sends a MessengerPostData
 * request, and its reply with a state arrives through the extend-function listener. Accepted
 * records are stored encrypted in the submitlog table until a consumer thread uploads them.
 * Uploads go to a MockWebServer over HTTPS whose dispatcher records each request and answers with
 * the current status field, so tests make uploads fail by changing status. MessengerKit and its
 * database classes are held in statics, so setUp clears them and stops any leftover thread before
 * the SDK is initialised again.
 */
package com.netease.ntmessengerkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.model.ConfigModel;
import com.netease.ntmessengerkit.ShareUtils.EncryptJsonContent;
import com.netease.ntmessengerkit.ShareUtils.HttpUtil;
import com.netease.ntmessengerkit.database.DatabaseHelper;
import com.netease.ntmessengerkit.database.DatabaseManager;
import com.netease.ntunisdk.base.SdkMgr;

import example.host.GameActivity;

import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.server.FileServer;

/** The log server is mockwebserver over TLS for log.game.test (stubs/server/hosts), trusted by the test. */
@RunWith(RobolectricTestRunner.class)
public class MessengerKitTest {
    /**
     * The server presents this one certificate, and the default HttpsURLConnection trust is built
     * from it. log.game.test is its subject alternative name, so hostname checks pass.
     */
    private static final HeldCertificate CERT =
            new HeldCertificate.Builder().addSubjectAlternativeName("log.game.test").build();
    private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<RecordedRequest> received = new LinkedBlockingQueue<>();
    private final MockWebServer server = new MockWebServer();
    /**
     * volatile because the dispatcher thread reads it while the test thread sets it.
     */
    private volatile int status = 200;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Clears each static field whose type is the class itself or a Thread, so each test gets
        // new instances and threads. A thread is interrupted before its reference is dropped.
        for (Class<?> c : new Class<?>[]{MessengerKit.class, DatabaseManager.class, DatabaseHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())
                        && (f.getType() == c || Thread.class.isAssignableFrom(f.getType()))) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof Thread) {
                        ((Thread) f.get(null)).interrupt(); // a consumer left by an earlier test
                    }
                    f.set(null, null);
                }
            }
        }
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String host = request.getHeader("Host");
                // A Host header with a port is what a send by host name carries. On this path such
                // a request is refused with 503 and not recorded, so only a send to the address
                // with a bare Host header gets through.
                if (request.getPath().equals("/by-ip-only") && host.contains(":")) {
                    return new MockResponse().setResponseCode(503);
                }
                received.add(request);
                return new MockResponse().setResponseCode(status).setBody("ok");
            }
        });
        server.start();
        url = "https://log.game.test:" + server.getPort();
        // Replacing the JVM-wide defaults lets the code under test reach the mock server over
        // HTTPS without its own trust setup. OkHostnameVerifier matches names against the
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(CERT.certificate()).build().sslSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);

        Robolectric.buildActivity(GameActivity.class).setup();
        SdkMgr.getInst().setExtendFuncListener(json -> {
            try {
                replies.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // ntInit runs after the activity exists and the listener is set, so the reply to the first
        // post is already captured.
        SdkMgr.getInst().ntInit(code -> { });
    }

    @After
    public void tearDown() throws Exception {
        // exit ends the SDK after each test, and the next setUp resets the statics it leaves
        // behind.
        SdkMgr.getInst().exit();
        server.shutdown();
    }

    /**
     * Sends one MessengerPostData request in which log and header are JSON strings and cached,
     * realtime and httpdns are 0/1 flags. It returns the reply's state, which is 0 for an accepted
     * post here. If no reply comes within five seconds, the test fails with a
     * NullPointerException.
     */
    private int post(String path, int cached, int realtime, int httpdns) throws Exception {
        SdkMgr.getInst().ntExtendFunc(new JSONObject().put("channel", "messengerKit").put("methodId", "MessengerPostData")
                .put("source", "Orbit").put("logurl", url + path).put("log", "{\"a\":1}").put("header", "{\"X-Test\":\"1\"}")
                .put("cached", cached).put("realtime", realtime).put("httpdns", httpdns).toString());
        return replies.poll(5, TimeUnit.SECONDS).getInt("state");
    }

    private static SQLiteDatabase db() {
        return DatabaseManager.getInstance(null).getReadableDatabase();
    }

    private static int rows() {
        return DatabaseManager.getInstance(null).getCount();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms and fails once 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void postStoresTheRecordEncrypted() throws Exception {
        // Every upload fails, so the cached row stays in the table where its columns can be read.
        status = 503;
        assertEquals(0, post("/log", 1, 1, 0));
        try (Cursor c = db().rawQuery("select source, header, logurl, log, cached, realtime from submitlog", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Orbit", c.getString(0));
            for (int i = 1; i <= 3; i++) {
                // header, logurl and log are stored as hex of at least 34 digits, and the stored
                // logurl is not the plain URL, so these three columns are encrypted. source and
                // the two flags are stored as given.
                assertTrue(c.getString(i).matches("[0-9A-Fa-f]{34,}"));
            }
            assertNotEquals(url + "/log", c.getString(2));
            assertEquals(1, c.getInt(4));
            assertEquals(1, c.getInt(5));
        }
    }

    @Test
    public void uploadPostsDecryptedLogRealtimeFirstAndDeletesTheRow() throws Exception {
        // The consumer starts before any post. The test then expects the realtime row to be sent
        // before the normal one, even though the normal one was posted first.
        MessengerKit.getInstance().startMessenger(null, result -> { }); // the consumer starts and waits for rows
        Thread.sleep(200);
        assertEquals(0, post("/normal", 1, 0, 0));
        assertEquals(0, post("/realtime", 1, 1, 0));
        RecordedRequest first = received.poll(20, TimeUnit.SECONDS);
        assertEquals("/realtime", first.getPath());
        assertEquals("1", first.getHeader("X-Test"));
        // The uploaded body is the decrypted log with messengerVersion and osVersion added. The
        // stored header's X-Test arrives as a request header.
        JSONObject body = new JSONObject(first.getBody().readUtf8());
        assertEquals(1, body.getInt("a"));
        assertEquals("1.1.2", body.getString("messengerVersion"));
        assertTrue(body.has("osVersion"));
        assertEquals("/normal", received.poll(20, TimeUnit.SECONDS).getPath());
        // Each row is deleted after a successful upload, so the table ends up empty.
        await(() -> rows() <= 0);
    }

    @Test
    public void refusalsAnswerTheirCodes() throws Exception {
        String ok = "{\"channel\":\"messengerKit\",\"methodId\":\"MessengerPostData\",\"source\":\"s\",\"logurl\":\""
                + url + "/log\",\"log\":\"{}\"";
        // Each case breaks one field of an otherwise valid request, with its expected state:
        // cached given as a string gives 1, a header that is not JSON gives 2, a log that is not
        // JSON gives 3, a logurl that is not a URL gives 4, and a missing source gives 5.
        String[][] cases = {
                {ok + ",\"cached\":\"1\"}", "1"},
                {ok + ",\"header\":\"not json\"}", "2"},
                {ok.replace("\"log\":\"{}\"", "\"log\":\"[\"") + "}", "3"},
                {ok.replace(url + "/log", "no url") + "}", "4"},
                {ok.replace("\"source\":\"s\",", "") + "}", "5"},
        };
        for (String[] c : cases) {
            SdkMgr.getInst().ntExtendFunc(c[0]);
            JSONObject reply = replies.poll(5, TimeUnit.SECONDS);
            assertEquals(c[0], Integer.parseInt(c[1]), reply.getInt("state"));
            assertTrue(reply.getString("error").length() > 0);
        }
        int[] code = {-1};
        // A configuration that is not JSON is reported as 6 through the callback. It is set before
        // startMessenger returns, because the code is read right after the call.
        MessengerKit.getInstance().startMessenger("not json", result -> code[0] = result);
        assertEquals(6, code[0]);
    }

    @Test
    public void failedUploadDropsUncachedRowsAndKeepsCachedOnes() throws Exception {
        // Both uploads get 500. The uncached row is dropped after its failure and the cached one
        // is kept, so after the cached row has been tried only it remains.
        status = 500;
        assertEquals(0, post("/uncached", 0, 1, 0));
        assertEquals(0, post("/cached", 1, 0, 0));
        await(() -> received.stream().anyMatch(r -> r.getPath().equals("/cached")));
        try (Cursor c = db().rawQuery("select cached from submitlog", null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void httpDnsFallbackSendsToTheAddressWithTheHostHeader() throws Exception {
        // With httpdns set, the send by name is refused by the dispatcher rule. The kit then sends
        // to the address with Host set to the domain.
        assertEquals(0, post("/by-ip-only", 0, 1, 1));
        RecordedRequest request = received.poll(30, TimeUnit.SECONDS);
        assertEquals("/by-ip-only", request.getPath());
        assertEquals("log.game.test", request.getHeader("Host"));
        // an address URL given with its domain
        assertEquals("ok", HttpUtil.cycleSubmit("https://127.0.0.1:" + server.getPort() + "/ip", "{}", "UTF-8", 1, "log.game.test", null));
    }

    @Test
    public void unreadableStoredRowsAreDroppedAndTheRestStillSent() throws Exception {
        assertEquals(0, post("/before", 0, 1, 0)); // the messenger starts with its key
        // The first two rows get a header that cannot be decrypted: "AB" is too short and "zz" is
        // not hex. The third row keeps its encrypted fields and is the one expected to reach /bad.
        for (String[] bad : new String[][]{{"header", "AB"}, {"header", "zz"}, {"log", null}}) {
            JSONObject row = EncryptJsonContent.encrypt(new JSONObject().put("source", "Orbit").put("logurl", url + "/bad")
                    .put("log", "[").put("header", "UniMessenger").put("cached", 0).put("realtime", 1).put("httpdns", 0).toString());
            if (bad[1] != null) {
                row.put(bad[0], bad[1]);
            }
            // Rows are inserted directly, skipping the post checks, which would refuse a log of
            // "[" with state 3. A return of 0 is taken as success.
            assertEquals(0, DatabaseManager.getInstance(null).insert(row));
        }
        assertEquals(0, post("/after", 0, 1, 0));
        await(() -> received.stream().anyMatch(r -> r.getPath().equals("/after")));
        // Only the intact row reaches /bad, with its log sent exactly as stored even though it is
        // not JSON. Afterwards every row is deleted, the unreadable ones included.
        RecordedRequest sent = received.stream().filter(r -> r.getPath().equals("/bad")).findFirst().get();
        assertEquals("[", sent.getBody().readUtf8());
        await(() -> rows() <= 0);
    }

    @Test
    public void downloaderReportsGoThroughTheMessengerToTheConfiguredUrl() throws Exception {
        File dir = Files.createTempDirectory("orbit").toFile();
        Files.write(new File(dir, "config").toPath(),
                ("{\"Report\":{\"enable\":true,\"url\":\"" + url + "/report\"}}").getBytes("UTF-8"));
        Files.write(new File(dir, "f.bin").toPath(), new byte[10]);
        String files = new FileServer(dir).startHttps();
        DownloadClient.destroy(); // clients made from now on trust the file server
        DownloadManager.init(RuntimeEnvironment.getApplication());
        // the project's config is fetched ahead of its job, so the start report has its URL too
        ConfigModel.createAndFetch(new JSONObject().put("projectid", "messenger").put("configurl", files + "/config"));
        // The fetched config turns reports on with /report as their URL. The downloader sends them
        // through the messenger, so they arrive at the mock server like any post.
        DownloadManager.download(new JSONObject().put("projectid", "messenger").put("downloadid", "m")
                .put("type", "gph").put("rootpath", dir.getPath() + "/out").put("configurl", files + "/config")
                .put("downfile", new JSONArray().put(new JSONObject().put("targeturl", files + "/f.bin").put("filepath", "f.bin"))),
                new DownloadJobCallback() {
                    @Override
                    public void onProgress(JSONObject progress) {
                    }

                    @Override
                    public void onFinish(JSONObject result) {
                    }
                });
        // A start report and then an end report are expected, each carrying the download id and
        // the messenger's version field.
        for (String kind : new String[]{"start", "end"}) {
            RecordedRequest report = received.poll(30, TimeUnit.SECONDS);
            assertEquals(kind, "/report", report.getPath());
            JSONObject body = new JSONObject(report.getBody().readUtf8());
            assertEquals("m", body.getString("dl_params_downloadid"));
            assertEquals("1.1.2", body.getString("messengerVersion")); // as the messenger sends it
        }
    }

    @Test
    public void exitClosesTheDatabase() throws Exception {
        // The manager instance stays reachable after exit, so the test can see that exit closed
        // the database.
        assertTrue(DatabaseManager.getInstance(null).isOpen());
        SdkMgr.getInst().exit();
        assertFalse(DatabaseManager.getInstance(null).isOpen());
    }
}
