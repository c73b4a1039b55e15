/*
 * Deletes files away from the caller on the main thread: callers take the one shared PicHandler,
 * made lazily on the main looper, and send it message 1 whose obj is a list of paths.
 */
package com.netease.ntunisdk.piclib.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.List;

/** The picker's handler: message 1 deletes the listed files (compressed copies no longer wanted). */
public class HandlerUtils {
    public static class PicHandler extends Handler {
        private static PicHandler instance;

        private PicHandler() {
            super(Looper.getMainLooper());
        }

        public static synchronized PicHandler getInstance() {
            if (instance == null) {
                instance = new PicHandler();
            }
            return instance;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any other what, or an obj that is not a List, is ignored; each element becomes a
            // path through String.valueOf.
            if (msg.what == 1 && msg.obj instanceof List) {
                for (Object path : (List<?>) msg.obj) {
                    new File(String.valueOf(path)).delete();
                }
            }
        }
    }
}
