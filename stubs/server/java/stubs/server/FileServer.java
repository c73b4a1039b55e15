package stubs.server;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in download servers on loopback (CDN mirror, edge server and HTTP-DNS server in one):
 * <ul>
 * <li>GET/HEAD /path serves the file of the folder, with Range "bytes=a-b" or "bytes=a-" (206,
 * or 416 past the end);</li>
 * <li>/edgecombo?p1&amp;p2... answers the named files one after another;</li>
 * <li>/resolve?host=name answers the host's addresses from the system resolver, one a line;</li>
 * <li>POST (reports) prints the body and answers 200.</li>
 * </ul>
 * Mirror host names are names in stubs/server/hosts that point here; a host whose name starts with
 * "down" answers 503, as a failing mirror.
 */
public class FileServer {
    public final MockWebServer server = new MockWebServer();
    public final AtomicLong requests = new AtomicLong();
    /** Text replaced in served .json files (such as a config naming other servers). */
    public final Map<String, String> replace = new HashMap<>();
    private final File root;

    public FileServer(File root) {
        this.root = root;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.incrementAndGet();
                try {
                    return answer(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
    }

    public String start() throws Exception {
        server.start();
        return "http://localhost:" + server.getPort();
    }

    /** Over HTTPS for localhost, with a certificate the JVM's trust store is made to trust. */
    public String startHttps() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        File trust = File.createTempFile("trust", ".jks");
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setCertificateEntry("stand-in", cert.certificate());
        try (FileOutputStream out = new FileOutputStream(trust)) {
            store.store(out, "stand-in".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.start();
        return "https://localhost:" + server.getPort();
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if (String.valueOf(request.getHeader("Host")).startsWith("down")) {
            return new MockResponse().setResponseCode(503);
        }
        if ("POST".equals(request.getMethod())) {
            System.out.println("< file server got POST " + path + " " + request.getBody().readUtf8());
            return new MockResponse().setBody("ok");
        }
        if (path.equals("/resolve")) {
            StringBuilder body = new StringBuilder();
            for (InetAddress address : InetAddress.getAllByName(request.getRequestUrl().queryParameter("host"))) {
                body.append(address.getHostAddress()).append('\n');
            }
            return new MockResponse().setBody(body.toString());
        }
        if (path.endsWith("/edgecombo")) {
            Buffer body = new Buffer();
            for (String part : request.getRequestUrl().encodedQuery().split("&")) {
                File file = file(path.substring(0, path.length() - "edgecombo".length()) + part);
                if (file == null) {
                    return new MockResponse().setResponseCode(404);
                }
                body.write(Files.readAllBytes(file.toPath()));
            }
            return new MockResponse().setBody(body);
        }
        File file = file(path);
        if (file == null) {
            return new MockResponse().setResponseCode(404);
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (path.endsWith(".json")) {
            String text = new String(data, StandardCharsets.UTF_8);
            for (Map.Entry<String, String> e : replace.entrySet()) {
                text = text.replace(e.getKey(), e.getValue());
            }
            data = text.getBytes(StandardCharsets.UTF_8);
        }
        MockResponse response = new MockResponse();
        long start = 0;
        long end = data.length - 1;
        String range = request.getHeader("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ab = range.substring(6).split("-", -1);
            // A suffix range such as "bytes=-500" fails to parse here, and a range whose end is
            // below its start gives a negative length that fails when the body is written; the
            // dispatcher turns both into a 500. An HTTP server following RFC 7233 instead sends
            // the last 500 bytes for the suffix form and ignores the malformed range, answering
            // 200 with the whole file.
            start = Long.parseLong(ab[0].trim());
            if (!ab[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(ab[1].trim()));
            }
            if (start >= data.length) {
                return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + data.length);
            }
            response.setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        Buffer body = new Buffer().write(data, (int) start, (int) (end - start + 1));
        if ("HEAD".equals(request.getMethod())) {
            return response.setHeader("Content-Length", body.size());
        }
        return response.setBody(body);
    }

    private File file(String path) {
        File file = new File(root, path).getAbsoluteFile();
        return file.toPath().normalize().startsWith(root.getAbsoluteFile().toPath().normalize()) && file.isFile()
                ? file : null;
    }
}
