package com.dev.downloader.model;

import com.dev.downloader.utils.LogUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Addresses of hosts learned from HTTP DNS (patch jobs) or from the config's Resolve.update (list
 * jobs). While a host has addresses here, OrbitClientDns answers with them first; rotate puts the
 * next address first for each further try. resetFlag forgets which hosts were asked this job.
 */
public class HttpDnsModel {
    private static final Map<String, List<InetAddress>> ADDRESSES = new ConcurrentHashMap<>();
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();
    private static volatile int offset;

    public static List<InetAddress> get(String host) {
        List<InetAddress> list = ADDRESSES.get(host);
        if (list == null) {
            return null;
        }
        // The result is a copy, so rotating it or changing it never reorders the stored list.
        List<InetAddress> rotated = new ArrayList<>(list);
        // A negative distance brings the element at offset to the front. For example, [a, b, c]
        // with offset 1 gives [b, c, a]. rotate takes the distance modulo the size, so offset 4
        // gives the same result.
        Collections.rotate(rotated, -offset);
        return rotated;
    }

    public static void put(String host, List<InetAddress> addresses) {
        // The addresses are copied, so later changes to the caller's list do not show here.
        // Storing them also marks the host as requested.
        ADDRESSES.put(host, new ArrayList<>(addresses));
        REQUESTED.add(host);
    }

    /** Whether this job already asked HTTP DNS for the host. */
    public static boolean requested(String host) {
        return REQUESTED.contains(host);
    }

    /** Takes the given addresses for the host unless it has some. */
    public static void updateWhenNone(String host, String[] addresses) {
        // Addresses already stored, from HTTP DNS or an earlier update, win. Only the first set is
        // kept.
        if (ADDRESSES.containsKey(host) || addresses == null) {
            return;
        }
        List<InetAddress> list = new ArrayList<>();
        for (String address : addresses) {
            try {
                list.add(InetAddress.getByName(address));
            } catch (Exception e) {
                LogUtil.w("HttpDnsModel", "bad address " + address);
            }
        }
        // When no address parses, the host stays unset, so a later call can still set it.
        if (!list.isEmpty()) {
            put(host, list);
        }
    }

    /** Puts the address of the given try first: try n starts with the n-th address of each host. */
    public static void rotate(int times) {
        offset = times;
    }

    public static void resetFlag() {
        // Addresses survive across jobs; only the requested flags and the rotation are reset.
        REQUESTED.clear();
        offset = 0;
    }
}
