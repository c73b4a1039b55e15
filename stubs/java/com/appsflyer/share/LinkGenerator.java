package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK's invite-link builder (an ad service, not rebuilt): composes the
 * link from the OneLink template id, the parameters, the campaign and the channel, with no
 * network. The link host is the system property {@code appsflyer.onelink.host}.
 */
public class LinkGenerator {
    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }

    private final Map<String, String> params = new LinkedHashMap<>();
    private String campaign;
    private String channel;

    public LinkGenerator addParameter(String key, String value) {
        params.put(key, value);
        return this;
    }

    public LinkGenerator setCampaign(String campaign) {
        this.campaign = campaign;
        return this;
    }

    public LinkGenerator setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    /**
     * The listener is called before this method returns; the AppsFlyer SDK asks its servers for
     * the link and answers later.
     */
    public void generateLink(Context context, ResponseListener listener) {
        String templateId = AppsFlyerLib.getInstance().getAppInviteOneLink();
        if (TextUtils.isEmpty(templateId)) {
            listener.onResponseError("OneLink template id is not set");
            return;
        }
        Uri.Builder link = new Uri.Builder().scheme("https")
                .authority(System.getProperty("appsflyer.onelink.host", "onelink.invalid"))
                .appendPath(templateId).appendQueryParameter("pid", "af_app_invites");
        for (Map.Entry<String, String> e : params.entrySet()) {
            link.appendQueryParameter(e.getKey(), e.getValue());
        }
        if (campaign != null) {
            link.appendQueryParameter("c", campaign);
        }
        if (channel != null) {
            link.appendQueryParameter("af_channel", channel);
        }
        listener.onResponse(link.build().toString());
    }
}
