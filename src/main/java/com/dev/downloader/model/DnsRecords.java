/*
 * Keeps the latest resolution of each host, one map for the system resolver and one for HTTP DNS,
 * stored as address strings with the time given by the caller. Hosts can be listed as the union of
 * both maps and looked up in each separately.
 */
package com.dev.downloader.model;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The resolutions of each host, by the system resolver and by HTTP DNS, for the reports. */
public class DnsRecords {
    public static class DnsRecordInfo {
        public final List<String> ips = new ArrayList<>();
        /**
         * The ms value passed to appendLocal or appendHttpDns.
         */
        public final long time;

        DnsRecordInfo(List<InetAddress> addresses, long time) {
            for (InetAddress address : addresses) {
                ips.add(address.getHostAddress());
            }
            this.time = time;
        }
    }

    private static final Map<String, DnsRecordInfo> LOCAL = new ConcurrentHashMap<>();
    private static final Map<String, DnsRecordInfo> HTTP_DNS = new ConcurrentHashMap<>();

    public static void appendLocal(String host, List<InetAddress> addresses, long ms) {
        // A new record for the same host replaces the old one.
        LOCAL.put(host, new DnsRecordInfo(addresses, ms));
    }

    public static void appendHttpDns(String host, List<InetAddress> addresses, long ms) {
        HTTP_DNS.put(host, new DnsRecordInfo(addresses, ms));
    }

    /** Every host with a record, as a new set the caller may change. */
    public static Set<String> getAllHosts() {
        // Hosts present in either map, each counted once.
        Set<String> hosts = new HashSet<>(LOCAL.keySet());
        hosts.addAll(HTTP_DNS.keySet());
        return hosts;
    }

    public static DnsRecordInfo getLocal(String host) {
        return LOCAL.get(host);
    }

    public static DnsRecordInfo getHttpDns(String host) {
        return HTTP_DNS.get(host);
    }
}
