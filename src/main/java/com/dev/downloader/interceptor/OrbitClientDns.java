/*
 * OkHttp DNS resolver that tries HttpDnsModel first and falls back to the system resolver. It
 * bounds each lookup with a timeout by running it on a single background thread. Non-empty answers
 * are remembered per host name and served again when a later lookup throws. Failures reach the
 * caller as UnknownHostException or DnsTimeoutException.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.exception.DnsTimeoutException;
import com.dev.downloader.model.DnsRecords;
import com.dev.downloader.model.HttpDnsModel;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OrbitClientDns implements Dns {

    /**
     * Shared resolver; with the constructor protected, other instances can only come from this
     * class, its package or its subclasses.
     */
    public static final OrbitClientDns instance = new OrbitClientDns();

    /**
     * Milliseconds to wait for one lookup; setTimeout affects lookups started after the change.
     */
    protected int timeout = 10 * 1000;
    protected boolean useHistory = true;
    /**
     * One thread runs lookups one at a time, so a slow host delays the next lookup; the history
     * map is only touched from this thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final HashMap<String, List<InetAddress>> history = new HashMap<>();

    protected OrbitClientDns() {
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    protected List<InetAddress> innerLookup(final String hostname) throws Exception {
        List<InetAddress> list = HttpDnsModel.get(hostname);
        // A null or empty HTTP DNS answer falls through to the system resolver, and the system
        // lookup's elapsed time in milliseconds is recorded with its result.
        if (list != null && !list.isEmpty()) {
            return list;
        }
        long start = System.currentTimeMillis();
        list = Dns.SYSTEM.lookup(hostname);
        DnsRecords.appendLocal(hostname, list, System.currentTimeMillis() - start);
        return list;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        Future<List<InetAddress>> task = executor.submit(new Callable<List<InetAddress>>() {
            @Override
            public List<InetAddress> call() throws Exception {
                List<InetAddress> result = null;
                Exception exception = null;
                try {
                    result = innerLookup(hostname);
                    if (!result.isEmpty() && useHistory) {
                        history.put(hostname, result);
                    }
                } catch (Exception e) {
                    exception = e;
                }
                // History is consulted only when the lookup threw; an empty list returned without
                // error is passed on as is.
                if (result == null) {
                    result = history.get(hostname);
                }
                if ((result == null || result.isEmpty()) && exception != null) {
                    throw exception;
                }
                return result;
            }
        });
        List<InetAddress> result = null;
        try {
            // On timeout the background task is not cancelled, so it keeps the thread busy and may
            // still update the history.
            result = task.get(timeout, TimeUnit.MILLISECONDS);
            StringBuilder addresses = new StringBuilder();
            for (InetAddress address : result) {
                if (addresses.length() > 0) {
                    addresses.append(",");
                }
                addresses.append(address.getHostAddress());
            }
            LogUtil.i("OrbitClientDns", "DNS result " + hostname + " : " + addresses);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof UnknownHostException) {
                throw (UnknownHostException) cause;
            } else {
                e.printStackTrace();
                // Other causes are wrapped, so callers only need to handle UnknownHostException,
                // and the original stays attached as the cause.
                throw (UnknownHostException) new UnknownHostException(String.valueOf(cause)).initCause(cause);
            }
        } catch (TimeoutException e) {
            e.printStackTrace();
            throw new DnsTimeoutException(e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new UnknownHostException(e.getMessage());
        }
        if (result == null) {
            result = new ArrayList<>(0);
        }
        return result;
    }
}
