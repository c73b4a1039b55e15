package stubs.server;

import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in log server for runs of the example host: HTTPS on loopback with a certificate for
 * "localhost" made at start, which the run trusts through the default SSL socket factory (the
 * device's trust store); the default hostname verifier is the one Android uses. It prints each
 * record and answers 200. Path /by-ip-only answers 503 to requests made to the host name (their
 * Host header names the port), so that only the HTTP-DNS fallback, which connects to the address
 * with a bare Host header, gets through.
 */
public class LogServer {
    public static final AtomicInteger received = new AtomicInteger();

    public static String start() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("log.game.test").build();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String host = request.getHeader("Host");
                if (request.getPath().startsWith("/by-ip-only") && host != null && host.contains(":")) {
                    return new MockResponse().setResponseCode(503);
                }
                System.out.println("< log server got " + request.getPath() + " Host=" + host + " "
                        + request.getBody().readUtf8());
                received.incrementAndGet();
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        return "https://log.game.test:" + server.getPort();
    }
}
