/*
 * Holds the account SDK's process-wide state as two static singletons: a Config of product code
 * and server addresses, and a Session of per-uid account details, platform switches, bind tips,
 * item style, language, and the account-changed and finish-reason values. init reads the app asset
 * mpay_oversea_config as JSON and fills both. The requests and the passport address read config()
 * afterwards, so init has to run before them. Account details and the two flags are set as the
 * flow goes on.
 */
package com.netease.mpay.oversea.core;

import android.content.Context;

import com.netease.mpay.oversea.common.api.model.AccountDetail;
import com.netease.mpay.oversea.net.config.model.BindGuide;
import com.netease.mpay.oversea.net.config.model.LoginSwitch;
import com.netease.mpay.oversea.storage.entity.LoginType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account SDK's state: its config (product code, account server and passport page, from the
 * app's asset mpay_oversea_config) and the session (account details per uid, the platforms offered,
 * the bind tips, item style, language, whether the account changed, why the flow ended).
 */
public class Core {
    public static class Config {
        private String productCode = "";
        /** The account server's base URL (a setting). */
        public String serverUrl = "";
        /** The passport page's URL (a setting). */
        public String passportUrl = "";

        public String getProductCode() {
            return productCode;
        }
    }

    public static class Session {
        /**
         * ConcurrentHashMap, so details can be put and read from request and UI threads; it
         * rejects a null uid or detail.
         */
        private final Map<String, AccountDetail> details = new ConcurrentHashMap<>();
        /**
         * Refilled by each init; getLoginSwitches returns this list itself, not a copy.
         */
        private final List<LoginSwitch> switches = new ArrayList<>();
        private BindGuide bindGuide;
        private int itemStyle;
        private String language = "en";
        private boolean accountChanged;
        private String finishReason = "";

        public AccountDetail getAccountDetail(String uid) {
            return details.get(uid);
        }

        public void putAccountDetail(String uid, AccountDetail detail) {
            details.put(uid, detail);
        }

        public List<LoginSwitch> getLoginSwitches() {
            return switches;
        }

        public BindGuide getBindGuide() {
            return bindGuide;
        }

        public int getItemStyle() {
            return itemStyle;
        }

        public String getLanguage() {
            return language;
        }

        public void setAccountChanged(boolean changed) {
            accountChanged = changed;
        }

        public boolean isAccountChanged() {
            return accountChanged;
        }

        public String getFinishReason() {
            return finishReason;
        }

        public void setFinishReason(String reason) {
            finishReason = reason;
        }
    }

    private static final Config CONFIG = new Config();
    private static final Session SESSION = new Session();

    public static Config config() {
        return CONFIG;
    }

    public static Session session() {
        return SESSION;
    }

    /** Reads the app's settings (asset mpay_oversea_config). */
    public static void init(Context context) throws Exception {
        JSONObject json;
        try (InputStream in = context.getAssets().open("mpay_oversea_config")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            json = new JSONObject(out.toString("UTF-8"));
        }
        // optString gives an empty string for a missing key, so without serverUrl ApiRequest's URL
        // is just the path, which fails and reaches callbacks as code -1.
        CONFIG.productCode = json.optString("productCode");
        CONFIG.serverUrl = json.optString("serverUrl");
        CONFIG.passportUrl = json.optString("passportUrl");
        // Cleared first, so a second init replaces the switches instead of adding duplicates.
        SESSION.switches.clear();
        JSONArray switches = json.optJSONArray("loginSwitches");
        for (int i = 0; switches != null && i < switches.length(); i++) {
            JSONObject s = switches.getJSONObject(i);
            // A switch without enabled counts as offered; an unrecognised type becomes UNKNOWN.
            SESSION.switches.add(new LoginSwitch(LoginType.of(s.optString("type")), s.optBoolean("enabled", true)));
        }
        // With bindTips absent there is no guide (null), while a present but empty value gives a
        // guide with empty tips.
        SESSION.bindGuide = json.has("bindTips") ? new BindGuide(json.optString("bindTips")) : null;
        SESSION.itemStyle = json.optInt("itemStyle");
        // A missing language falls back to en, the field's start value.
        SESSION.language = json.optString("language", "en");
    }
}
