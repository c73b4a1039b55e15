/*
 * Checks a caller's JSON log record, fills in defaults, encrypts chosen fields and inserts the
 * record into the local database, reporting a numeric result code through a callback. One shared
 * instance holds the context, the database manager, the key read from the latest record, and a map
 * from domain to resolved addresses. startMessenger uses databaseManager, which only init sets, so
 * init must run first. Each call that finds the database open also starts a ConsumerThread if none
 * is alive, and quit interrupts that thread and closes the database. EncryptJsonContent fetches
 * the key through getHeheky, so the record's key is stored before encryption runs.
 */
package com.netease.ntmessengerkit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.netease.ntmessengerkit.ShareUtils.EncryptJsonContent;
import com.netease.ntmessengerkit.ShareUtils.LogUtil;
import com.netease.ntmessengerkit.ShareUtils.ShareConstants;
import com.netease.ntmessengerkit.database.DatabaseManager;
import com.netease.ntmessengerkit.thread.ConsumerThread;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MessengerKit 入口类
 *
 * 功能：初始化SDK
 *      开启消费线程，开始消费
 *      校验参数
 *      接收参数，加密并且存入数据库
 *
 * @version 1.1.2
 */
public class MessengerKit {

    private static final String TAG = MessengerKit.class.getSimpleName();

    private WeakReference<Context> mContext;
    /**
     * Created lazily in getInstance under the class lock, then shared by every caller.
     */
    private static MessengerKit messengerKit;
    private boolean isInit;
    /**
     * Static and replaced only when missing or no longer alive.
     */
    private static ConsumerThread consumerThread;
    private DatabaseManager databaseManager;
    /**
     * HttpDNSUtil puts each resolved domain here with its list of address strings.
     */
    private HashMap<String, List<String>> httpDNSIPMap = new HashMap<>();
    /**
     * Taken from the "heheky" field of the most recent record and used by EncryptJsonContent as
     * the Base64 AES key. It stays empty until a record arrives.
     */
    private String heheky = "";

    private MessengerKitCallBack mMessengerKitCallBack;

    private MessengerKit() {
    }

    public static synchronized MessengerKit getInstance() {
        if (null == messengerKit) {
            messengerKit = new MessengerKit();
        }
        return messengerKit;
    }

    /**
     * Returns the map itself, not a copy, so entries put by HttpDNSUtil are seen by every reader.
     */
    public synchronized HashMap<String, List<String>> getHttpDNSIPMap() {
        return httpDNSIPMap;
    }

    /**
     * Only the first call has any effect, and a context passed later is ignored. The context is
     * held weakly, so it may be cleared once nothing else refers to it.
     */
    public void init(Context context) {
        if (!isInit) {
            mContext = new WeakReference<>(context);
            isInit = true;
            if (databaseManager == null) {
                databaseManager = DatabaseManager.getInstance(mContext.get());
                databaseManager.getWritableDatabase();
            }
        }
    }

    /**
     * synchronized so two concurrent calls cannot start two threads. A finished Thread cannot be
     * started again, so a new one is built instead.
     */
    private synchronized void startConsumerThread() {
        if (consumerThread == null || !consumerThread.isAlive()) {
            consumerThread = new ConsumerThread(mContext.get(), "consumerThread");
            consumerThread.start();
            LogUtil.d(TAG, "startConsumerThread: " + consumerThread.getName());
        }
    }

    public String getHeheky() {
        return heheky;
    }

