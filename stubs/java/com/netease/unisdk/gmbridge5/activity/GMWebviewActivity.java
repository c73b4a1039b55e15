package com.netease.unisdk.gmbridge5.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.data.I18nManager;

/**
 * Stand-in for the GM web SDK's activity (outside code): shows a WebView of the page that its
 * Intent names (extra {@code URL}), with the user agent and background from {@link GmSettings}.
 */
public class GMWebviewActivity extends Activity {
    private static final String TAG = "GMWebview";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        if (!TextUtils.isEmpty(GmSettings.WEBVIEW_BACKGROUND_COLOR)) {
            webView.setBackgroundColor(Color.parseColor(GmSettings.WEBVIEW_BACKGROUND_COLOR));
        }
        String ua = webView.getSettings().getUserAgentString() + " " + GmSettings.USERAGENT_CHANNEL
                + " " + GmSettings.USERAGENT_UDID + " " + GmSettings.USERAGENT_EXTEND;
        webView.getSettings().setUserAgentString(ua);
        setContentView(webView);
        String url = getIntent().getStringExtra("URL");
        Log.i(TAG, "open " + url + " orientation=" + GmSettings.ORIENTATION + " ua=" + ua
                + " i18n=" + (I18nManager.getI18nInfo() == null ? null : I18nManager.getI18nInfo().language));
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
