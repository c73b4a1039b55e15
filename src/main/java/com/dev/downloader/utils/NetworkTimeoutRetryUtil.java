/*
 * Makes download threads wait while the network, or Wi-Fi for wifi-only models, is unavailable,
 * until a wake token arrives or networkTimeout elapses. poll counts the waiting thread in
 * normalCnt or wifiOnlyCnt and blocks on the matching queue. recover posts a delayed message to
 * the Worker handler, where NtCallback turns each counted waiter into one queued token. The
 * constructor registers that callback, so getInstance must have run before recover is useful. The
 * counters are static and the queues belong to the single instance.
 */
package com.dev.downloader.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 断网时让下载线程等待网络恢复(或超时)，
 * 网络恢复后通过recover唤醒等待中的线程。
 */
public class NetworkTimeoutRetryUtil {

    /**
     * volatile so that double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile NetworkTimeoutRetryUtil instance = null;
    /**
     * Number of threads currently waiting on each queue. The handler drains these counts into
     * tokens.
     */
    private static AtomicInteger normalCnt, wifiOnlyCnt;
    private final LinkedBlockingQueue<Byte> normalQueue, wifiOnlyQueue;

    private NetworkTimeoutRetryUtil() {
        normalQueue = new LinkedBlockingQueue<>();
        wifiOnlyQueue = new LinkedBlockingQueue<>();
        Worker worker = Worker.getWorkerInstance();
        worker.registerCallback(worker, new NtCallback());
        normalCnt = new AtomicInteger(0);
        wifiOnlyCnt = new AtomicInteger(0);
    }

    public static NetworkTimeoutRetryUtil getInstance () {
        if (instance == null) {
            synchronized (NetworkTimeoutRetryUtil.class) {
                if (instance == null) {
                    instance = new NetworkTimeoutRetryUtil();
                }
            }
        }

        return instance;
    }

    private boolean offer(boolean isWifi) {
        // The byte is only a wake token; its value is never read.
        return (isWifi ? wifiOnlyQueue : normalQueue).offer((byte)0);
    }

    public void recover(boolean isWifi) {
        // -350: 唤醒wifi-only及普通队列, -351: 只唤醒普通队列
        final int type = isWifi ? -350 : -351;
        // The wake happens 1500 ms later, when NtCallback handles the message on the Worker
        // handler.
        Worker.getWorkerInstance().sendEmptyMessageDelayed(type, 1500L);
    }

    public boolean poll(final BaseModel model) {
        boolean ok = ConnectivityUtil.isNetworkAvailableFrequently();
        ok &= !(model.wifionly && !ConnectivityUtil.isWifiAvailableFrequently());
        // Waits only when the check failed and the API level is Lollipop or higher. Below that,
        // the failed result is returned at once.
        if (!(ok || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            final boolean isWifi = model.wifionly;
            final LinkedBlockingQueue<Byte> queue = isWifi ? wifiOnlyQueue : normalQueue;
            final AtomicInteger cnt = isWifi ? wifiOnlyCnt : normalCnt;
            Byte b = null;
            try {
                // The count goes up before waiting, so a recover during the wait produces a token
                // for this thread.
                cnt.incrementAndGet();
                b = queue.poll(model.networkTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // On timeout or interrupt no token was taken, so the thread removes its own count.
            if (null == b) {
                cnt.decrementAndGet();  // take back the cnt of current thread
            }

            // The result is true only when a token arrived; the network is not checked again.
            ok = (null != b);
        }

        return ok;
    }

    /**
     * Sleeps 100 ms, then checks connectivity again. Worker.onNetworkLost is called unless the
     * network (and Wi-Fi when required) is up or task.state is 12.
     */
    public static void onDelayNetworkCheckAndCallback(final ItemTask task) {
        // 稍等片刻后再检查网络
        try {
            Thread.sleep(100);  // 百毫秒
        } catch (InterruptedException e) {
            LogUtil.e("NetworkTimeoutRetryUtil", "exp delay err: " + e);
        }

        boolean ok = ConnectivityUtil.isNetworkAvailableFrequently();
        ok &= !(task.downFile.base.wifionly && !ConnectivityUtil.isWifiAvailableFrequently());
        if (!(ok || 12 == task.state)) {  // 无网络时通知断网
            Worker.getWorkerInstance().onNetworkLost(task);
        }
    }

    private static class NtCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // -350 has no break and falls into -351, so a Wi-Fi recovery wakes both wifi-only
                // and normal waiters, while -351 wakes only normal waiters. Each loop turn removes
                // one count and offers one token. false is returned in every case, leaving the
                // message unconsumed by this callback.
                case -350: {
                    while (0 < wifiOnlyCnt.get()) {
                        wifiOnlyCnt.decrementAndGet();
                        getInstance().offer(true);
                    }
                }
                case -351: {
                    while (0 < normalCnt.get()) {
                        normalCnt.decrementAndGet();
                        getInstance().offer(false);
                    }
                }
                break;
                default:
                    return false;
            }
            return false;
        }

    }

}
