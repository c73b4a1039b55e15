/*
 * Decides at startup whether a previously prepared patched APK may be used for this app, and if so
 * loads its resources. Calls run getApkPath → load → tryLoad → tryLoadPatchFiles on a lazily
 * created single instance. tryLoadPatchFiles reads two JSON info files from the unifix directory,
 * runs gate, identity and signature checks in a fixed order, and returns false at the first one
 * that fails. It shares one field, apkPath, with getApkPath, and records the
 * application_match_failed flag and the base APK path in the unifix directory.
 */
package com.netease.ntunisdk.unifix.shell;

import android.app.Application;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PatchLoader {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PatchLoader instance;
    private PatchLoader(){}
    /**
     * Set by tryLoadPatchFiles once the new APK is prepared. getApkPath reads it only after a load
     * that returned true.
     */
    private String apkPath = "";

    /**
     * Lazy creation: the first call builds the instance and later calls return that same object.
     */
    public static PatchLoader getInstance() {
        if (null == instance) {
            instance = new PatchLoader();
        }
        return instance;
    }

    // Returns true if the directory holds an entry named like any of the given names.
    private static boolean containsAnyFile(String directoryPath, String[] fileNames) {
        Log.i("UnifixToShell", "checkComplete");
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            return false;
        }
        File[] files = directory.listFiles();

        // Names are matched exactly and the first hit returns. For example, names
        // {"arm64-v8a","armeabi-v7a"} with a directory holding only "armeabi-v7a" gives true.
        for (String fileName : fileNames) {
            for (File file : files) {
                if (file.getName().equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps the check chain with an API-level gate and logs the elapsed milliseconds.
     * Build.SUPPORTED_ABIS, used later, exists from Lollipop (API 21), and this gate keeps older
     * devices from reaching it.
     */
    private boolean tryLoad(Application application) {
        Log.i("UnifixToShell", "tryLoad");

        long startTime = SystemClock.elapsedRealtime();
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = tryLoadPatchFiles(application);
        } else {
            Log.e("UnifixToShell", "tryLoad: android version no support " + Build.VERSION.SDK_INT);
            result = false;
        }
        Log.i("UnifixToShell", "tryLoad: " + (SystemClock.elapsedRealtime() - startTime));
        return result;
    }

    /**
     * Every early return yields false. Only a run that passes every check and loads the resources
     * returns true.
     */
    private boolean tryLoadPatchFiles(Application application) {
        Log.i("UnifixToShell", "tryLoadPatchFilesInternal");

        String unifixDirectory = UnifixFileHelper.getUnifixDir(application);
        File directory = new File(unifixDirectory);
        if (!directory.exists()) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: unifix dir is not exist");
            return false;
        }

        // The flag is reset to 0 on each run, before any config check, so a 1 written by an
        // earlier failed run does not survive a run that fails elsewhere or succeeds.
        int applicationMatchFailed = 0;
        UnifixFileHelper.writeInfo(unifixDirectory, "application_match_failed", applicationMatchFailed);
        String baseApkPath = UnifixFileHelper.getBaseApkPath(application);
        Log.i("UnifixToShell", "tryLoadPatchFilesInternal baseApkPath : " + baseApkPath);
        // The base APK path is recorded before any patch check, so it is written even when the
        // patch is later refused.
        UnifixFileHelper.writeInfo(unifixDirectory, "base_apk_path", baseApkPath);

        if (!UnifixFileHelper.hasApkConfigFile(application)) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: unifixApkConfig.info file is not exist");
            return false;
        }
        if (!UnifixFileHelper.hasOtherInfoFile(application)) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: unifixOther.info file is not exist");
            return false;
        }

        String apkConfigPath = unifixDirectory + File.separator + "unifixApkConfig.info";
        String apkConfigContent = UnifixFileHelper.readFile(apkConfigPath);
        boolean isJson = UnifixFileHelper.isJsonString(apkConfigContent);
        if (!isJson) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: config content is not json string");
            return false;
        }

        String otherInfoPath = unifixDirectory + File.separator + "unifixOther.info";
        String otherInfoContent = UnifixFileHelper.readFile(otherInfoPath);
        isJson = UnifixFileHelper.isJsonString(otherInfoContent);
        if (!isJson) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: other info content is not json string");
            return false;
        }

        // Missing keys default to 0. An absent is_base_version_code therefore passes this check,
        // but an absent allow_unifix or online_status refuses the patch.
        int isBaseVersionCode = UnifixFileHelper.getIntValue("is_base_version_code", apkConfigContent, 0);
        if (1 == isBaseVersionCode) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: is base version code");
            return false;
        }

        int allowUnifix = UnifixFileHelper.getIntValue("allow_unifix", apkConfigContent, 0);
        if (0 == allowUnifix) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: not allow unifix");
            return false;
        }

        int onlineStatus = UnifixFileHelper.getIntValue("online_status", apkConfigContent, 0);
        if (0 == onlineStatus) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: not online status");
            return false;
        }

        // Only the exact value 1 passes. A missing key defaults to 0 and refuses.
        int unifixStatus = UnifixFileHelper.getIntValue("unifix_status", otherInfoContent, 0);
        if (1 != unifixStatus) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: unifix status is not patch success");
            return false;
        }

        String newApkName = UnifixFileHelper.getStringValue("new_apk_name", apkConfigContent, "");
        if (TextUtils.isEmpty(newApkName)) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: newApkName is null");
            return false;
        }

        String newApkMd5 = UnifixFileHelper.getStringValue("new_apk_md5", apkConfigContent, "");
        if (TextUtils.isEmpty(newApkMd5)) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: new apk md5 is null");
            return false;
        }

        // The APK directory is derived from the unifix directory and new_apk_md5. Both the name
        // and the MD5 must be non-empty before this point.
        String apkDirectory = UnifixFileHelper.getApkDir(unifixDirectory, newApkMd5);
        directory = new File(apkDirectory);
        if (!directory.exists()) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: apk dir is not exist");
            return false;
        }
        // Always passed as 1 here. split_apk_lib_sum defaults to -1 when the other-info JSON lacks
        // it.
        int isSplitApk = 1;

        int splitApkLibSum = UnifixFileHelper.getIntValue("split_apk_lib_sum", otherInfoContent, -1);
        boolean prepareResult = UnifixFileHelper.prepareNewApk(apkDirectory, newApkName, isSplitApk, splitApkLibSum);
        if (!prepareResult) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: new apk dir is not exist");
            return false;
        }

        // Assigned before the version and signature checks, so the field can hold a path even when
        // this run later returns false.
        apkPath = apkDirectory + File.separator + newApkName;

        // A missing old_apk_version_code defaults to -1, which a real installed version code
        // cannot equal, so the patch is refused.
        int oldApkVersionCode = UnifixFileHelper.getIntValue("old_apk_version_code", apkConfigContent, -1);
        int currentVersionCode = UnifixFileHelper.getVersionCode(application);
        if (oldApkVersionCode != currentVersionCode) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: old version code is different");
            // Failures from here through the signature checks mark application_match_failed as 1.
            // File, directory and config failures leave it at the 0 written at the start.
            applicationMatchFailed = 1;
            UnifixFileHelper.writeInfo(unifixDirectory, "application_match_failed", applicationMatchFailed);
            return false;
        }

        String oldApkVersionName = UnifixFileHelper.getStringValue("old_apk_version_name", apkConfigContent, "");
        String currentVersionName = UnifixFileHelper.getVersionName(application);
        // An empty recorded name is refused even if the installed version name is also empty.
        if (TextUtils.isEmpty(oldApkVersionName) || !oldApkVersionName.equals(currentVersionName)) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: old version name is different");
            applicationMatchFailed = 1;
            UnifixFileHelper.writeInfo(unifixDirectory, "application_match_failed", applicationMatchFailed);
            return false;
        }

        String bundleIdentifier = UnifixFileHelper.getStringValue("bundle_identifier", apkConfigContent, "");
        String packageName = UnifixFileHelper.getPackageName(application);
        if (TextUtils.isEmpty(bundleIdentifier) || !bundleIdentifier.equals(packageName)) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: package name is different");
            applicationMatchFailed = 1;
            UnifixFileHelper.writeInfo(unifixDirectory, "application_match_failed", applicationMatchFailed);
            return false;
        }

        String signMd5 = UnifixFileHelper.getStringValue("sign_md5", apkConfigContent, "");
        if (TextUtils.isEmpty(signMd5)) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: sign md5 is null");
            applicationMatchFailed = 1;
            UnifixFileHelper.writeInfo(unifixDirectory, "application_match_failed", applicationMatchFailed);
            return false;
        }
        // verifySignature gets a one-element list of expected digests plus the algorithm name. MD5
        // is checked first, then SHA1 with the same pattern, and both must match.
        List<String> signatureMd5List = new ArrayList<>();
        signatureMd5List.add(signMd5);
        boolean isVerifyMd5 = UnifixFileHelper.verifySignature(application, signatureMd5List, "MD5");
        if (!isVerifyMd5) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: sign md5 is not match");
            applicationMatchFailed = 1;
            UnifixFileHelper.writeInfo(unifixDirectory, "application_match_failed", applicationMatchFailed);
            return false;
        }

        String signSha1 = UnifixFileHelper.getStringValue("sign_sha1", apkConfigContent, "");
        if (TextUtils.isEmpty(signSha1)) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: sign sha1 is null");
            applicationMatchFailed = 1;
            UnifixFileHelper.writeInfo(unifixDirectory, "application_match_failed", applicationMatchFailed);
            return false;
        }
        List<String> signatureSha1List = new ArrayList<>();
        signatureSha1List.add(signSha1);
        boolean isVerifySHA1 = UnifixFileHelper.verifySignature(application, signatureSha1List, "SHA1");
        if (!isVerifySHA1) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: sign sha1 is not match");
            applicationMatchFailed = 1;
            UnifixFileHelper.writeInfo(unifixDirectory, "application_match_failed", applicationMatchFailed);
            return false;
        }

        // This is the same path stored in apkPath. The prepared APK file itself is what gets
        // handed to the resource loader.
        String directoryResources = apkDirectory + File.separator + newApkName;
        File resourcesDirectory = new File(directoryResources);
        if (!resourcesDirectory.exists()) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: directoryResources is not exist");
            return false;
        }

        String directorySo = apkDirectory + File.separator + "lib";
        File soDirectory = new File(directorySo);
        if (!soDirectory.exists()) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: directorySo is not exist");
            return false;
        }

        // At least one ABI the device supports must appear as an entry name under the patch's lib
        // directory.
        boolean canLoadSo = containsAnyFile(directorySo, Build.SUPPORTED_ABIS);
        if (!canLoadSo) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: not can load native library");
            return false;
        }

        // Resources are loaded last, so a patch refused at the lib checks leaves them untouched.
        boolean canLoadResource = UniHotFixResourceLoader.loadResources(application, directoryResources);
        if (!canLoadResource) {
            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: not can load resources");
            return false;
        }

        return true;
    }

    /**
     * Nothing is cached. Each call reruns every check and, on success, loads the resources again.
     */
    public boolean load(Application application) {
        return tryLoad(application);
    }

    /**
     * The local variable shadows the field. An empty string is returned whenever load fails, so
     * callers never see a path left over from a failed run.
     */
    public String getApkPath(Application application) {
        String apkPath = "";
        if (load(application)) {
            apkPath = this.apkPath;
        }
        return apkPath;
    }
}
