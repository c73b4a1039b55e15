/*
 * A Thread that tries to bind itself to lower or higher CPU cores through CpuBound before running
 * its target, based on the static boundToLowerCpu flag.
 */
package com.dev.downloader.thread;

import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.cpubound.CpuBound;

public class DlThread extends Thread {
    private boolean bound = false;
    public static boolean boundToLowerCpu = false;

    public DlThread(Runnable target, String name) {
        super(target, name);
    }

    @Override
    public void run() {
        // Logs the flag and the current binding before either attempt.
        LogUtil.i("DlThread", "" + boundToLowerCpu + '/' + bound);
        if (!bound && boundToLowerCpu) {
            try {
                bound = CpuBound.bindToLowerCpu();
                LogUtil.i("DlThread", "bindToLowerCpu=" + bound);
            } catch (Throwable e) {
                LogUtil.w("DlThread", "" + e);
            }
        }
        if (bound && !boundToLowerCpu) {
            try {
                bound = CpuBound.bindToHigherCpu();
                LogUtil.i("DlThread", "bindToHigherCpu=" + bound);
            } catch (Throwable e) {
                LogUtil.w("DlThread", "" + e);
            }
        }
        // The target runs only after the binding attempt, so its work runs under whatever binding
        // was set.
        super.run();
    }
}
