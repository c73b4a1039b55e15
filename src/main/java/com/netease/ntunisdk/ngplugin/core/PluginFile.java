/*
 * Loads a skin plugin package on a background thread and reports the outcome through a
 * PluginFileCallBack. Each init call compares the requested path with the remembered pluginName. A
 * different path, or a missing PluginInfo, clears the cached state and starts a thread running
 * InitFileRunnable. A matching path replays the cached isLoadPluginOK and mPluginInfo on the
 * caller's thread. InitFileRunnable unpacks a file from disk or from assets, loads it through
 * PluginCore, and accepts it only if checkPluginFile passes and SkinUtils reports no forced
 * shutdown. The Callback writes the result back into the outer fields before onFinish is
 * forwarded.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.utils.PluginFileUtils;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

import java.io.File;

/**
 * Caches the outcome of the last load, so a repeat request for the same path can be answered
 * without unpacking again.
 */
public class PluginFile {
    private final String pluginKey;
    /**
     * Set by the loader callback. A null value forces the next init to reset pluginName and
     * reload.
     */
    private PluginInfo mPluginInfo;
    /**
     * Path of the last successful load, which init compares with the requested path. Only the
     * five-argument init's callback sets it to a real path; other writes reset it to empty.
     */
    private String pluginName = "";
    /**
     * True only when the last load reported success and returned a non-null PluginInfo.
     */
    private boolean isLoadPluginOK = false;

