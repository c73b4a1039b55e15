/*
 * Swaps the request host for a configured mirror host when the tagged DownFile allows it, and
 * records the host used in downFile.lastHost. The DownFile's mirror index is first refreshed
 * through ConfigModel.pickIndex and then used to pick the replacement host. Requests without a
 * swap go out unchanged.
 */
package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.DownloadTypeUtil;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class HostTakePlaceInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        DownFile downFile = request.tag(DownFile.class);
        if (downFile != null && DownloadTypeUtil.shouldUseHostConfig(downFile)) {
            String oldHost = request.url().host();
            if (!TextUtils.isEmpty(oldHost)) {
                ConfigModel configModel = downFile.base.config;
                if (configModel != null && downFile.getMirrorIndex() >= 0) {
                    // The refreshed index is stored before the next check, so a negative result
                    // disables substitution for this request.
                    downFile.setMirrorIndex(configModel.pickIndex(oldHost, downFile.getMirrorIndex(), downFile.mirrorBit));
                }

                if (configModel != null && downFile.getMirrorIndex() >= 0) {
                    String newHost = configModel.pickHost(oldHost, downFile.getMirrorIndex());
                    // An empty host leaves lastHost at its earlier value and sends the original
                    // URL.
                    if (!TextUtils.isEmpty(newHost)) {
                        downFile.lastHost = newHost;
                        response = hostTakePlace(chain, request, oldHost, newHost, configModel); // 使用新的host
                    }
                } else {
                    // Cleared when there is no config or no usable index, so an earlier mirror is
                    // not reported for this request.
                    downFile.lastHost = null;
                }
            }
        }
        if (response == null) {
            response = chain.proceed(request);
        }
        return response;
    }

    private Response hostTakePlace(Chain chain, Request request, String oldHost, String newHost, ConfigModel configModel) throws IOException {
        return chain.proceed(rebuild(request, newHost));
    }

    private Request rebuild(Request request, String newHost) {
        // Only the host changes; scheme, port, path, query, headers and request tags carry over.
        HttpUrl url = request.url().newBuilder().host(newHost).build();
        return request.newBuilder().url(url).build();
    }
}
