package stubs.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Stand-in game server for link checks in runs of the example host, on loopback: TCP that accepts
 * and closes, and UDP on the same port number that echoes each datagram (the KCP peer too).
 */
public class EchoServer {
    public static int start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket tcp = new ServerSocket(0, 50, loopback);
        DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), loopback);
        daemon(() -> {
            while (true) {
                tcp.accept().close();
            }
        });
        daemon(() -> {
            byte[] buf = new byte[65536];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                udp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            }
        });
        return tcp.getLocalPort();
    }

    private interface Loop {
        void run() throws Exception;
    }

    private static void daemon(Loop loop) {
        Thread t = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
