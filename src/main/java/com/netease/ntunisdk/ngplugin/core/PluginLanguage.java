package com.netease.ntunisdk.ngplugin.core;

/** The language the skin's texts are shown in, as a locale tag such as "en" or "zh-CN". */
public class PluginLanguage {
    /**
     * Kept as given; nothing here checks that the tag is well formed.
     */
    public final String languageTag;

    public PluginLanguage(String languageTag) {
        this.languageTag = languageTag;
    }
}
