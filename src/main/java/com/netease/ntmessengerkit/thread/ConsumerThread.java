/*
 * Drains queued log records from the database on its own thread, submitting one record at a time
 * through SubmitDataUtil and then deleting it or retrying it according to the result code. At
 * first start it waits in three-second steps until the table holds rows; after that, a null or
 * incomplete record is deleted after a three-second pause, and the loop ends if the table is then
 * empty. A failed cached record is resubmitted unchanged, and after three straight retries the
 * thread pauses three seconds before trying again. The loop state is kept in private fields used
 * only by run, except isExistData, which is public and volatile.
 */
package com.netease.ntmessengerkit.thread;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntmessengerkit.ShareUtils.LogUtil;
import com.netease.ntmessengerkit.ShareUtils.SubmitDataUtil;
import com.netease.ntmessengerkit.database.DatabaseManager;
import com.netease.ntmessengerkit.database.SubmitLogTable;

/**
 * 消费者角色，不停的消费，无数据时休眠3秒钟
 */
public class ConsumerThread extends Thread {

    private static final String TAG = "ConsumerThread";

    private Context mContext;

    /**
     * Singleton manager obtained in the constructor; every count, query and delete in the loop
     * goes through it.
     */
    private DatabaseManager mDatabaseManager;

    /**
     * Record currently being handled, kept across passes so that a failed submission is resent
     * without a new query.
     */
    private SubmitLogTable submitLog;

    public ConsumerThread(Context context, String threadName) {
        super(threadName);
        mContext = context;
        mDatabaseManager = DatabaseManager.getInstance(mContext);
    }

    // DB 中是否存在数据的标志位，为false时循环结束
    //线程状态的可见性
    public volatile boolean isExistData = true;

    // 当应用刚启动,而DB中没有数据的时候的标志位
    private boolean isFirstData = true;

    /**
     * When false, the next pass skips limitQuery and resubmits the same submitLog.
     */
    private boolean isSubmitSucceed = true;

    /**
     * Counts consecutive retries of a cached record; reaching 3 triggers a pause and a reset.
     */
    private int retryNum = 0;

    @Override
    public void run() {
        try {
            while (isExistData) {
                if (this.isInterrupted()) {
                    LogUtil.d(TAG, "ConsumerThread is interrupted");
                    return;
                }
                // For example, after three code-2 results on a cached record retryNum is 3, so the
                // thread sleeps 3000 ms, resets to 0 and then resends the same record; an
                // interrupt here is only logged and the wait repeats.
                while (retryNum >= 3) {
                    try {
                        Thread.sleep(3000);
                        retryNum = 0;
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, "run InterruptedException : " + e.toString());
                    }
                }
                // 第一次应用启动时 若去查库发现库里面没数据时，休眠一段时间后再去查库
                // 防止应用第一次启动后就不停的循环查库
                while (isFirstData && mDatabaseManager.getCount() <= 0) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, "run InterruptedException : " + e.toString());
                        return;
                    }
                }
                // Cleared once data is first found, so later empty passes go through the
                // null-record branch below instead of waiting here.
                isFirstData = false;
                // 上一条提交成功后才查询下一条，否则重试当前数据
                if (isSubmitSucceed) {
                    submitLog = mDatabaseManager.limitQuery();
                }
                // 如果查出来的数据为 null  就休眠3秒钟 若休眠之前也存在一个对象
                // 删除该对象
                if (submitLog == null || TextUtils.isEmpty(submitLog.getLogurl()) || TextUtils.isEmpty(submitLog.getLog())
                        || TextUtils.isEmpty(submitLog.getSource())) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, "run InterruptedException : " + this.toString());
                        interrupt(); // seen at the top of the loop
                    }
                    if (submitLog != null) {
                        mDatabaseManager.delete("ID", new String[]{"" + submitLog.getID()});
                    }
                    // Stops the loop only when nothing remains; otherwise the next pass queries
                    // again.
                    if (mDatabaseManager.getCount() <= 0)
                    {
                        isExistData = false;
                    }

                    continue;
                }
                LogUtil.d(TAG, "run: " + submitLog.toString());
                int submitResultCode = new SubmitDataUtil().submit(mContext, submitLog);
                LogUtil.d(TAG, "run: submitResultCode = " + submitResultCode);
                // Code 2 keeps the row only when the record is cached (getCached() == 1); code 3
                // and every other code delete it and move on to a fresh query.
                if (submitResultCode == 2) {
                    if (submitLog.getCached() != 1) { // 如果是直接发送，就直接删除该条数据
                        isSubmitSucceed = true;
                        retryNum = 0;
                        mDatabaseManager.delete("ID", new String[]{"" + submitLog.getID()});
                        continue;
                    } else {
                        isSubmitSucceed = false;
                        retryNum++;
                        continue;
                    }
                } else if (submitResultCode == 3) {
                    mDatabaseManager.delete("ID", new String[]{"" + submitLog.getID()});
                    isSubmitSucceed = true;
                    retryNum = 0;
                    continue;
                } else {
                    mDatabaseManager.delete("ID", new String[]{"" + submitLog.getID()});
                    isSubmitSucceed = true;
                    retryNum = 0;
                    continue;
                }
            }
        } catch (Exception e) {
            // Any exception thrown inside the loop ends up here, so the thread logs it and
            // finishes.
            LogUtil.e(TAG, "run " + "unknown error : " + e);
        }
    }
}
