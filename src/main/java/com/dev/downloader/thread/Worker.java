/*
 * Serializes download and report events through Android Handlers: callers on any thread post
 * Messages with fixed what codes, and handleMessage turns each one into a call on the ItemTask or
 * a new ReportTask on the handler's looper thread. Three lazily created singletons exist: worker
 * and logger each own a DlHandlerThread, while main runs on the main looper and owns no thread.
 * After the built-in handling, every registered extra Handler.Callback also sees each message.
 * changeMode switches the CPU-binding flags and destroys the client when the mode actually
 * changes.
 */
package com.dev.downloader.thread;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.ReportTask;

import java.util.HashSet;
import java.util.Set;

public class Worker extends Handler {
    /**
     * volatile makes the double-checked locking below publish fully built instances.
     */
    private static volatile Worker worker, logger, main;
    private static final String TAG = Worker.class.getSimpleName();
    private final HandlerThread handlerThread;
    public static boolean lowMode = false;

    public static Worker getWorkerInstance() {
        if (null == worker) {
            synchronized (Worker.class) {
                if (null == worker) {
                    HandlerThread ht = new DlHandlerThread(TAG);
                    ht.start();
                    worker = new Worker(ht, ht.getLooper());
                }
            }
        }
        return worker;
    }

    /**
     * Returns the same instance as getWorkerInstance.
     */
    public static Worker getClientInstance() {
        return getWorkerInstance();
    }

    public static Worker getLoggerInstance() {
        if (null == logger) {
            synchronized (Worker.class) {
                if (null == logger) {
                    HandlerThread ht = new DlHandlerThread(TAG + "_logger");
                    ht.start();
                    logger = new Worker(ht, ht.getLooper());
                }
            }
        }
        return logger;
    }

    public static Worker getMainInstance() {
        if (null == main) {
            synchronized (Worker.class) {
                if (null == main) {
                    // No HandlerThread is passed, so destroy has nothing to quit for this
                    // instance.
                    main = new Worker(null, Looper.getMainLooper());
                }
            }
        }
        return main;
    }

    /**
     * Created lazily on the first registration; as a HashSet, it ignores a callback added twice.
     */
    private Set<Callback> callbackSet;

    /**
     * Registering null still creates the empty set but adds nothing.
     */
    public static void registerCallback(Worker worker, Handler.Callback callback) {
        if (null == worker.callbackSet) {
            worker.callbackSet = new HashSet<>();
        }
        if (null != callback) {
            worker.callbackSet.add(callback);
        }
    }

    private Worker(HandlerThread handlerThread, Looper looper) {
        super(looper);
        this.handlerThread = handlerThread;
    }

    /**
     * DownloadClient.destroy runs only on a real mode change and before the flags flip, so threads
     * created afterwards bind to the new core choice.
     */
    public static void changeMode(boolean lowThreadCnt) {
        if (lowMode != lowThreadCnt) {
            DownloadClient.destroy();
        }
        lowMode = lowThreadCnt;
        DlHandlerThread.boundToLowerCpu = lowThreadCnt;
        DlThread.boundToLowerCpu = lowThreadCnt;
    }

    /**
     * Quits the current worker thread, builds a fresh worker and moves the old callback set onto
     * it. This requires an existing worker, or the first line throws.
     */
    private static void destroyAll() {
        Set<Callback> tmpCallbackSet = worker.callbackSet;
        worker.destroy();
        worker = null;
        getWorkerInstance();
        worker.callbackSet = tmpCallbackSet;
    }

    private void destroy() {
        if (null != handlerThread) {
            // quitSafely, on API 18 and up, still delivers messages already due; older devices
            // fall back to quit, which drops pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
    }

    public void onProgress(ItemTask task) {
        Message.obtain(this, 1, task).sendToTarget();
    }

    public void onFinish(ItemTask task) {
        Message.obtain(this, 2, task).sendToTarget();
    }

    /**
     * Runs task.onFinish directly on the caller's thread instead of posting a message.
     */
    public void onSyncFinish(ItemTask task) {
        task.onFinish();
    }

    public void onError(ItemTask task) {
        Message.obtain(this, 3, task).sendToTarget();
    }

    public void retry(ItemTask task) {
        // A retry is delivered as a restart 2000 ms later.
        sendMessageDelayed(Message.obtain(this, -100, task), 2000);
    }

    public void modeRetry(ItemTask task, boolean reset) {
        // reset chooses the code: true sends -102 and false sends -101, and handleMessage turns
        // that back into the boolean for modeRestart.
        sendMessage(Message.obtain(this, reset ? -102 : -101, task));
    }

    public void onNetworkLost(ItemTask task) {
        Message.obtain(this, -106, task).sendToTarget();
    }

    public void onSpaceNotEnough(ItemTask task) {
        Message.obtain(this, -107, task).sendToTarget();
    }

    public void reportOnStart(ReportInfo report) {
        Message.obtain(this, -301, report).sendToTarget();
    }

    public void reportOnEnd(ReportInfo report) {
        Message.obtain(this, -302, report).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case -301:
            case -302:
                ReportInfo report = (ReportInfo) msg.obj;
                // Both report codes share one path; the boolean is true only for an end report.
                new ReportTask(report).start(-302 == msg.what);
                break;
            case -106:
                ((ItemTask) msg.obj).onNetworkLost();
                break;
            case -107:
                ((ItemTask) msg.obj).onSpaceNotEnough();
                break;
            case 1:
                ((ItemTask) msg.obj).onProgress();
                break;
            case 2:
                ((ItemTask) msg.obj).onFinish();
                break;
            case 3:
                ((ItemTask) msg.obj).onError();
                break;
            case -100:
                ((ItemTask) msg.obj).restart();
                break;
            case -101:
            case -102:
                ((ItemTask) msg.obj).modeRestart(-102 == msg.what);
                break;
            default:
                break;
        }
        // The extra callbacks run after the built-in case, for every code, including ones the
        // switch ignores.
        if (null != callbackSet) {
            for (Callback callback : callbackSet) {
                if (null != callback) {
                    callback.handleMessage(msg);
                }
            }
        }
    }
}