    public PluginFile(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    /**
     * Passes packName through to the unpack helpers. onFinish is called synchronously when context
     * is null or the path matches the cache; otherwise it is called from the loader thread.
     */
    public void init(Context context, String pluginFilePath, String packName, PluginLanguage pluginLanguage, SkinCheckInfo skinCheckInfo, final PluginFileCallBack pluginFileCallBack) {
        // A missing PluginInfo invalidates the remembered path, so the path comparison below
        // normally fails and a reload starts.
        if (mPluginInfo == null) {
            isLoadPluginOK = false;
            pluginName = "";
            PluginLogger.d("pluginInfo is null. need to be reloaded");
        }
        // A different path discards the cached result before the new load begins, so the old
        // PluginInfo is not kept alongside the new request.
        if (!pluginName.equals(pluginFilePath)) {
            isLoadPluginOK = false;
            mPluginInfo = null;
            if (context != null) {
                // A new named thread is started for every load. onFinish therefore runs on that
                // thread, after the outer fields are updated.
                new Thread(new InitFileRunnable(context, pluginFilePath, packName, pluginLanguage, skinCheckInfo, new Callback() {
                    @Override
                    public synchronized void onResult(boolean success, PluginInfo pluginInfo) {
                        // A null PluginInfo counts as a failure for later cache replays. onFinish
                        // still receives the raw success flag.
                        isLoadPluginOK = success && pluginInfo != null;
                        mPluginInfo = pluginInfo;
                        pluginFileCallBack.onFinish(success, pluginInfo);
                    }
                }), "plugin-loading-file-thread").start();
            } else {
                // Without a context nothing can be unpacked, so failure is reported at once on the
                // caller's thread.
                pluginFileCallBack.onFinish(false, null);
                PluginLogger.detail("init plugin file. input that context is null");
            }
        } else {
            PluginLogger.detail("load skin pack resources in memory");
            // Same path as the last load: the cached outcome is reused without touching the disk.
            pluginFileCallBack.onFinish(isLoadPluginOK, mPluginInfo);
        }
    }

    /**
     * Same flow as the overload above, but it passes a null package name to the unpack helpers and
     * records the path after a successful load.
     */
    public void init(Context context, String pluginFilePath, PluginLanguage pluginLanguage, SkinCheckInfo skinCheckInfo, final PluginFileCallBack pluginFileCallBack) {
        if (mPluginInfo == null) {
            isLoadPluginOK = false;
            pluginName = "";
            PluginLogger.d("pluginInfo is null. need to be reloaded");
        }
        if (!pluginName.equals(pluginFilePath)) {
            isLoadPluginOK = false;
            mPluginInfo = null;
            if (context != null) {
                new Thread(new InitFileRunnable(context, pluginFilePath, null, pluginLanguage, skinCheckInfo, new Callback() {
                    @Override
                    public synchronized void onResult(boolean success, PluginInfo pluginInfo) {
                        isLoadPluginOK = success && pluginInfo != null;
                        mPluginInfo = pluginInfo;
                        pluginFileCallBack.onFinish(success, pluginInfo);
                        // Remembering the path only on success means a failed load is retried on
                        // the next call with the same path.
                        if (success) {
                            pluginName = pluginFilePath;
                        }
                    }
                }), "plugin-loading-file-thread").start();
            } else {
                pluginFileCallBack.onFinish(false, null);
                PluginLogger.detail("init plugin file. input that context is null");
            }
        } else {
            PluginLogger.detail("load skin pack resources in memory");
            pluginFileCallBack.onFinish(isLoadPluginOK, mPluginInfo);
        }
    }

    /**
     * Result channel from the loader thread back to the init call that started it.
     */
    private interface Callback {
        void onResult(boolean success, PluginInfo pluginInfo);
    }

    /**
     * Unpacks, loads and validates the plugin off the calling thread. On success it reports true
     * with the PluginInfo that was loaded. Unpack, load, validation or forced-shutdown failures,
     * and any exception, report false with null.
     */
    private class InitFileRunnable implements Runnable {
        Context context;
        Callback callback;
        /**
         * Shadows the outer pluginName and holds the path this runnable loads.
         */
        private String pluginName;
        private String packageName;
        private PluginLanguage pluginLanguage;
        private SkinCheckInfo skinCheckInfo;

        InitFileRunnable(Context context, String pluginName, String packName, PluginLanguage pluginLanguage, SkinCheckInfo skinCheckInfo, Callback callback) {
            this.context = context;
            this.callback = callback;
            this.pluginName = pluginName;
            this.packageName = packName;
            this.pluginLanguage = pluginLanguage;
            this.skinCheckInfo = skinCheckInfo;
        }

        @Override
        public void run() {
            try {
                String skinPath;
                PluginInfo pluginInfo = null;
                // A path with a parent directory, such as /sdcard/skin.zip, is read from disk. A
                // bare name such as skin.zip has no parent and is taken from assets.
                if (new File(pluginName).getParent() != null) { //外部文件,不同于assets里
                    if (callback != null) {
                        setPluginFileName(pluginName);
                        PluginLogger.d("pluginFile: " + pluginName);
                        // Unpacks into the context's skin directory. A null or empty result leaves
                        // pluginInfo null.
                        skinPath = PluginFileUtils.unzip(pluginName, PluginFileUtils.spliceSkinPath(context), packageName);
                        if (skinPath != null && !TextUtils.isEmpty(skinPath)) {
                            File cacheSkin = new File(skinPath);
                            pluginInfo = PluginCore.getInstance().loadPlugin(cacheSkin, context, pluginLanguage);
                        }

                        // When skinCheckInfo is null, this passes even for a null pluginInfo. The
                        // outer callback then still leaves isLoadPluginOK false.
                        if (checkPluginFile(pluginInfo)) {
                            // A force-shutdown flag from SkinUtils rejects a skin that otherwise
                            // passed.
                            if (!checkForceShutdownSkin(context)) {
                                callback.onResult(true, pluginInfo);
                            } else {
                                callback.onResult(false, null);
                            }
                        } else {
                            callback.onResult(false, null);
                        }
                    }
                    return;
                } else {
                    //加载assets里
                    //判断是否拷贝到包名下面
                    skinPath = PluginFileUtils.unzipCopyFromAssets(context, pluginName, PluginFileUtils.spliceSkinPath(context), packageName);
                    // A failed copy or unpack from assets is reported before the callback is
                    // consulted again.
                    if (skinPath == null || TextUtils.isEmpty(skinPath)) {
                        if (callback != null) {
                            callback.onResult(false, null);
                        }
                        return;
                    } else {
                        // With no callback nobody can receive a result, so loading is skipped.
                        if (callback == null) {
                            return;
                        }
                        setPluginFileName(pluginName);
                        PluginLogger.d("pluginFile: " + pluginName);
                        File cacheSkin = new File(skinPath);
                        // The returned path is checked on disk before loading. The disk branch
                        // above does not do this.
                        if (cacheSkin.exists()) {
                            pluginInfo = PluginCore.getInstance().loadPlugin(cacheSkin, context, pluginLanguage);
                            if (checkPluginFile(pluginInfo)) {
                                if (!checkForceShutdownSkin(context)) {
                                    callback.onResult(true, pluginInfo);
                                } else {
                                    callback.onResult(false, null);
                                }
                            } else {
                                callback.onResult(false, null);
                            }
                        } else {
                            callback.onResult(false, null);
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any exception from unpacking, loading or checking becomes a plain failure.
                if (callback != null) {
                    callback.onResult(false, null);
                }

                PluginLogger.detail("error when copying the skin package file, use the default skin");
            } finally {
                // Drops the Context reference when the thread finishes, whatever the outcome.
                context = null;
            }
        }

        /**
         * Returns true when no check info is given. Otherwise it needs package info, a passing
         * version test, and at least one signature that matches the whitelist case-insensitively.
         * Strict mode compares versionName exactly with getSkinSupportVersion. Non-strict mode
         * needs versionCode at or above getMinVersion: for example, versionCode 12 with a minimum
         * of 10 passes, and 9 fails.
         */
        public boolean checkPluginFile(PluginInfo pluginInfo) {
            try {
                if (skinCheckInfo == null) {
                    return true;
                }
                if (pluginInfo != null && pluginInfo.mPackageInfo != null) {

                    boolean isSupport = false;
                    PluginLogger.detail("isStrictCheckMode: " + skinCheckInfo.isStrictCheckMode());
                    try {
                        if (skinCheckInfo.isStrictCheckMode()) {
                            isSupport = TextUtils.equals(skinCheckInfo.getSkinSupportVersion(), pluginInfo.mPackageInfo.versionName);
                            PluginLogger.detail("skin isSupport: " + isSupport + ",SkinSupportVersion: " + skinCheckInfo.getSkinSupportVersion());
                        } else {
                            isSupport = pluginInfo.mPackageInfo.versionCode >= skinCheckInfo.getMinVersion();
                            PluginLogger.detail("skin isSupport: " + isSupport + ",minVersionCode: " + skinCheckInfo.getMinVersion());
                        }
                    } catch (Throwable e) {
                        // If the chosen comparison throws, the other mode's comparison is used
                        // instead and the stack trace is logged.
                        if (!skinCheckInfo.isStrictCheckMode()) {
                            isSupport = TextUtils.equals(skinCheckInfo.getSkinSupportVersion(), pluginInfo.mPackageInfo.versionName);
                            PluginLogger.detail("skin isSupport: " + isSupport + ",SkinSupportVersion: " + skinCheckInfo.getSkinSupportVersion());
                        } else {
                            isSupport = pluginInfo.mPackageInfo.versionCode >= skinCheckInfo.getMinVersion();
                            PluginLogger.detail("skin isSupport: " + isSupport + ",minVersionCode: " + skinCheckInfo.getMinVersion());
                        }

                        PluginLogger.logStackTrace(e);
                    }

                    if (!isSupport) {
                        PluginLogger.detail("skin noSupport ");
                        return false;
                    }

                    // The first case-insensitive match between a package signature and a whitelist
                    // entry accepts the skin. No match, or an exception from a null list, ends in
                    // false.
                    for (String signature : pluginInfo.mSignatures) {
                        for (String whiteList : skinCheckInfo.getSignatures()) {
                            PluginLogger.detail("signature: " + signature);
                            PluginLogger.detail("whiteList: " + whiteList);
                            if (signature.equalsIgnoreCase(whiteList)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                PluginLogger.detail("checkPluginFile throw : " + e.getMessage());
            }
            return false;
        }

        public boolean checkForceShutdownSkin(Context context) {
            return SkinUtils.getForceShutdownSkin(context);
        }

        /**
         * Writes only this runnable's field, not the outer PluginFile's remembered path.
         */
        public synchronized void setPluginFileName(String name) {
            pluginName = name;
        }
    }

}
