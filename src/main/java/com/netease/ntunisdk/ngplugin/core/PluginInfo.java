package com.netease.ntunisdk.ngplugin.core;

import android.content.pm.PackageInfo;

import java.util.List;

/** A loaded skin package: its package info, its signing certificates' digests and its resources. */
public class PluginInfo {
    /**
     * All fields are public and start null; nothing here checks that they are set.
     */
    public PackageInfo mPackageInfo;
    /** SHA-256 of each signing certificate, lower-case hex. */
    public List<String> mSignatures;
    public PluginResources mResources;
}
