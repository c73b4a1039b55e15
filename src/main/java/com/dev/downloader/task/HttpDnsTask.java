package com.dev.downloader.task;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DnsRecords;
import com.dev.downloader.model.HttpDnsModel;
import com.dev.downloader.model.HttpDnsServiceModel;
import com.dev.downloader.utils.LogUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Resolves a file's host through the HTTP-DNS servers of the job's region (the config's
 * Resolve.httpdns, each "address[:port]"): GET http://server/resolve?host=name, answered with the
 * host's addresses, one a line. The addresses go to HttpDnsModel and DnsRecords.
 */
public class HttpDnsTask {
    private final BaseModel base;
    private final String url;

    public HttpDnsTask(BaseModel base, String url) {
        this.base = base;
        this.url = url;
    }

    /** True when the host has HTTP-DNS addresses (asked now, or already this job). */
    public boolean syncReqIfNecessary() {
        String host = HttpUrl.get(url).host();
        List<InetAddress> known = HttpDnsModel.get(host);
        // Reuses the cache only when this host was already requested and yielded at least one
        // address.
        if (HttpDnsModel.requested(host) && known != null && !known.isEmpty()) {
            return true;
        }
        // Servers are tried in order. The first one that answers with at least one address wins.
        for (String server : HttpDnsServiceModel.get(base.oversea)) {
            long start = System.currentTimeMillis();
            // The host is put into the query as it is, without encoding.
            Request request = new Request.Builder().url("http://" + server + "/resolve?host=" + host).build();
            try (Response response = DownloadClient.getClient(base).newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    continue;
                }
                List<InetAddress> addresses = new ArrayList<>();
                // Splitting on whitespace can yield an empty leading token, which is skipped. An
                // entry that does not parse throws, and the next server is tried.
                for (String line : response.body().string().split("\\s+")) {
                    if (!line.isEmpty()) {
                        addresses.add(InetAddress.getByName(line));
                    }
                }
                if (!addresses.isEmpty()) {
                    HttpDnsModel.put(host, addresses);
                    // The recorded time covers the request and the parsing.
                    DnsRecords.appendHttpDns(host, addresses, System.currentTimeMillis() - start);
                    return true;
                }
            } catch (Exception e) {
                LogUtil.w("HttpDnsTask", "server " + server + ": " + e);
            }
        }
        // False when no server succeeded, including when the region has no servers.
        return false;
    }
}
