/*
 * Turns a skin package file into a PluginInfo. Package metadata comes from the PackageManager,
 * SHA-256 digests of the signing certificates from the JAR signature, and resources from a new
 * AssetManager pointed at the file. loadPlugin runs these steps in order and returns null at the
 * first failure, logging exceptions. signatures reads every entry in full, so the JAR verifier can
 * attach the certificates. One shared instance is reached through getInstance.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Loads skin packages: their info, signing certificates and resources. */
public class PluginCore {
    private static final PluginCore INSTANCE = new PluginCore();

    public static PluginCore getInstance() {
        return INSTANCE;
    }

    /** The skin package's info and resources; null when the file is no package. */
    public PluginInfo loadPlugin(File skinApk, Context context, PluginLanguage language) {
        // Flags 0 request only the basic package info; null means the archive could not be parsed.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(skinApk.getAbsolutePath(), 0);
        if (packageInfo == null) {
            PluginLogger.d("not a package: " + skinApk);
            return null;
        }
        try {
            // The AssetManager is created and filled by reflection; addAssetPath returns a cookie,
            // and 0 means the path was not added.
            AssetManager assets = AssetManager.class.newInstance();
            int cookie = (int) AssetManager.class.getMethod("addAssetPath", String.class)
                    .invoke(assets, skinApk.getAbsolutePath());
            if (cookie == 0) {
                return null;
            }
            Resources origin = context.getResources();
            // Copies the host's configuration, so setting the locale leaves the app's own
            // resources untouched.
            Configuration config = new Configuration(origin.getConfiguration());
            // With no language or no tag, the skin follows the host's current locale.
            if (language != null && language.languageTag != null) {
                config.setLocale(Locale.forLanguageTag(language.languageTag));
            }
            PluginInfo info = new PluginInfo();
            info.mPackageInfo = packageInfo;
            // An exception from signatures also ends in the catch block, so the whole load returns
            // null.
            info.mSignatures = signatures(skinApk);
            info.mResources = new PluginResources(origin, assets, origin.getDisplayMetrics(), config,
                    packageInfo.packageName, true, true);
            return info;
        } catch (Exception e) {
            PluginLogger.logStackTrace(e);
            return null;
        }
    }

    /** The digests of the certificates that signed every entry of the package (none when unsigned). */
    private static List<String> signatures(File apk) throws Exception {
        List<String> digests = new ArrayList<>();
        // Opening with verify set to true makes the JarFile check each entry against the signature
        // while it is read.
        try (JarFile jar = new JarFile(apk, true)) {
            Certificate[] signers = null;
            byte[] buf = new byte[8192];
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                // Directories and META-INF entries carry no signers of their own, so they are not
                // checked.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buf) > 0) {
                        // reading the whole entry verifies it against its signature
                    }
                }
                // Certificates are set only after the entry has been read to its end; null means
                // this entry is unsigned.
                Certificate[] certs = entry.getCertificates();
                if (certs == null) {
                    // One unsigned entry ends the scan with an empty list, so a partly signed
                    // package counts as unsigned.
                    return digests;
                }
                // After the loop, signers holds the certificates of the last entry read.
                signers = certs;
            }
            // A package with no checked entries leaves signers null and gives an empty list.
            for (Certificate cert : signers == null ? new Certificate[0] : signers) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
                    // Each 32-byte digest becomes 64 lower-case hex characters.
                    hex.append(String.format("%02x", b));
                }
                digests.add(hex.toString());
            }
        }
        return digests;
    }
}
