/*
 * Tests ProtocolCheck and NetUtil against loopback servers that are started fresh for each test: a
 * TCP socket that accepts and closes every connection, and a UDP socket that echoes every datagram
 * and also serves as the KCP peer. ProtocolCheck reports each finished measurement to a listener
 * that collects the results into a list. check returns 0 when it starts and 11 on the errors
 * shown. The tests cover types 1 to 5, errors, repetition on a timer, KCP ticks, and NetUtil's
 * POST requests over HTTP and HTTPS through mockwebserver.
 */
package com.netease.pharos.protocolCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.pharos.config.CheckResult;
import com.netease.pharos.network.NetUtil;
import com.netease.pharos.protocolCheck.kcp.KcpJavaClient;

import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/** Loopback servers: TCP that accepts, UDP that echoes (also the KCP peer), HTTP(S) mockwebserver. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolCheckTest {
    private ServerSocket tcp;
    private DatagramSocket udp;
    private final List<CheckResult> results = new ArrayList<>();
    private ProtocolCheck check;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, bound to loopback only, with a backlog of 50.
        tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The loop ends when tearDown closes the socket and accept throws.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    tcp.accept().close();
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon threads do not keep the JVM alive if a socket is never closed.
        accept.setDaemon(true);
        accept.start();
        udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            // A 64 KiB buffer is large enough for any UDP payload.
            byte[] buf = new byte[65536];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    // The datagram is sent back to its sender with exactly the length that was
                    // received.
                    udp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        });
        echo.setDaemon(true);
        echo.start();
        check = new ProtocolCheck();
        check.setmListener(results::add);
        // This extra value is what the cycle-stop listener receives later.
        check.setmExtra("extra-1");
    }

    @After
    public void tearDown() throws Exception {
        tcp.close();
        udp.close();
    }

    /**
     * The count argument varies, while the last two arguments stay fixed at 2 and 64. Exactly one
     * result must already be collected when check returns, so a check without an interval reports
     * synchronously.
     */
    private CheckResult checkOnce(int type, String ip, int port, int count) {
        results.clear();
        assertEquals(0, check.check(type, ip, port, count, 2, 64));
        assertEquals(1, results.size());
        CheckResult result = results.get(0);
        assertEquals(type, result.getProtocol());
        return result;
    }

    @Test
    public void eachProtocolIsMeasuredOnce() {
        for (int type = 1; type <= 3; type++) {
            // Type 1 goes to the TCP port, while types 2 and 3 go to the UDP echo port.
            CheckResult result = checkOnce(type, "127.0.0.1", type == 1 ? tcp.getLocalPort() : udp.getLocalPort(), 3);
            assertEquals("127.0.0.1", result.getIp());
            assertEquals(3, result.getTimes().size());
            // Loss is reported as a percentage string, so "0" here and "100" when nothing comes
            // back.
            assertEquals("0", result.getmLoss());
            assertTrue(Double.parseDouble(result.getmAvgRtt()) >= 0);
        }
        // Type 4 is given no port. Type 5 is given a host name and reports the address it resolved
        // to.
        CheckResult ping = checkOnce(4, "127.0.0.1", 0, 2);
        assertEquals("127.0.0.1", ping.getIp());
        assertEquals(2, ping.getTimes().size());
        assertEquals("0", ping.getmLoss());
        CheckResult dns = checkOnce(5, "localhost", 0, 1);
        assertEquals("127.0.0.1", dns.getIp());
        assertEquals(1, dns.getTimes().size());

        int closed = udp.getLocalPort();
        // With the echo socket closed, no datagram comes back, so both probes count as lost.
        udp.close();
        CheckResult lost = checkOnce(2, "127.0.0.1", closed, 2);
        assertEquals("100", lost.getmLoss());
    }

    @Test
    public void errorsReturn11() throws Exception {
        // Type 9 is unknown, "-f" is not accepted as an address, and the .invalid domain is
        // reserved and never resolves. Each of these returns 11 without reporting a result.
        assertEquals(11, check.check(9, "127.0.0.1", 1, 1, 1, 1));
        assertEquals(11, check.check(4, "-f", 0, 1, 1, 1));
        assertEquals(11, check.check(5, "no.such.host.invalid", 0, 1, 1, 1));
        // An empty URL and a non-HTTP scheme both return 11 from doHttpReq.
        assertEquals(11, NetUtil.doHttpReq("", null, "UTF-8", null, (s, h, b) -> s));
        assertEquals(11, NetUtil.doHttpReq("ftp://localhost/x", null, "UTF-8", null, (s, h, b) -> s));
        assertTrue(results.isEmpty());
    }

    @Test
    public void intervalRepeatsOnTheTimerAndStopsAfterTen() throws Exception {
        List<String> notified = new ArrayList<>();
        List<String> stopped = new ArrayList<>();
        check.setmCheckOverNotifyListener(notified::add);
        check.setmCycleTaskStopListener(stopped::add);
        // With an interval set, the first result arrives asynchronously, so the test waits up to
        // five seconds for it.
        check.setInterval(1);
        assertEquals(0, check.check(1, "127.0.0.1", tcp.getLocalPort(), 1, 1, 1));
        for (long end = System.currentTimeMillis() + 5000; results.isEmpty(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // The private mTask field is read by reflection so that rounds 2 to 10 run directly
        // instead of waiting on the timer.
        Field task = ProtocolCheck.class.getDeclaredField("mTask");
        task.setAccessible(true);
        for (int i = 2; i <= 10; i++) {
            ((TimerTask) task.get(check)).run();
        }
        // Ten results give nine completion notices and exactly one stop call, which carries the
        // extra value.
        assertEquals(10, results.size());
        assertEquals(9, notified.size());
        assertEquals(List.of("extra-1"), stopped);
        // a new cycle after that one
        assertEquals(0, check.check(1, "127.0.0.1", tcp.getLocalPort(), 1, 1, 1));
        // After the stop, a fresh check starts a new cycle that delivers an eleventh result.
        for (long end = System.currentTimeMillis() + 5000; results.size() < 11; Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void kcpCheckOnTheTimerMeasures() throws Exception {
        check.setInterval(1);
        // A KCP check on the timer with count 2 should report two times and no loss.
        assertEquals(0, check.check(3, "127.0.0.1", udp.getLocalPort(), 2, 2, 64));
        for (long end = System.currentTimeMillis() + 10000; results.isEmpty(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals("0", results.get(0).getmLoss());
        assertEquals(2, results.get(0).getTimes().size());
    }

    @Test
    public void kcpTicksCompletePendingRoundTrips() throws Exception {
        // The client sends through the UDP echo socket, and Send returns the sequence number that
        // Recv is later asked about.
        KcpJavaClient client = new KcpJavaClient("127.0.0.1", udp.getLocalPort());
        int sn = client.Send(new byte[]{1, 2, 3});
        KcpUpdateTask tick = new KcpUpdateTask(check, client);
        assertEquals(-1, client.Recv(sn));
        // Recv stays negative until KcpUpdateTask ticks drive the exchange, so the loop ticks
        // every 5 ms for up to three seconds.
        for (long end = System.currentTimeMillis() + 3000; client.Recv(sn) < 0; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            tick.run();
        }
        client.Close();
    }

    @Test
    public void requestsGoThroughTheDealer() throws Exception {
        // The certificate names localhost, so hostname verification of the mock server's URL can
        // pass.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        for (boolean https : new boolean[]{false, true}) {
            MockWebServer server = new MockWebServer();
            if (https) {
                server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
                // These defaults apply to every HttpsURLConnection in the JVM, so the connection
                // NetUtil opens trusts the test certificate.
                HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                        .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
            }
            server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Back", "b").setBody("body"));
            server.start();
            // The parameter map is form-encoded into the body, so "v w" arrives as "k=v+w", and
            // the request is sent as POST with the given header.
            Object result = NetUtil.doHttpReq(server.url("/r").toString(), Map.of("k", "v w"), "UTF-8",
                    Map.of("X-Test", "1"), (status, headers, body) -> {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        body.transferTo(out);
                        return status + " " + headers.get("X-Back") + " " + out;
                    });
            assertEquals("201 [b] body", result);
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("1", request.getHeader("X-Test"));
            assertEquals("k=v+w", request.getBody().readUtf8());
            server.enqueue(new MockResponse().setResponseCode(404));
            // An error status still reaches the handler, with a body stream that reads as empty.
            assertEquals("404 ", NetUtil.doHttpReq(server.url("/missing").toString(), null, "UTF-8", null,
                    (status, headers, body) -> status + " " + new String(body.readAllBytes())));
            // Each server is shut down before the next round starts a new one.
            server.shutdown();
        }
    }
}
