/*
 * Fails a request with NoNetworkException before it is sent when no network is up, or when its
 * ItemTask's file is marked wifionly and Wi-Fi is not available.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.ConnectivityUtil;
import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public class NetworkCheckInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!ConnectivityUtil.isNetworkAvailableFrequently()) {
            throw new NoNetworkException("network unavailable");
        }
        ItemTask task = chain.request().tag(ItemTask.class);
        // Requests without an ItemTask tag skip the Wi-Fi rule.
        if (task != null && task.downFile.base.wifionly && !ConnectivityUtil.isWifiAvailableFrequently()) {
            throw new NoNetworkException("network unavailable");
        }
        return chain.proceed(chain.request());
    }
}
