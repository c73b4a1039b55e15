/*
 * Checks whether reports can be sent and posts them through MessengerKit; action builds one JSON
 * request with the report, its upload URL and the encoded plug-in key, and logs failures instead
 * of throwing them.
 */
package com.dev.downloader.plugin;

import android.util.Base64;

import com.dev.downloader.utils.LogUtil;
import com.netease.ntmessengerkit.MessengerKit;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * Hands reports to the in-tree MessengerKit (source "Orbit"), which stores them and uploads them in
 * the background. Ready once MessengerKit is initialised and the messengerKit plug-in has its key.
 */
public class Messenger {
    private static final Messenger INSTANCE = new Messenger();

    public static Messenger getInstance() {
        return INSTANCE;
    }

    /**
     * Reads MessengerKit's non-public isInit flag by reflection; if that field can't be found or
     * read, the result is not ready.
     */
    public boolean ready() {
        try {
            Field init = MessengerKit.class.getDeclaredField("isInit");
            init.setAccessible(true);
            return init.getBoolean(MessengerKit.getInstance()) && key() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null when the plug-in manager, the plug-in or its property is missing; otherwise the key's
     * bytes in Base64 on one line, which action sends as heheky.
     */
    private static String key() {
        SdkMgr mgr = SdkMgr.getInst();
        SdkBase plugin = mgr == null ? null : mgr.getSdkInstMap().get("messengerKit");
        String key = plugin == null ? null : plugin.getPropStr("MESSENGERKIT_KEY");
        return key == null ? null : Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
    }

    public void action(String url, String json) {
        try {
            JSONObject post = new JSONObject().put("source", "Orbit").put("logurl", url).put("log", json)
                    .put("cached", 1).put("realtime", 1).put("httpdns", 1).put("heheky", key());
            // The stored result's code is only logged.
            MessengerKit.getInstance().startMessenger(post.toString(),
                    code -> LogUtil.i("Messenger", "report stored: " + code));
        } catch (Exception e) {
            LogUtil.e("Messenger", "action: " + e);
        }
    }
}
