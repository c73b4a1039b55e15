/*
 * Runs download jobs through DownloadManager under Robolectric, against local HTTP servers, and
 * checks the events each job reports, the files it writes and the requests the servers record.
 * Each test writes source files into served, builds job JSON with job and file (or patchJob for
 * jobs that read a JSON config from an HTTPS server), and starts it with the one shared listener.
 * It then waits on the events queue with until or next. After a job, the recorded requests show
 * which hosts, methods and byte ranges the downloader used, and asserting on that list is how most
 * tests check routing.
 */
package com.dev.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;

import net.jpountz.xxhash.XXHashFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import stubs.server.FileServer;

/** Jobs through DownloadManager against the stand-in file server (mockwebserver) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Static counter that job increments, so every job gets a fresh projectid (p1, p2, and so on).
     * The report and slow-mirror tests show that config the downloader learns is kept per project.
     */
    private static int projects;
    /**
     * Folder the file server serves from; serve and some tests write source files here.
     */
    private File served;
    /**
     * rootpath of every job built here; downloaded files land under it at their filepath.
     */
    private File out;
    private FileServer files;
    private String url;
    /**
     * onFinish results, read by until and next with a timeout. It is a blocking queue because the
     * callback fires while the test thread is waiting.
     */
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    /**
     * onProgress payloads. Every add and read locks the list itself, because the callback and the
     * test touch it from different threads.
     */
    private final List<JSONObject> progress = new ArrayList<>();
    /**
     * One listener serves every job, so end, task and params-error events of all jobs meet in one
     * queue. That is why next filters by downloadid.
     */
    private final DownloadJobCallback listener = new DownloadJobCallback() {
        @Override
        public void onProgress(JSONObject p) {
            synchronized (progress) {
                progress.add(p);
            }
        }

        @Override
        public void onFinish(JSONObject result) {
            events.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Re-initialised before each test with that test's application.
        DownloadManager.init(RuntimeEnvironment.getApplication());
        served = Files.createTempDirectory("served").toFile();
        out = Files.createTempDirectory("out").toFile();
        files = new FileServer(served);
        // start returns the base URL that file builds each targeturl from.
        url = files.start();
    }

    @After
    public void tearDown() throws Exception {
        files.server.shutdown();
    }

    /** An HTTPS config server on loopback (the stand-in file server) with the given document at /config. */
    private static MockWebServer configServer(String document) throws Exception {
        // Each config server gets its own temp folder holding a file named config, so it answers
        // /config with the document.
        File dir = Files.createTempDirectory("config").toFile();
        Files.write(new File(dir, "config").toPath(), document.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        FileServer server = new FileServer(dir);
        server.startHttps();
        DownloadClient.destroy(); // clients made from now on trust the server's certificate
        // Returns the underlying server, so callers can build the /config URL from it and shut it
        // down.
        return server.server;
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content repeat for a given size: every 3000-byte
        // file served holds the same bytes.
        new Random(size).nextBytes(data);
        // The same bytes are both written for the server and returned, so the test can hash them
        // and compare them with the downloaded copy.
        Files.write(new File(served, name).toPath(), data);
        return data;
    }

    private static String md5(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(data));
    }

    private static String hex(byte[] digest) {
        // Pads to two hex digits per byte so leading zero bytes are kept. A 16-byte MD5 gives the
        // format %032x, so a digest whose first byte is 0x0a still starts with 0a.
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    private JSONObject job(String id, String type, JSONArray downfile) throws Exception {
        // rootpath is always out. downfile may be passed as null when the caller describes the
        // files through downlist instead.
        return new JSONObject().put("projectid", "p" + (++projects)).put("downloadid", id).put("type", type)
                .put("rootpath", out.getPath()).put("downfile", downfile);
    }

    private JSONObject file(String name, String hash, String path) throws Exception {
        // targeturl is the file server's base URL plus the served name; the hash is passed as
        // given, an empty string included.
        return new JSONObject().put("targeturl", url + "/" + name).put("hash", hash).put("filepath", path);
    }

    /** The events of one job, up to its __DOWNLOAD_END__ (or the given last event). */
    private List<JSONObject> until(String last) throws Exception {
        List<JSONObject> got = new ArrayList<>();
        while (true) {
            // Waits up to 20 seconds for each event; a null fails the test and lists the events
            // seen so far.
            JSONObject e = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + last + " in " + got, e);
            got.add(e);
            // Only filename is compared, so any job's end stops the loop. Tests that use until
            // therefore run one job at a time. optString gives an empty string when an event has
            // no filename.
            if (last.equals(e.optString("filename"))) {
                return got;
            }
        }
    }

    /**
     * Returns the first task event for the path, or null. A missing task then makes the caller's
     * getInt throw and fail the test.
     */
    private static JSONObject task(List<JSONObject> got, String path) {
        for (JSONObject e : got) {
            if ("task".equals(e.optString("type")) && path.equals(e.optString("filepath"))) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void otherJobDownloadsEveryFileWithProgress() throws Exception {
        byte[] a = serve("a.bin", 300000);
        byte[] b = serve("b.bin", 1000);
        // a.bin is checked by MD5 and written into subfolder x; b.bin has an empty hash.
        DownloadManager.download(job("j1", "other", new JSONArray().put(file("a.bin", md5(a), "x/a.bin"))
                .put(file("b.bin", "", "b.bin"))), listener);
        List<JSONObject> got = until("__DOWNLOAD_END__");
        assertEquals(0, task(got, "x/a.bin").getInt("code"));
        assertEquals(0, task(got, "b.bin").getInt("code"));
        // The last event is the job end: code 0, count 2 files, failed 0.
        JSONObject end = got.get(got.size() - 1);
        assertEquals(0, end.getInt("code"));
        assertEquals(2, end.getInt("count"));
        assertEquals(0, end.getInt("failed"));
        assertArrayEquals(a, Files.readAllBytes(new File(out, "x/a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(out, "b.bin").toPath()));
        // Locks the same list the callback adds to; each progress value must be at least the one
        // before it.
        synchronized (progress) {
            assertFalse(progress.isEmpty());
            for (int i = 1; i < progress.size(); i++) {
                assertTrue(progress.get(i).getDouble("progress") >= progress.get(i - 1).getDouble("progress"));
            }
        }
    }

    @Test
    public void patchJobUsesItsConfigSkipsCompleteFilesLearnsSizesResumesAndRanges() throws Exception {
        // A threshold of 104857600 bytes (100 MiB) keeps these small files from being split, and
        // reports are off so no report requests go out.
        MockWebServer configServer = configServer("{\"FileSplit\":{\"threshold\":104857600},\"Report\":{\"enable\":false}}");

        byte[] done = serve("done.bin", 5000);
        byte[] unknown = serve("unknown.bin", 7000);
        byte[] resumed = serve("resumed.bin", 9000);
        // done.bin is already complete on disk with a matching MD5 and size, and the test expects
        // no request for it at all.
        Files.write(new File(out, "done.bin").toPath(), done);
        // A 4000-byte .tmp of resumed.bin: the download is expected to continue from it with Range
        // bytes=4000-.
        Files.write(new File(out, "resumed.bin.tmp").toPath(), java.util.Arrays.copyOf(resumed, 4000));
        // unknown.bin has no size, so a HEAD is expected first. range.bin takes first 100 and last
        // 600 of resumed.bin and is expected as bytes=100-599, that is 500 bytes.
        JSONObject job = job("patch-1", "patch", new JSONArray()
                .put(file("done.bin", md5(done), "done.bin").put("size", 5000))
                .put(file("unknown.bin", md5(unknown), "unknown.bin"))
                .put(file("resumed.bin", md5(resumed), "resumed.bin").put("size", 9000))
                .put(file("resumed.bin", md5(java.util.Arrays.copyOfRange(resumed, 100, 600)), "range.bin")
                        .put("first", 100).put("last", 600)))
                .put("configurl", configServer.url("/config").toString());
        DownloadManager.download(job, listener);
        List<JSONObject> got = until("__DOWNLOAD_END__");
        assertEquals(0, got.get(got.size() - 1).getInt("code"));
        for (JSONObject e : got) {
            // The config was served, so no config-error event may appear among this job's events.
            assertFalse("__DOWNLOAD_CONFIG_ERROR__".equals(e.optString("filename")));
        }
        assertArrayEquals(unknown, Files.readAllBytes(new File(out, "unknown.bin").toPath()));
        assertArrayEquals(resumed, Files.readAllBytes(new File(out, "resumed.bin").toPath()));
        // Given last 600 and first 100, the expected length is 600 - 100 = 500 bytes.
        assertEquals(500, new File(out, "range.bin").length());
        List<String> requests = new ArrayList<>();
        // Drains every request the file server recorded; takeRequest with a zero timeout returns
        // null once none are left.
        for (RecordedRequest r; (r = files.server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            // Each entry is method, path and Range header, with the text null when no Range was
            // sent, as the HEAD check expects.
            requests.add(r.getMethod() + " " + r.getPath() + " " + r.getHeader("Range"));
        }
        assertTrue(requests.toString(), requests.contains("HEAD /unknown.bin null"));
        assertTrue(requests.toString(), requests.contains("GET /resumed.bin bytes=4000-"));
        assertTrue(requests.toString(), requests.contains("GET /resumed.bin bytes=100-599"));
        assertTrue(requests.toString(), requests.stream().noneMatch(r -> r.contains("done.bin")));
        configServer.shutdown();

        // This job has no configurl: it is expected to report __DOWNLOAD_CONFIG_ERROR__ and still
        // run its file.
        JSONObject noConfig = job("patch-2", "patch", new JSONArray().put(file("done.bin", md5(done), "again.bin")));
        // With rammode true, the finished task is expected to carry the file's content as
        // filebytes.
        noConfig.put("rammode", "true");
        DownloadManager.download(noConfig, listener);
        got = until("__DOWNLOAD_END__");
        assertTrue(got.stream().anyMatch(e -> "__DOWNLOAD_CONFIG_ERROR__".equals(e.optString("filename"))));
        assertNotNull(task(got, "again.bin").opt("filebytes"));
    }

    @Test
    public void eachHashKindVerifiesAndRefuses() throws Exception {
        // 3000 bytes, the size each good job below also declares.
        byte[] data = serve("h.bin", 3000);
        CRC32 crc = new CRC32();
        crc.update(data);
        XXHashFactory xx = XXHashFactory.fastestInstance();
        // The expected text for each kind: hex digests, CRC32's value in hex, and xxHash32 and
        // xxHash64 with seed 0. toHexString drops leading zeros, unlike hex.
        String[][] kinds = {
                {"md5", md5(data)}, {"sha1", hex(MessageDigest.getInstance("SHA-1").digest(data))},
                {"sha256", hex(MessageDigest.getInstance("SHA-256").digest(data))},
                {"sha512", hex(MessageDigest.getInstance("SHA-512").digest(data))},
                {"crc32", Long.toHexString(crc.getValue())},
                {"xxhash32", Integer.toHexString(xx.hash32().hash(data, 0, data.length, 0))},
                {"xxhash64", Long.toHexString(xx.hash64().hash(data, 0, data.length, 0))},
        };
        for (String[] kind : kinds) {
            // chf names the hash kind for the job. Each kind writes its own file, so an earlier
            // download cannot satisfy a later job.
            JSONObject good = job("h-" + kind[0], "other", new JSONArray().put(file("h.bin", kind[1], kind[0] + ".bin")
                    .put("size", 3000))).put("chf", kind[0]);
            DownloadManager.download(good, listener);
            assertEquals(kind[0], 0, task(until("__DOWNLOAD_END__"), kind[0] + ".bin").getInt("code"));
            // A hash that matches no data: the task must get HashError and the whole job must end
            // with JobFailDone.
            JSONObject bad = job("bad-" + kind[0], "other", new JSONArray().put(file("h.bin", "0badc0de", kind[0] + "-bad.bin")))
                    .put("chf", kind[0]);
            DownloadManager.download(bad, listener);
            List<JSONObject> got = until("__DOWNLOAD_END__");
            assertEquals(kind[0], ErrorState.HashError.code, task(got, kind[0] + "-bad.bin").getInt("code"));
            assertEquals(ErrorState.JobFailDone.code, got.get(got.size() - 1).getInt("code"));
        }
        // A declared size of 2999 against 3000 served bytes is expected to give SizeError.
        DownloadManager.download(job("size", "other", new JSONArray().put(file("h.bin", "", "s.bin").put("size", 2999))), listener);
        assertEquals(ErrorState.SizeError.code, task(until("__DOWNLOAD_END__"), "s.bin").getInt("code"));
    }

    @Test
    public void listFileGivesTheJobsFilesAndRefusesCountsThatDoNotFit() throws Exception {
        // Three files of 100, 200 and 300 bytes.
        serve("l0.bin", 100);
        serve("l1.bin", 200);
        serve("l2.bin", 300);
        File list = new File(out, "list.txt");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Tab-separated fields per line: URL, -1, -1, the size, an empty field, then the path.
            lines.append(url).append("/l").append(i).append(".bin\t-1\t-1\t").append(100 * (i + 1)).append("\t\tl").append(i)
                    .append(".bin\n");
        }
        Files.write(list.toPath(), lines.toString().getBytes());
        JSONObject job = job("list", "other", null).put("downlist", new JSONObject().put("filelist", list.getPath())
                .put("count", 2).put("offset", 1));
        // The files come only from downlist.
        job.remove("downfile");
        DownloadManager.download(job, listener);
        List<JSONObject> got = until("__DOWNLOAD_END__");
        assertEquals(2, got.get(got.size() - 1).getInt("count"));
        assertFalse(new File(out, "l0.bin").exists());
        assertEquals(200, new File(out, "l1.bin").length());
        assertEquals(300, new File(out, "l2.bin").length());

        // offset 2 with count 2 would need a fourth line. download refuses at once with
        // InvalidParams and posts one params-error event.
        job.getJSONObject("downlist").put("offset", 2);
        assertEquals(ErrorState.InvalidParams, DownloadManager.download(job, listener));
        assertEquals("__DOWNLOAD_PARAMS_ERROR__", events.poll(5, TimeUnit.SECONDS).getString("filename"));
    }

    /** The next event of the job named, skipping other jobs' events. */
    private JSONObject next(String downloadid, String filename) throws Exception {
        while (true) {
            // Same 20-second wait as until.
            JSONObject e = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + filename + " of " + downloadid, e);
            // Events of other jobs, or other names of this job, are dropped for good. Tests
            // running several jobs wait for one event each this way.
            if (downloadid.equals(e.optString("downloadid")) && filename.equals(e.optString("filename"))) {
                return e;
            }
        }
    }

    @Test
    public void queueRunsByPriorityCancelEndsTheRunningJobAndClearEmptiesTheQueue() throws Exception {
        MockWebServer slow = new MockWebServer();
        slow.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Each request gets 400000 zero bytes at 8192 bytes per 100 ms, about five
                // seconds, so jobs are still running while the queue calls are made.
                return new MockResponse().setBody(new okio.Buffer().write(new byte[400000])).throttleBody(8192, 100, TimeUnit.MILLISECONDS);
            }
        });
        slow.start();
        JSONArray slowFile = new JSONArray().put(new JSONObject().put("targeturl", slow.url("/s").toString()).put("filepath", "s.bin"));
        DownloadManager.download(job("A", "other", slowFile), listener);
        // Waiting for A's request start ensures A is running before B and C are queued behind it.
        next("A", "__DOWNLOAD_REQUEST_START__");
        DownloadManager.download(job("B", "other", slowFile).put("priority", 2), listener);
        // C, at priority 8, is expected to start before B, at priority 2, once A ends.
        DownloadManager.download(job("C", "other", slowFile).put("priority", 8), listener);
        // cancel with null stops the running job A; its end carries code 12.
        DownloadManager.cancel(null, listener);
        next("A", "__DOWNLOAD_CANCEL__");
        assertEquals(12, next("A", "__DOWNLOAD_END__").getInt("code"));
        next("C", "__DOWNLOAD_START__");
        // clearQueue with null removes the waiting B, which reports a cancel and then a
        // queue-clear event.
        DownloadManager.clearQueue(null, listener);
        next("B", "__DOWNLOAD_CANCEL__");
        next("B", "__DOWNLOAD_QUEUE_CLEAR__");
        // A second clear, with nothing queued, reports code 1002 under an empty downloadid.
        DownloadManager.clearQueue(null, listener);
        assertEquals(1002, next("", "__DOWNLOAD_QUEUE_CLEAR__").getInt("code"));
        DownloadManager.cancel(null, listener);
        assertEquals(12, next("C", "__DOWNLOAD_END__").getInt("code"));
        // Cancel with no job running reports code 1001.
        DownloadManager.cancel(null, listener);
        assertEquals(1001, next("", "__DOWNLOAD_CANCEL__").getInt("code"));
        slow.shutdown();
    }

    @Test
    public void withoutTheNetworkTheJobEndsWithItsCode() throws Exception {
        serve("n.bin", 10);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is mobile and connected; with wifionly set, the job must end with
        // JobFailDoneForNetwork.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        DownloadManager.download(job("wifi", "other", new JSONArray().put(file("n.bin", "", "n.bin"))).put("wifionly", "true"), listener);
        assertEquals(ErrorState.JobFailDoneForNetwork.code, next("wifi", "__DOWNLOAD_END__").getInt("code"));
        // Now no network at all: even a job without wifionly must end with the same code.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        DownloadManager.download(job("none", "other", new JSONArray().put(file("n.bin", "", "n.bin"))), listener);
        assertEquals(ErrorState.JobFailDoneForNetwork.code, next("none", "__DOWNLOAD_END__").getInt("code"));
    }

    @Test
    public void badParametersAreRefusedWithTheirText() throws Exception {
        JSONArray one = new JSONArray().put(file("x.bin", "", "x.bin"));
        // Four refused jobs: empty downloadid, priority 0, an unknown type, and an empty downfile.
        // errors[i] is text each error message must contain.
        JSONObject[] bad = {
                job("", "other", one), job("p0", "other", one).put("priority", 0), job("t", "movie", one),
                job("e", "other", new JSONArray()),
        };
        String[] errors = {"[downloadid]", "[priority]", "[type]", "invalid downfile or downlist"};
        for (int i = 0; i < bad.length; i++) {
            assertEquals(ErrorState.InvalidParams, DownloadManager.download(bad[i], listener));
            JSONObject e = events.poll(5, TimeUnit.SECONDS);
            assertEquals("__DOWNLOAD_PARAMS_ERROR__", e.getString("filename"));
            // The error text itself is the assertion message, shown when it lacks the expected
            // part.
            assertTrue(e.getString("error"), e.getString("error").contains(errors[i]));
        }
        // No further event arrives: each refused job posts only its single params error.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    // ---- mirrors, retries, HTTP DNS, splitting and merging, reports, speed limit and thread mode ----

    private String at(String host, String name) {
        // URL on the file server's port under a chosen host name; hostsAsked reads that name back
        // from the Host header.
        return "http://" + host + ":" + files.server.getPort() + "/" + name;
    }

    private JSONObject patchJob(String id, String config, JSONArray downfile) throws Exception {
        // A gph-type job whose configurl points at a new HTTPS config server holding config.
        return job(id, "gph", downfile).put("configurl", configServer(config).url("/config").toString());
    }

    private List<String> hostsAsked() throws Exception {
        List<String> hosts = new ArrayList<>();
        for (RecordedRequest r; (r = files.server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            // Each request becomes method, Host without its port, and path, plus the Range header
            // when sent, as in GET cdn.gph.game.test/big.bin bytes=0-1666.
            hosts.add(r.getMethod() + " " + r.getHeader("Host").replaceFirst(":.*", "") + r.getPath()
                    + (r.getHeader("Range") == null ? "" : " " + r.getHeader("Range")));
        }
        return hosts;
    }

    @Test
    public void failedMirrorIsRetriedOnAnotherUpToTheRetryLimit() throws Exception {
        byte[] data = new byte[2000];
        // Config with two mirrors for gph jobs, each given as a host with a number.
        String mirrors = "{\"FileSplit\":{\"threshold\":104857600},\"Mirror\":{\"gph\":[[\"down1.gph.game.test\",10],[\"m1.gph.game.test\",5]]},\"Report\":{\"enable\":false}}";
        // mirrors serve files whose URL names the project
        JSONObject job = patchJob("mirror", mirrors, new JSONArray());
        String r = job.getString("projectid") + "/r.bin";
        new File(served, job.getString("projectid")).mkdirs();
        Files.write(new File(served, r).toPath(), data);
        job.put("downfile", new JSONArray().put(new JSONObject().put("targeturl", at("cdn.gph.game.test", r))
                .put("hash", md5(data)).put("size", 2000).put("filepath", "r.bin")));
        DownloadManager.download(job, listener);
        List<JSONObject> got = until("__DOWNLOAD_END__");
        assertEquals(0, got.get(got.size() - 1).getInt("code"));
        assertTrue(got.stream().anyMatch(e -> "__DOWNLOAD_RETRY__".equals(e.optString("filename"))));
        // The target's own host is never asked. The first try went to down1, and after the retry
        // event the second went to m1.
        assertEquals(List.of("GET down1.gph.game.test/" + r, "GET m1.gph.game.test/" + r), hostsAsked());

        String allDown = "{\"FileSplit\":{\"threshold\":104857600},\"Mirror\":{\"gph\":[[\"down1.gph.game.test\",10],[\"down2.gph.game.test\",5]]},\"Report\":{\"enable\":false}}";
        // retry 2 with two mirrors, both expected to fail.
        job = patchJob("down", allDown, new JSONArray()).put("retry", 2);
        String d = job.getString("projectid") + "/r.bin";
        // Nothing is written at d for this project, so every host's request fails. The test
        // expects down1, then down2, then the target's own host down0, and a LinkError for d.bin.
        job.put("downfile", new JSONArray().put(new JSONObject().put("targeturl", at("down0.gph.game.test", d))
                .put("size", 2000).put("filepath", "d.bin")));
        DownloadManager.download(job, listener);
        got = until("__DOWNLOAD_END__");
        assertEquals(ErrorState.LinkError.code, task(got, "d.bin").getInt("code"));
        assertEquals(List.of("GET down1.gph.game.test/" + d, "GET down2.gph.game.test/" + d, "GET down0.gph.game.test/" + d),
                hostsAsked());
    }

    @Test
    public void httpDnsResolvesAHostTheSystemCannotUpToTheFailoverLimit() throws Exception {
        byte[] data = serve("h.bin", 3000);
        MockWebServer httpDns = new MockWebServer();
        httpDns.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getRequestUrl().queryParameter("host").startsWith("nohost")
                        ? new MockResponse().setBody("127.0.0.1\n") : new MockResponse().setResponseCode(404);
            }
        });
        httpDns.start();
        // The config names the HTTP DNS server by loopback address and port.
        String config = "{\"Resolve\":{\"httpdns\":[\"127.0.0.1:" + httpDns.getPort() + "\"]},\"Report\":{\"enable\":false}}";
        JSONArray file = new JSONArray().put(new JSONObject().put("targeturl", at("nohost.gph.game.test", "h.bin"))
                .put("hash", md5(data)).put("filepath", "h.bin"));
        DownloadManager.download(patchJob("dns", config, file), listener);
        List<JSONObject> got = until("__DOWNLOAD_END__");
        assertEquals(0, got.get(got.size() - 1).getInt("code"));
        assertArrayEquals(data, Files.readAllBytes(new File(out, "h.bin").toPath()));
        // The resolved address is kept as an HTTP DNS record for the host.
        assertEquals(List.of("127.0.0.1"), com.dev.downloader.model.DnsRecords.getHttpDns("nohost.gph.game.test").ips);

        // Takes the first job's query off the DNS server, so the later null check sees only new
        // requests.
        httpDns.takeRequest();
        file.getJSONObject(0).put("targeturl", at("nohost2.gph.game.test", "h.bin")).put("filepath", "h2.bin");
        // With failover 0, no HTTP DNS query is expected, so the unresolvable host fails the job
        // with JobFailDone.
        DownloadManager.download(patchJob("nofailover", config, file).put("failover", 0), listener);
        got = until("__DOWNLOAD_END__");
        assertEquals(ErrorState.JobFailDone.code, got.get(got.size() - 1).getInt("code"));
        assertNull(httpDns.takeRequest(0, TimeUnit.SECONDS));
        httpDns.shutdown();
    }

    @Test
    public void largeFileIsSplitIntoRangesAndMerged() throws Exception {
        byte[] data = serve("big.bin", 5000);
        // A threshold of 1000 bytes puts the 5000-byte file over the split limit.
        String config = "{\"FileSplit\":{\"threshold\":1000},\"Report\":{\"enable\":false}}";
        DownloadManager.download(patchJob("split", config, new JSONArray().put(new JSONObject()
                .put("targeturl", at("cdn.gph.game.test", "big.bin")).put("hash", md5(data)).put("size", 5000).put("filepath", "big.bin")))
                .put("threadnum", 3), listener);
        List<JSONObject> got = until("__DOWNLOAD_END__");
        assertEquals(0, got.get(got.size() - 1).getInt("code"));
        assertArrayEquals(data, Files.readAllBytes(new File(out, "big.bin").toPath()));
        List<String> asked = hostsAsked();
        assertEquals(asked.toString(), 3, asked.size());
        assertTrue(asked.contains("GET cdn.gph.game.test/big.bin bytes=0-1666"));
        // No part file may be left after the parts are merged.
        assertFalse(new File(out, "big.bin.part0").exists());
    }

    @Test
    public void smallRangesOfOneUrlAreFetchedInOneRequestAndCutIntoTheirFiles() throws Exception {
        byte[] data = serve("pack.bin", 1000);
        // Ranges [0,100), [100,250) and [260,400). The 10-byte gap between 250 and 260 is within
        // mergespace 20, so one request for bytes=0-399 is expected.
        long[][] ranges = {{0, 100}, {100, 250}, {260, 400}};
        JSONArray items = new JSONArray();
        for (int i = 0; i < ranges.length; i++) {
            items.put(new JSONObject().put("targeturl", at("cdn.gph.game.test", "pack.bin")).put("first", ranges[i][0])
                    .put("last", ranges[i][1]).put("hash", md5(java.util.Arrays.copyOfRange(data, (int) ranges[i][0], (int) ranges[i][1])))
                    .put("filepath", "part" + i));
        }
        String config = "{\"FileSplit\":{\"threshold\":104857600},\"Report\":{\"enable\":false}}";
        DownloadManager.download(patchJob("merge", config, items).put("mergemode", "true").put("mergespace", 20), listener);
        List<JSONObject> got = until("__DOWNLOAD_END__");
        assertEquals(0, got.get(got.size() - 1).getInt("code"));
        assertEquals(3, got.get(got.size() - 1).getInt("count"));
        for (int i = 0; i < ranges.length; i++) {
            assertArrayEquals(java.util.Arrays.copyOfRange(data, (int) ranges[i][0], (int) ranges[i][1]),
                    Files.readAllBytes(new File(out, "part" + i).toPath()));
        }
        // One request covers the whole span, and each file is cut from it.
        assertEquals(List.of("GET cdn.gph.game.test/pack.bin bytes=0-399"), hostsAsked());

        // merged ranges on a failing mirror are retried on the next one
        String mirrors = "{\"FileSplit\":{\"threshold\":104857600},\"Mirror\":{\"gph\":[[\"down1.gph.game.test\",10],[\"m1.gph.game.test\",5]]},\"Report\":{\"enable\":false}}";
        // The job holds the items array itself, so the targeturl and filepath changes made below
        // still reach it after patchJob.
        JSONObject job = patchJob("mirrors", mirrors, items).put("mergemode", "true").put("mergespace", 20);
        String pack = job.getString("projectid") + "/pack.bin";
        // The pack is served under this job's project folder, where the retried mirror request
        // looks for it.
        new File(served, job.getString("projectid")).mkdirs();
        Files.write(new File(served, pack).toPath(), data);
        for (int i = 0; i < ranges.length; i++) {
            items.getJSONObject(i).put("targeturl", at("cdn.gph.game.test", pack)).put("filepath", "mirror" + i);
        }
        DownloadManager.download(job, listener);
        got = until("__DOWNLOAD_END__");
        assertEquals(0, got.get(got.size() - 1).getInt("code"));
        assertTrue(got.stream().anyMatch(e -> "__DOWNLOAD_RETRY__".equals(e.optString("filename"))));
        for (int i = 0; i < ranges.length; i++) {
            assertArrayEquals(java.util.Arrays.copyOfRange(data, (int) ranges[i][0], (int) ranges[i][1]),
                    Files.readAllBytes(new File(out, "mirror" + i).toPath()));
        }
        // The merged range is asked first on down1 and, after the retry, on m1, both as
        // bytes=0-399.
        assertEquals(List.of("GET down1.gph.game.test/" + pack + " bytes=0-399", "GET m1.gph.game.test/" + pack + " bytes=0-399"),
                hostsAsked());

        // with every mirror failing, each merged item fails once the retries are used up
        String allDown = mirrors.replace("m1.gph", "down2.gph");
        job = patchJob("down", allDown, items).put("mergemode", "true").put("mergespace", 20).put("retry", 2);
        for (int i = 0; i < ranges.length; i++) {
            // No pack is written under this project's folder, so every host's request fails.
            items.getJSONObject(i).put("targeturl", at("down0.gph.game.test", job.getString("projectid") + "/pack.bin")).put("filepath", "down" + i);
        }
        DownloadManager.download(job, listener);
        got = until("__DOWNLOAD_END__");
        assertEquals(ranges.length, got.get(got.size() - 1).getInt("count"));
        assertEquals(ranges.length, got.get(got.size() - 1).getInt("failed"));
        List<Integer> codes = new ArrayList<>();
        for (JSONObject e : got) {
            // A task event lists finished files in its tasks array; the loop condition skips every
            // other event.
            for (int i = 0; "task".equals(e.optString("type")) && i < e.getJSONArray("tasks").length(); i++) {
                codes.add(e.getJSONArray("tasks").getJSONObject(i).getInt("code"));
            }
        }
        assertEquals(java.util.Collections.nCopies(ranges.length, (int) ErrorState.LinkError.code), codes);
        // Three requests in all for three items, so the ranges stay merged on every try.
        assertEquals(3, hostsAsked().size());

        // a range 4 GiB further on leaves the two near ones next to each other
        long far = (1L << 32) + 50;
        items = new JSONArray();
        for (long[] r : new long[][]{{0, 100}, {100, 250}, {far, far + 100}}) {
            // The far range's hash is just x, since no data exists there; only the shape of the
            // request is checked.
            items.put(new JSONObject().put("targeturl", at("cdn.gph.game.test", "pack.bin")).put("first", r[0]).put("last", r[1])
                    .put("hash", r[0] < far ? md5(java.util.Arrays.copyOfRange(data, (int) r[0], (int) r[1])) : "x").put("filepath", "far" + r[0]));
        }
        DownloadManager.download(patchJob("far", config, items).put("mergemode", "true").put("mergespace", 20), listener);
        until("__DOWNLOAD_END__");
        assertTrue(hostsAsked().contains("GET cdn.gph.game.test/pack.bin bytes=0-249"));
    }

    @Test
    public void smallFilesOfOneHostComeAsOneEdgeCombo() throws Exception {
        JSONArray items = new JSONArray();
        List<byte[]> datas = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Sizes 100, 150 and 200, that is 450 bytes, which the job end's bytes field must
            // report.
            byte[] data = serve("e" + i + ".bin", 100 + i * 50);
            datas.add(data);
            items.put(new JSONObject().put("targeturl", at("cdn.gph.game.test", "e" + i + ".bin")).put("size", data.length)
                    .put("hash", md5(data)).put("filepath", "e" + i + ".bin"));
        }
        String config = "{\"FileSplit\":{\"threshold\":104857600},\"Report\":{\"enable\":false}}";
        // With mergemode and mergefile 10, the three files from one host are expected in a single
        // edgecombo request.
        DownloadManager.download(patchJob("combo", config, items).put("mergemode", "true").put("mergefile", 10), listener);
        List<JSONObject> got = until("__DOWNLOAD_END__");
        assertEquals(0, got.get(got.size() - 1).getInt("code"));
        // merged jobs report finished files in groups
        assertEquals(3, got.stream().filter(e -> "task".equals(e.optString("type")))
                .mapToInt(e -> e.optJSONArray("tasks").length()).sum());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(datas.get(i), Files.readAllBytes(new File(out, "e" + i + ".bin").toPath()));
        }
        List<String> asked = hostsAsked();
        assertEquals(1, asked.size());
        // Only the start of the combo request's path is checked.
        assertTrue(asked.get(0), asked.get(0).startsWith("GET cdn.gph.game.test/edgecombo?e"));
        assertEquals(450, got.get(got.size() - 1).getLong("bytes"));
    }

    @Test
    public void reportsGoToTheConfiguredUrlUnlessDisabled() throws Exception {
        serve("rep.bin", 100);
        MockWebServer reports = new MockWebServer();
        reports.start();
        // Reports are enabled and sent to the local reports server's URL.
        String config = "{\"Report\":{\"enable\":true,\"url\":\"" + reports.url("/report") + "\"}}";
        JSONObject first = patchJob("report", config, new JSONArray().put(new JSONObject()
                .put("targeturl", at("cdn.gph.game.test", "rep.bin")).put("filepath", "rep.bin")));
        DownloadManager.download(first, listener);
        until("__DOWNLOAD_END__");
        // The report body is JSON naming the project, the downloadid as dl_params_downloadid, and
        // app_switch 0 while the app stays in front.
        JSONObject end = new JSONObject(reports.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals(first.getString("projectid"), end.getString("project"));
        assertEquals("report", end.getString("dl_params_downloadid"));
        assertEquals(0, end.getInt("app_switch"));
        // the project's config is known from now on, so the next job's start report goes there too
        DownloadManager.download(first.put("downloadid", "report2").put("isrenew", "true"), listener);
        until("__DOWNLOAD_END__");
        assertEquals("report2", new JSONObject(reports.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8())
                .getString("dl_params_downloadid"));
        assertEquals("report2", new JSONObject(reports.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8())
                .getString("dl_params_downloadid"));

        // the game's activity stops while a job runs: the app went to the background
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        MockWebServer slow = new MockWebServer();
        // The only response is delayed one second, so the job is still running when the activity
        // stops.
        slow.enqueue(new MockResponse().setBody("slow").setBodyDelay(1, TimeUnit.SECONDS));
        slow.start();
        DownloadManager.download(first.put("downloadid", "switch").put("downfile", new JSONArray().put(new JSONObject()
                .put("targeturl", "http://cdn.gph.game.test:" + slow.getPort() + "/s.bin").put("size", 4).put("filepath", "s.bin"))), listener);
        // Waiting for the request ensures the job has started before the pause.
        slow.takeRequest(10, TimeUnit.SECONDS);
        game.pause().stop();
        until("__DOWNLOAD_END__");
        // The first report of this job is skipped; the second must show app_switch 1.
        reports.takeRequest(10, TimeUnit.SECONDS);
        assertEquals(1, new JSONObject(reports.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8()).getInt("app_switch"));
        slow.shutdown();

        String off = "{\"Report\":{\"enable\":false,\"url\":\"" + reports.url("/report") + "\"}}";
        DownloadManager.download(patchJob("quiet", off, new JSONArray().put(new JSONObject()
                .put("targeturl", at("cdn.gph.game.test", "rep.bin")).put("filepath", "quiet.bin"))), listener);
        until("__DOWNLOAD_END__");
        // With Report enable false, nothing may reach the reports server within one second.
        assertNull(reports.takeRequest(1, TimeUnit.SECONDS));
        reports.shutdown();
    }

    @Test
    public void speedLimitAndThreadMode() throws Exception {
        // 1000000 bytes at a limit of 500000 bytes per second take about two seconds. The check
        // allows an average up to 650000, which is 30% over the limit.
        byte[] data = serve("slow.bin", 1000000);
        // netlimit is a static option, reset in finally so later tests run without a limit.
        com.dev.downloader.model.GlobalOptions.netlimit = 500000;
        try {
            long t0 = System.currentTimeMillis();
            DownloadManager.download(job("limited", "other", new JSONArray().put(file("slow.bin", md5(data), "slow.bin"))), listener);
            assertEquals(0, until("__DOWNLOAD_END__").stream().filter(e -> "__DOWNLOAD_END__".equals(e.optString("filename")))
                    .findFirst().get().getInt("code"));
            double seconds = (System.currentTimeMillis() - t0) / 1000.0;
            assertTrue("speed " + data.length / seconds, data.length / seconds < 500000 * 1.3);
        } finally {
            com.dev.downloader.model.GlobalOptions.netlimit = 0;
        }
        com.dev.downloader.model.GlobalOptions.mode = com.dev.downloader.model.GlobalOptions.Mode.Low;
        try {
            // In Low mode, a newly built job model gets threadnum 1.
            assertEquals(1, com.dev.downloader.model.BaseModel.newInstance(job("m", "other", new JSONArray())).threadnum);
        } finally {
            com.dev.downloader.model.GlobalOptions.mode = com.dev.downloader.model.GlobalOptions.Mode.Normal;
        }
        // changeMode(true) is expected to set DlThread.boundToLowerCpu; a job must still finish in
        // that mode, and the finally block restores it.
        com.dev.downloader.thread.Worker.changeMode(true);
        try {
            assertTrue(com.dev.downloader.thread.DlThread.boundToLowerCpu);
            DownloadManager.download(job("low", "other", new JSONArray().put(file("slow.bin", md5(data), "low.bin"))), listener);
            assertEquals(0, next("low", "__DOWNLOAD_END__").getInt("code"));
        } finally {
            com.dev.downloader.thread.Worker.changeMode(false);
        }
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        // At least one notification is expected to have been posted by this point.
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void slowMirrorIsRemovedWhileTheJobRuns() throws Exception {
        // Two mirrors, with Removable on and SlowCDNSpeed at 100000000, far above the 400000
        // bytes-per-second limit set below, so the mirror in use counts as slow.
        String config = "{\"FileSplit\":{\"threshold\":104857600},\"Mirror\":{\"gph\":[[\"m1.gph.game.test\",10],"
                + "[\"m2.gph.game.test\",5]]},\"Removable\":{\"enable\":true,\"SlowCDNPercent\":0.5,"
                + "\"SlowCDNSpeed\":100000000,\"SlowCDNTime\":200},\"Report\":{\"enable\":false}}";
        JSONObject job = patchJob("slowcdn", config, new JSONArray());
        String pid = job.getString("projectid");
        new File(served, pid).mkdirs();
        byte[] data = new byte[400000];
        Files.write(new File(served, pid + "/s.bin").toPath(), data);
        job.put("downfile", new JSONArray().put(new JSONObject().put("targeturl", at("cdn.gph.game.test", pid + "/s.bin"))
                .put("size", data.length).put("filepath", "s.bin")));
        com.dev.downloader.model.GlobalOptions.netlimit = 400000;
        try {
            DownloadManager.download(job, listener);
            assertEquals(0, next("slowcdn", "__DOWNLOAD_END__").getInt("code"));
        } finally {
            com.dev.downloader.model.GlobalOptions.netlimit = 0;
        }
        // slower than SlowCDNSpeed: the mirror in use was removed, while half the mirrors stay
        com.dev.downloader.model.ConfigModel.Mirror mirror = com.dev.downloader.model.ConfigModel.getInstance(pid).mirror;
        // The first mirror's address is cleared, and the valid count drops from 2 to 1.
        assertNull(mirror.gph[0].address);
        assertEquals("m2.gph.game.test", mirror.gph[1].address);
        assertEquals(1, mirror.gphValidCnt);
    }

    @Test
    public void networkLostMidDownloadIsWaitedForThenTheDownloadGoesOnOrTheJobEnds() throws Exception {
        byte[] data = serve("back.bin", 200000);
        // manager is a private static field of ConnectivityUtil, reached by reflection.
        java.lang.reflect.Field held = com.dev.downloader.utils.ConnectivityUtil.class.getDeclaredField("manager");
        held.setAccessible(true);
        held.set(null, null); // each test has its own application: init again registers on this one's manager
        DownloadManager.init(RuntimeEnvironment.getApplication());
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The connected state is kept so it can be restored after the outage.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        MockWebServer flaky = new MockWebServer();
        flaky.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("HEAD".equals(request.getMethod())) { // the network goes between the size and the download
                    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
                    // HEAD answers with the size only; the body comes with the later GET.
                    return new MockResponse().setHeader("Content-Length", data.length);
                }
                return new MockResponse().setBody(new okio.Buffer().write(data));
            }
        });
        flaky.start();

        DownloadManager.download(job("back", "other", new JSONArray().put(new JSONObject().put("targeturl", flaky.url("/f").toString())
                .put("filepath", "back.bin"))).put("network_timeout", 20000), listener);
        assertEquals("HEAD", flaky.takeRequest().getMethod());
        Thread.sleep(1000); // the download request is refused and waits for the network
        shadowOf(cm).setActiveNetworkInfo(connected);
        // Each registered network callback is told the network is available again.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        JSONObject end = null;
        for (int i = 0; i < 40 && end == null; i++) { // the wake-up and the retry are posted ahead on a clock that moves when told
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(500));
            JSONObject e = events.poll(300, TimeUnit.MILLISECONDS);
            end = e != null && "__DOWNLOAD_END__".equals(e.optString("filename")) ? e : null;
        }
        // If no end came within 40 rounds, end is null and getInt fails the test.
        assertEquals(0, end.getInt("code"));
        assertArrayEquals(data, Files.readAllBytes(new File(out, "back.bin").toPath()));

        DownloadManager.download(job("lost", "other", new JSONArray().put(new JSONObject().put("targeturl", flaky.url("/f").toString())
                .put("filepath", "f.bin"))).put("network_timeout", 500), listener);
        long t0 = System.currentTimeMillis();
        assertEquals(ErrorState.JobFailDoneForNetwork.code, next("lost", "__DOWNLOAD_END__").getInt("code"));
        assertTrue(System.currentTimeMillis() - t0 >= 500);
    }
}
