package com.dev.downloader.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The HTTP-DNS servers of each region (oversea > 0, or domestic), from the config's Resolve.httpdns. */
public class HttpDnsServiceModel {
    /**
     * The key is true for oversea > 0. Zero and negative values both mean domestic.
     */
    private static final Map<Boolean, String[]> SERVERS = new ConcurrentHashMap<>();

    public static void update(short oversea, String[] servers) {
        if (servers != null) {
            // The array is cloned so later changes to the caller's array do not show here. A null
            // leaves the previous servers in place.
            SERVERS.put(oversea > 0, servers.clone());
        }
    }

    public static String[] get(short oversea) {
        String[] servers = SERVERS.get(oversea > 0);
        // The result is never null: an empty array when the region has no servers.
        return servers == null ? new String[0] : servers;
    }
}