    /**
     * 暴露startMessenger接口，接收Json字符串
     *
     * 1.数据库未打开则直接返回，否则启动数据消费线程
     * 2.校验Json字符串是否为null
     * 3.校验是否是Json字符串
     * 4.校验Json字符串中的必要字段是否都存在
     * 5.通过opt方法保存参数，不论是否有值，如果json字符串中有该字段，则保留，如果没有，则插入该字段，保证字段齐全
     * 6.校验字段类型
     * 7.校验logurl格式
     * 8.加密Json，并且存入数据库
     *
     *
     * @param jsonStr 需要记录的Json字符串
     * @param messengerKitCallBack 回调
     */
    public void startMessenger(String jsonStr, MessengerKitCallBack messengerKitCallBack) {
        LogUtil.d(TAG, "startMessenger: jsonString : " + jsonStr);
        // A closed database, for example after quit, drops the record without calling the
        // callback.
        if (!databaseManager.isOpen()) {
            LogUtil.d(TAG, "db is not open");
            return;
        }
        startConsumerThread();
        // A null string also returns without calling the callback, though the consumer thread has
        // already been started.
        if (jsonStr == null) {
            LogUtil.d(TAG, "jsonString is null");
            return;
        }
        mMessengerKitCallBack = messengerKitCallBack;

        if (!isJsonString(jsonStr)) {
            LogUtil.d(TAG, jsonStr + "is not jsonString");
            // Code 6 is the "unknown error" result.
            mMessengerKitCallBack.onResult(6);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Read before any check, so a record that later fails validation still replaces the
            // stored key. A missing field gives "".
            heheky = jsonObject.optString("heheky");
            // A header that is missing, null or empty becomes "UniMessenger", and the three int
            // flags default to 0, so after this step only source, logurl or log can be missing.
            if (TextUtils.isEmpty(jsonObject.optString(ShareConstants.HEADER, null))) {
                jsonObject.putOpt(ShareConstants.HEADER, "UniMessenger");
            }
            if (!jsonObject.has(ShareConstants.CACHED)) {
                jsonObject.putOpt(ShareConstants.CACHED, 0);
            }
            if (!jsonObject.has(ShareConstants.REALTIME)) {
                jsonObject.putOpt(ShareConstants.REALTIME, 0);
            }
            if (!jsonObject.has(ShareConstants.HTTPDNS)) {
                jsonObject.putOpt(ShareConstants.HTTPDNS, 0);
            }
            // 1 maps to code 1 (wrong type) and 2 to code 5 (missing field). Example:
            // {"source":"a","log":"{}"} without logurl passes source and the default header, then
            // reaches logurl and gets 2, which gives code 5.
            if (isParamType(jsonObject) == 1) {
                mMessengerKitCallBack.onResult(1);
                return;
            } else if (isParamType(jsonObject) == 2) {
                mMessengerKitCallBack.onResult(5);
                return;
            }

            // Only a custom header must itself be a JSON object text. Example: header "abc" gives
            // code 2, while the default "UniMessenger" skips this check.
            if (!"UniMessenger".equals(jsonObject.getString(ShareConstants.HEADER))) {
                if (!isJsonString(jsonObject.getString(ShareConstants.HEADER))) {
                    mMessengerKitCallBack.onResult(2);
                    return;
                }
            }

            // log must parse as a JSON object, otherwise code 3.
            if (!isJsonString(jsonObject.getString(ShareConstants.LOG))) {
                mMessengerKitCallBack.onResult(3);
                return;
            }

            // logurl must match the whole Android WEB_URL pattern, otherwise code 4.
            if (!Patterns.WEB_URL.matcher(jsonObject.getString(ShareConstants.LOGURL)).matches()) {
                mMessengerKitCallBack.onResult(4);
                return;
            }

            // header, logurl and log are encrypted with the key stored above, and other fields
            // stay plain. An insert that returns 0 gives code 0, and any other value gives code 6.
            JSONObject obj = EncryptJsonContent.encrypt(jsonObject.toString());
            if (0 == databaseManager.insert(obj)) {
                mMessengerKitCallBack.onResult(0);
            } else {
                mMessengerKitCallBack.onResult(6);
            }


        } catch (JSONException e) {
            // A parse failure of the input or a failed getString ends here with code 6.
            LogUtil.e(TAG, "startMessenger: " + e.toString());
            mMessengerKitCallBack.onResult(6);
        }

    }

