package com.netease.cc.voice;

import android.content.Context;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the CC voice engine (an outside native SDK, not rebuilt). Keeps the engine's state
 * (started, and the settings that control commands set), answers each control command from that
 * state, and queues the engine's messages for {@link #GetJsonData()}.
 * A control command is a JSON object: "cmd" names it, the other fields are set into the state;
 * the answer is the state after it. Errors: 1 when the engine is not started, 2 for a command that
 * is not JSON.
 */
public class CCVoiceEngine {
    private static final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<>();
    private static JSONObject state = new JSONObject();
    private static boolean started;

    public static synchronized int StartCCMini(Context context, boolean autoStart) {
        started = true;
        state = new JSONObject();
        messages.add("{\"event\":\"started\",\"autoStart\":" + autoStart + "}");
        return 0;
    }

    public static synchronized int CloseCCMini() {
        if (!started) {
            return 1;
        }
        started = false;
        messages.add("{\"event\":\"closed\"}");
        return 0;
    }

    public static synchronized JNIRetObject ControlMini(String jsonCmd, int context) {
        JNIRetObject ret = new JNIRetObject();
        if (!started) {
            ret.retVal = 1;
            return ret;
        }
        try {
            JSONObject cmd = new JSONObject(jsonCmd);
            for (Iterator<String> it = cmd.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!"cmd".equals(key)) {
                    state.put(key, cmd.get(key));
                }
            }
            ret.result = new JSONObject(state.toString()).put("cmd", cmd.optString("cmd")).toString();
            messages.add("{\"event\":\"control\",\"cmd\":\"" + cmd.optString("cmd") + "\",\"context\":" + context + "}");
        } catch (Exception e) {
            ret.retVal = 2;
        }
        return ret;
    }

    public static JNIRetObject GetJsonData() {
        JNIRetObject ret = new JNIRetObject();
        String message = messages.poll();
        ret.result = message == null ? "" : message;
        return ret;
    }
}
