package com.netease.pharos.protocolCheck.kcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A KCP-style client for the link check: each segment (4-byte sequence number, then the payload)
 * goes out over UDP and is sent again every RTO until the server echoes it back. Nothing moves
 * between ticks: {@link #Update(long)} is the client's clock, which sends, resends and takes the
 * echoes in.
 */
public class KcpJavaClient {
    private static final long RTO_MS = 100;
    private final DatagramChannel channel;
    private final Map<Integer, long[]> pending = new HashMap<>(); // sn -> {first sent, next send}
    private final Map<Integer, byte[]> payloads = new HashMap<>();
    private final Map<Integer, Long> rtts = new HashMap<>();
    private int nextSn;

    /**
     * Non-blocking, so Update never waits; connecting ties write and receive to this one peer.
     */
    public KcpJavaClient(String host, int port) throws IOException {
        channel = DatagramChannel.open();
        channel.configureBlocking(false);
        channel.connect(new InetSocketAddress(host, port));
    }

    /** Queues a segment; it goes out on the next tick. Returns its sequence number. */
    public synchronized int Send(byte[] payload) {
        int sn = nextSn++;
        // A next-send time of 0 is due on the next tick; a first-sent time of 0 marks a segment
        // not yet sent.
        pending.put(sn, new long[]{0, 0});
        payloads.put(sn, payload);
        return sn;
    }

    /** The round trip of segment sn in ms, or -1 while it is pending. */
    public synchronized long Recv(int sn) {
        // Times are tick times, so an RTT is a multiple of the tick interval, and never 0, since
        // echoes are read before sends.
        Long rtt = rtts.get(sn);
        return rtt == null ? -1 : rtt;
    }

    public synchronized void Update(long now) {
        try {
            // 64 KiB holds any UDP datagram, so no echo is cut short.
            ByteBuffer in = ByteBuffer.allocate(65536);
            // Non-blocking receive returns null once no datagram waits, which ends the loop.
            while (channel.receive(in) != null) {
                in.flip();
                // Datagrams shorter than a sequence number are dropped.
                if (in.remaining() >= 4) {
                    int sn = in.getInt();
                    // Echoes of unknown or already answered segments find nothing and are ignored.
                    long[] times = pending.remove(sn);
                    if (times != null) {
                        // Counted from the first send, so a resent segment's RTT includes its
                        // resends.
                        rtts.put(sn, now - times[0]);
                        payloads.remove(sn);
                    }
                }
                in.clear();
            }
            for (Iterator<Map.Entry<Integer, long[]>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer, long[]> e = it.next();
                long[] times = e.getValue();
                if (now >= times[1]) {
                    byte[] payload = payloads.get(e.getKey());
                    // Datagram layout: a 4-byte big-endian sn, then the payload. For example, a
                    // 10-byte payload gives 14 bytes.
                    channel.write(ByteBuffer.allocate(4 + payload.length).putInt(e.getKey()).put(payload).flip());
                    // Only the first send sets the start time; resends keep it.
                    if (times[0] == 0) {
                        times[0] = now;
                    }
                    // Sent again one RTO later until echoed, e.g. at 1000, then 1100, then 1200.
                    times[1] = now + RTO_MS;
                }
            }
        } catch (IOException e) {
            // an unreachable peer answers nothing; the segments stay pending
        }
    }

    public synchronized void Close() {
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }
}