    /**
     * SDK退出，则关闭消费线程，关闭DB连接
     */
    public void quit() {
        // consumerThread stays non-null, so a later startMessenger replaces it only once the
        // interrupted thread is no longer alive.
        if (consumerThread != null) {
            consumerThread.interrupt();
            consumerThread.isExistData = false;
        }

        if (databaseManager != null) {
            databaseManager.closeDatabase();
        }
    }


    /**
     * 判断是否为Json字符串
     * @param str 待校验的字符串
     * @return true是Json字符串，false不是Json字符串
     */
    private boolean isJsonString(String str) {
        // Only JSON object text counts. An array such as "[1]" or plain text such as "abc" gives
        // false.
        boolean result = false;
        try {
            new JSONObject(str);
            result = true;
        } catch (JSONException e) {
            LogUtil.e(TAG, "isJsonString: " + e.toString());
        }
        return result;
    }

    /**
     * 用于判断字段类型是否正确
     * @param jsonObject 待校验的Json对象
     * @return 0字段全部正确, 1字段类型有误,2字段缺失
     */
    private int isParamType(JSONObject jsonObject) {
        // Fields are checked in a fixed order and the first failure is returned. Example: source
        // given as 5 returns 1 even when log is also missing.
        if (null == jsonObject) {
            return 2;
        }
        if (isString(jsonObject , ShareConstants.SOURCE) == 1) {
            return 1;
        } else if (isString(jsonObject , ShareConstants.SOURCE) == 2) {
            return 2;
        }
        if (isString(jsonObject , ShareConstants.HEADER) == 1) {
            return 1;
        } else if (isString(jsonObject , ShareConstants.HEADER) == 2) {
            return 2;
        }
        if (isString(jsonObject ,ShareConstants.LOGURL) == 1) {
            return 1;
        } else if (isString(jsonObject , ShareConstants.LOGURL) == 2) {
            return 2;
        }
        if (isString(jsonObject , ShareConstants.LOG) == 1) {
            return 1;
        } else if (isString(jsonObject , ShareConstants.LOG) == 2) {
            return 2;
        }
        if (isInt(jsonObject , ShareConstants.CACHED) == 1) {
            return 1;
        } else if (isInt(jsonObject , ShareConstants.CACHED) == 2) {
            return 2;
        }
        if (isInt(jsonObject ,ShareConstants.REALTIME) == 1) {
            return 1;
        } else if (isInt(jsonObject ,ShareConstants.REALTIME) == 2) {
            return 2;
        }
        if (isInt(jsonObject , ShareConstants.HTTPDNS) == 1) {
            return 1;
        } else if (isInt(jsonObject , ShareConstants.HTTPDNS) == 2) {
            return 2;
        }
        return 0;
    }

    /**
     * 判断字段类型是否为Int类型
     * @param jsonObject 待校验的Json对象
     * @param key 字段名
     * @return 0: Int类型, 1：不是Int类型，2：字段缺失
     */
    private int isInt(JSONObject jsonObject , String key) {
        // Only a boxed Integer passes. A value parsed as Long or Double, such as 3000000000 or
        // 1.0, gives 1.
        if (jsonObject.has(key)) {
            if (!(jsonObject.opt(key) instanceof Integer)) {
                return 1;
            } else {
                return 0;
            }
        } else {
            LogUtil.d(TAG, "isInt: " + key + " field is not exist");
            return 2;
        }

    }

    /**
     * 判断字段类型是否为String类型
     * @param jsonObject 待校验的Json对象
     * @param key 字段名
     * @return 0: String类型, 1：不是String类型，2：字段缺失
     */
    private int isString(JSONObject jsonObject , String key) {
        // has is true for an explicit JSON null, so null or a number gives 1 rather than 2.
        if (jsonObject.has(key)) {
            if (!(jsonObject.opt(key) instanceof String)) {
                return 1;
            } else {
                return 0;
            }
        } else {
            LogUtil.d(TAG, "isString: " + key + " field is not exist");
            return 2;
        }
    }



}
