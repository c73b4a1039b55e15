/*
 * Runs at most one job at a time. download checks a job and puts it in a priority queue, and
 * next() moves the head into running, starting it on a separate thread. When the job reports it is
 * done, running is cleared and next() starts the following job. WAITING and running are read and
 * changed only under the DownloadManager.class lock, while starting, cancelling and reporting
 * happen outside it. init must run first so that the context, the utilities and the background
 * watcher exist.
 */
package com.dev.downloader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.thread.DlThread;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.UniBaseUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The downloader's entry. Jobs run one after another: the waiting ones by priority (9 first, 1
 * last), then in the order they came.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final ExecutorService STARTER = Executors.newCachedThreadPool(r -> new DlThread(r, "orbit-job"));
    /**
     * For example, priorities 5 and 9 give b - a = 4 for a=5, so 9 polls first. With equal
     * priorities, the smaller order polls first.
     */
    private static final PriorityQueue<GroupTask> WAITING = new PriorityQueue<>((a, b) ->
            a.base.priority != b.base.priority ? b.base.priority - a.base.priority : a.order - b.order);
    /**
     * The one job in progress, or null when idle.
     */
    private static GroupTask running;
    private static Context context;

    private static AppSwitchWatcher appSwitchWatcher;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(appSwitchWatcher);
            ((Application) context).registerActivityLifecycleCallbacks(appSwitchWatcher = new AppSwitchWatcher());
        }
        LogUtil.init(context);
        ConnectivityUtil.init(context);
        SpUtil.init(context);
    }

    public static Context getContext() {
        return context;
    }

    /** Checks the job (a failed check has already been reported) and queues it. */
    public static ErrorState download(JSONObject job, DownloadJobCallback callback) {
        GroupTask task = new GroupTask(job, callback);
        // Only Ready queues the job; any other state is returned without queuing.
        ErrorState state = task.check(true);
        if (state == ErrorState.Ready) {
            synchronized (DownloadManager.class) {
                WAITING.add(task);
            }
            // Called after the lock is released; next() takes the lock again itself.
            next();
        }
        return state;
    }

    private static void next() {
        GroupTask task;
        synchronized (DownloadManager.class) {
            // Returns when a job is already running or nothing waits.
            if (running != null || WAITING.isEmpty()) {
                return;
            }
            // Polling and marking running in one locked step keeps two concurrent next() calls
            // from starting two jobs.
            task = running = WAITING.poll();
        }
        task.setTaskDoneCallback(() -> {
            synchronized (DownloadManager.class) {
                // running is cleared only if it still points at this task.
                if (running == task) {
                    running = null;
                }
            }
            // Starts the next waiting job once this one has ended.
            next();
        });
        LogUtil.i(TAG, "start " + task.base.downloadid);
        // The job starts on a STARTER thread, so neither download's caller nor the done callback's
        // thread runs it.
        STARTER.execute(task::start);
    }

    /** Cancels the running job. */
    public static void cancel(JSONObject job, DownloadJobCallback callback) {
        GroupTask task;
        synchronized (DownloadManager.class) {
            task = running;
        }
        if (task == null) {
            // With no running job, the outcome is reported to the given callback; otherwise that
            // callback is not used here.
            CancelCallbackAdapter.callbackState(job, callback, ErrorState.Cancel_But_No_Downloading);
        } else {
            task.cancel();
        }
    }

    /** Cancels every waiting job. */
    public static void clearQueue(JSONObject job, DownloadJobCallback callback) {
        List<GroupTask> waiting;
        synchronized (DownloadManager.class) {
            // The queue is copied and emptied under the lock, and the copies are cancelled outside
            // it.
            waiting = new ArrayList<>(WAITING);
            WAITING.clear();
        }
        if (waiting.isEmpty()) {
            CancelCallbackAdapter.callbackState(job, callback, ErrorState.Cancel_But_No_Waiting);
        }
        for (GroupTask task : waiting) {
            task.cancel();
        }
    }

    /** Counts the app's started activities: when the last one stops, the app goes to the background. */
    private static class AppSwitchWatcher implements Application.ActivityLifecycleCallbacks {
        /**
         * Number of started activities not yet stopped.
         */
        private int started;

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            GroupTask task;
            synchronized (DownloadManager.class) {
                task = running;
            }
            // The count is decremented on every stop, since --started is evaluated first. The
            // running job is told only when the count reaches 0.
            if (--started == 0 && task != null) {
                task.appSwitch();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public static boolean debugOpen() {
        return UniBaseUtil.isUniSdkDebugOn();
    }
}
