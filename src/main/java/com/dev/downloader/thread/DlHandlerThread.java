/*
 * A HandlerThread that, once its looper is ready, tries to bind itself to lower or higher CPU
 * cores through CpuBound, based on the static boundToLowerCpu flag.
 */
package com.dev.downloader.thread;

import android.os.HandlerThread;

import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.cpubound.CpuBound;

public class DlHandlerThread extends HandlerThread {
    private boolean bound = false;
    /**
     * Read only in onLooperPrepared, so a change affects only threads whose looper becomes ready
     * afterwards.
     */
    public static boolean boundToLowerCpu = false;

    public DlHandlerThread(String name) {
        super(name);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        if (!bound && boundToLowerCpu) {
            try {
                bound = CpuBound.bindToLowerCpu();
                LogUtil.i("DlHandlerThread", "bindToLowerCpu=" + bound);
            } catch (Throwable e) {
                LogUtil.w("DlHandlerThread", "" + e);
            }
        }
        if (bound && !boundToLowerCpu) {
            try {
                bound = CpuBound.bindToHigherCpu();
                LogUtil.i("DlHandlerThread", "bindToHigherCpu=" + bound);
            } catch (Throwable e) {
                LogUtil.w("DlHandlerThread", "" + e);
            }
        }
    }
}
