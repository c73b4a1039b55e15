/*
 * Copies display, cutout, permission-tip, user-agent and debug-logging options from the launching
 * Intent into the static GmSettings fields and NgLog before the parent activity's onCreate runs.
 * An I18nInfo parcel in the Intent, if present, is handed to I18nManager. On destroy, the shared
 * i18n info is cleared and the whole hosting process is ended.
 */
package com.netease.unisdk.gmbridge5.activity;

import android.content.Intent;
import android.os.Bundle;

import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.data.I18nInfo;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.log.NgLog;

public class GMWebviewActivityEx3 extends GMWebviewActivity {
    /**
     * Intent extra key under which a launcher passes an I18nInfo parcelable; it is public so
     * callers can build the Intent with the same key.
     */
    public static final String GM_I18N_INFO = "GM_I18N_INFO";

    @Override
    protected void onCreate(Bundle bundle) {
        Intent intent = getIntent();
        // With no Intent, every setting keeps whatever value it already held.
        if (intent != null) {
            // Absent int extras become 0 and absent string extras become null, so each launch
            // overwrites values left by an earlier one.
            GmSettings.ORIENTATION = intent.getIntExtra("ORIENTATION", 0);
            GmSettings.THEME_TRANSLUCENT = intent.getIntExtra("THEME_TRANSLUCENT", 0);
            GmSettings.CUTOUT_MODE_SHORT_EDGES = intent.getIntExtra("CUTOUT_MODE_SHORT_EDGES", 0);
            GmSettings.CUTOUT_MARGIN = intent.getIntExtra("CUTOUT_MARGIN", 0);
            GmSettings.CUTOUT_BLACK_BORDER = intent.getIntExtra("BLACK_BORDER", 0);
            GmSettings.CUTOUT_BLACK_BORDER_COLOR = intent.getStringExtra("BLACK_BORDER_COLOR");
            GmSettings.WEBVIEW_BACKGROUND_COLOR = intent.getStringExtra("WEBVIEW_BACKGROUND_COLOR");
            GmSettings.ENABLE_UNISDK_PERMISSION_TIPS = intent.getIntExtra("ENABLE_UNISDK_PERMISSION_TIPS", 0);
            GmSettings.UNISDK_PERMISSION_TIPS = intent.getStringExtra("UNISDK_PERMISSION_TIPS");
            GmSettings.UNISDK_GM_PERMISSION_RECORD_TIPS = intent.getStringExtra("UNISDK_GM_PERMISSION_RECORD_TIPS");
            GmSettings.USERAGENT_CHANNEL = intent.getStringExtra("USERAGENT_CHANNEL");
            GmSettings.USERAGENT_UDID = intent.getStringExtra("USERAGENT_UDID");
            GmSettings.USERAGENT_EXTEND = intent.getStringExtra("USERAGENT_EXTEND");
            GmSettings.UNISDK_PERMISSION_TIPS2 = intent.getStringExtra("UNISDK_PERMISSION_TIPS2");
            GmSettings.DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN = intent.getIntExtra("DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN", 0);
            GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO = intent.getIntExtra("DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO", 0);
            GmSettings.GM_WEBVIEW_SINGLE_PROCESS = intent.getIntExtra("GM_WEBVIEW_SINGLE_PROCESS", 0);
            NgLog.isDebug = intent.getBooleanExtra("NGLOG_ISDEBUG", false);

            I18nInfo i18nInfo = intent.getParcelableExtra(GM_I18N_INFO);
            // Only a present parcel replaces the shared i18n info; otherwise the earlier value
            // stays.
            if (i18nInfo != null) {
                I18nManager.setI18nInfo(i18nInfo);
            }
        }

        // Runs after the copying so the parent's setup reads the values just written.
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        I18nManager.setI18nInfo(null);
        // Ends the process after cleanup, so the static settings written in onCreate go with it,
        // along with anything else in that process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
