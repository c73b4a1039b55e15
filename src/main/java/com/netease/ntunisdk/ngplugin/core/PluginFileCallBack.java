package com.netease.ntunisdk.ngplugin.core;

/** The outcome of loading a skin package. */
public interface PluginFileCallBack {
    /**
     * Read pluginInfo together with success; nothing here says what it holds on failure.
     */
    void onFinish(boolean success, PluginInfo pluginInfo);
}
