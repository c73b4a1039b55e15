/*
 * Gives PatchLoader facts about files and the installed package. These cover the unifix folder
 * under the app's files dir, small info files written one per key, JSON values read with defaults,
 * whether a patched package folder is complete, and the app's version and signing digests. Readers
 * catch their failures and return a default (null, false, -1, "" or the given def) instead of
 * throwing.
 */
package com.netease.ntunisdk.unifix.shell;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

/**
 * The hot-fix folder (files/unifix) and what PatchLoader reads of it and of the installed app.
 * Each value written with writeInfo is a file named by its key in the given folder.
 */
public class UnifixFileHelper {
    private static final String TAG = "UnifixToShell";

    public static String getUnifixDir(Application application) {
        return new File(application.getFilesDir(), "unifix").getAbsolutePath();
    }

    public static void writeInfo(String dir, String key, int value) {
        // The int is stored as its decimal text, so 3 is written as "3".
        writeInfo(dir, key, (Object) String.valueOf(value));
    }

    public static void writeInfo(String dir, String key, Object value) {
        // An existing file of that key is overwritten; a missing dir makes the open fail, which is
        // only logged.
        try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
            out.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "writeInfo " + key + ": " + e);
        }
    }

    public static String getBaseApkPath(Application application) {
        return application.getApplicationInfo().sourceDir;
    }

    public static boolean hasApkConfigFile(Application application) {
        return new File(getUnifixDir(application), "unifixApkConfig.info").isFile();
    }

    public static boolean hasOtherInfoFile(Application application) {
        return new File(getUnifixDir(application), "unifixOther.info").isFile();
    }

    public static String readFile(String path) {
        try {
            // Null when the file is missing or unreadable.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isJsonString(String text) {
        try {
            // True only for a JSON object: "[1]" or "" give false.
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getIntValue(String key, String json, int def) {
        try {
            // A missing key or unparsable json gives def; a numeric string value such as "5" is
            // read as 5.
            return new JSONObject(json).optInt(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static String getStringValue(String key, String json, String def) {
        try {
            // A missing key or unparsable json gives def; a non-string value is returned as text,
            // so 5 becomes "5".
            return new JSONObject(json).optString(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /** The folder of the patched package named by its MD5. */
    public static String getApkDir(String unifixDir, String apkMd5) {
        return unifixDir + File.separator + apkMd5;
    }

    /**
     * The patched package's folder is ready when it exists and, for a split package with a known
     * library count (not negative), its lib folder holds that many libraries.
     */
    public static boolean prepareNewApk(String apkDir, String apkName, int isSplitApk, int splitApkLibSum) {
        if (!new File(apkDir).isDirectory()) {
            return false;
        }
        // Example: isSplitApk 0 is ready once the folder exists; isSplitApk 1 with splitApkLibSum
        // 3 needs exactly 3 files under lib; a sum of -1 skips the count.
        return isSplitApk != 1 || splitApkLibSum < 0 || countFiles(new File(apkDir, "lib")) == splitApkLibSum;
    }

    private static int countFiles(File dir) {
        File[] files = dir.listFiles();
        int count = 0;
        // A missing or unreadable folder counts as 0, so any required count above 0 fails.
        for (File f : files == null ? new File[0] : files) {
            // Files in subfolders are counted recursively; folders themselves add nothing.
            count += f.isDirectory() ? countFiles(f) : 1;
        }
        return count;
    }

    private static PackageInfo packageInfo(Application application, int flags) {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Application application) {
        PackageInfo info = packageInfo(application, 0);
        // -1 when the package info cannot be found.
        return info == null ? -1 : info.versionCode;
    }

    public static String getVersionName(Application application) {
        PackageInfo info = packageInfo(application, 0);
        return info == null ? "" : info.versionName;
    }

    public static String getPackageName(Application application) {
        return application.getPackageName();
    }

    /**
     * True when a signing certificate of the installed app has one of the digests (hex, in any
     * case, colons allowed) with the algorithm ("MD5", "SHA1", ...).
     */
    public static boolean verifySignature(Application application, List<String> digests, String algorithm) {
        PackageInfo info = packageInfo(application, PackageManager.GET_SIGNATURES);
        // Without package info or signatures, no digest can match.
        if (info == null || info.signatures == null) {
            return false;
        }
        try {
            for (Signature signature : info.signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance(algorithm).digest(signature.toByteArray())) {
                    // Each byte becomes two lowercase hex digits; the given digest has its colons
                    // removed and is compared case-insensitively, so "A1:B2" matches "a1b2".
                    hex.append(String.format("%02x", b));
                }
                for (String digest : digests) {
                    if (digest.replace(":", "").equalsIgnoreCase(hex.toString())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // An unknown algorithm or a null entry in digests ends the search with false.
            Log.w(TAG, "verifySignature: " + e);
        }
        return false;
    }
}
