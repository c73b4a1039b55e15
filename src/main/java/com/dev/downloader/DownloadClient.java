/*
 * Builds and caches OkHttp clients, one for each pair of connect and read timeouts and one more
 * set for backup, all sharing a single dispatcher and connection pool that are created on first
 * use. Every client runs the network-check, host and header interceptors. It also records, for
 * each call, the IP of the connection it got. Backup clients resolve names only through
 * HttpDnsModel and fail with UnknownHostException when it has nothing; the others use
 * OrbitClientDns.instance. The cache and shared state are touched only inside methods synchronized
 * on the class, and after destroy the next request rebuilds everything.
 */
package com.dev.downloader;

import com.dev.downloader.interceptor.HeaderInterceptor;
import com.dev.downloader.interceptor.HostTakePlaceInterceptor;
import com.dev.downloader.interceptor.NetworkCheckInterceptor;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.HttpDnsModel;
import com.dev.downloader.thread.DlThread;
import com.dev.downloader.utils.RealConIpUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;

/**
 * The HTTP clients of the downloader, one a job's timeouts, all on one dispatcher whose calls run
 * on DlThreads. The backup client of resolve mode reaches hosts only at their HTTP-DNS addresses.
 */
public class DownloadClient {
    /**
     * Keyed by timeouts and mode, e.g. "30000/30000" or "backup/15000/60000"; a client is built
     * once per distinct key and then reused.
     */
    private static final Map<String, OkHttpClient> CLIENTS = new HashMap<>();
    private static Dispatcher dispatcher;
    private static ConnectionPool pool;

    /**
     * Not synchronized itself; it is reached only through client(), whose callers hold the class
     * lock.
     */
    private static Dispatcher dispatcher() {
        if (dispatcher == null) {
            AtomicInteger n = new AtomicInteger();
            // With zero core threads and a SynchronousQueue, each call goes to an idle thread or
            // gets a new one, with no upper bound. Idle threads end after 60 seconds. Threads are
            // named orbit-dl-1, orbit-dl-2, and so on, and the counter restarts with each new
            // dispatcher.
            dispatcher = new Dispatcher(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new SynchronousQueue<>(), r -> new DlThread(r, "orbit-dl-" + n.incrementAndGet())));
            // Raises OkHttp's per-host limit of concurrent calls from its default of 5.
            dispatcher.setMaxRequestsPerHost(16);
            // The pool is created together with the dispatcher, so the two are always null or
            // non-null together.
            pool = new ConnectionPool();
        }
        return dispatcher;
    }

    public static synchronized OkHttpClient getClient(BaseModel base) {
        return client(base, false);
    }

    public static synchronized OkHttpClient getBackupClient(BaseModel base, int resolveModeRetry) {
        return client(base, true);
    }

    private static OkHttpClient client(BaseModel base, boolean backup) {
        // A null base falls back to 30000 ms for both timeouts.
        int connect = base == null ? 30000 : base.connectTimeout;
        int read = base == null ? 30000 : base.readTimeout;
        String key = (backup ? "backup/" : "") + connect + "/" + read;
        OkHttpClient client = CLIENTS.get(key);
        if (client == null) {
            // The chained calls run left to right, so dispatcher() has already created the pool
            // before connectionPool(pool) reads it.
            OkHttpClient.Builder builder = new OkHttpClient.Builder().dispatcher(dispatcher()).connectionPool(pool)
                    .connectTimeout(connect, TimeUnit.MILLISECONDS).readTimeout(read, TimeUnit.MILLISECONDS)
                    .addInterceptor(new NetworkCheckInterceptor()).addInterceptor(new HostTakePlaceInterceptor())
                    .addInterceptor(new HeaderInterceptor())
                    .eventListener(new EventListener() {
                        @Override
                        public void connectionAcquired(Call call, Connection connection) {
                            // connectionAcquired fires for new and pooled connections alike, so
                            // each call records the address it actually used.
                            RealConIpUtil.put(call, connection.route().socketAddress().getAddress().getHostAddress());
                        }
                    });
            // The backup resolver never falls back to the system resolver: an empty or missing
            // HTTP-DNS result fails the call.
            builder.dns(backup ? hostname -> {
                List<InetAddress> addresses = HttpDnsModel.get(hostname);
                if (addresses == null || addresses.isEmpty()) {
                    throw new UnknownHostException("no HTTP-DNS address for " + hostname);
                }
                return addresses;
            } : OrbitClientDns.instance);
            client = builder.build();
            CLIENTS.put(key, client);
        }
        return client;
    }

    /** Drops the clients and their threads; the next request builds them again. */
    public static synchronized void destroy() {
        if (dispatcher != null) {
            // shutdown lets calls already handed to the executor finish but takes no new ones;
            // evictAll closes the idle pooled connections.
            dispatcher.executorService().shutdown();
            pool.evictAll();
        }
        CLIENTS.clear();
        dispatcher = null;
        pool = null;
    }
}
