/*
 * Loads the protection native libraries and prepares the files and settings a later loading stage
 * reads, ending in a LoaderConfig held by this object. The constructor sets context, cpuAbi,
 * unzipDir and oatDir first, because loadNativeLibs and the methods it calls read them. It then
 * loads libunisec (an extracted x86 copy when needed), swaps in a patch APK path when a patch
 * loads, copies assets/_ntcfg_.data to a private dex file, and may filter Build.SUPPORTED_ABIS.
 * LoaderPrefs keeps CRCs and OS build values between starts, so copies are redone only when the
 * source or system changes. Version and guard assets are read last and fall back to defaults on
 * failure.
 */
package com.netease.android.protect;

import protectutil.DeviceInfo;
import protectutil.FileUtils;
import protectutil.LibraryLoader;
import protectutil.LoaderPrefs;
import protectutil.Logger;
import protectutil.ReflectUtils;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.netease.ntunisdk.unifix.shell.PatchLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class UnisecLoader {
    private Context context;
    private String cpuAbi;
    private String unzipDir;
    /**
     * From Android O onward this lies inside unzipDir, so clearing unzipDir also clears it; before
     * O it is a sibling .opt directory.
     */
    private String oatDir;
    private String extraPath;
    private LoaderConfig config;

    public UnisecLoader(Context context, Application application, String apkpath) throws IOException {
        String nativeDir;
        boolean isOversea;
        String versionName;
        this.context = context;
        // getDir creates the private directory if it does not exist yet, so later files can be
        // written under it directly.
        nativeDir = this.context.getDir("ntp0", Context.MODE_PRIVATE).getAbsolutePath();
        cpuAbi = DeviceInfo.getProcessAbi(context);
        extraPath = "";
        // unzipDir ends with a slash, while oatDir does not.
        unzipDir = String.format("%s/.unzip/", nativeDir);
        oatDir = String.format("%s/.opt", nativeDir);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            oatDir = String.format("%s/.unzip/oat/%s", nativeDir, cpuAbi);
        }
        isOversea = false;
        // Must run after the directory and ABI fields above are set, since config extraction and
        // the ABI filter read them.
        loadNativeLibs(apkpath, nativeDir, application, sdkInt);
        try {
            String verCfg = readVersionAsset();
            JSONObject versionJson = new JSONObject(verCfg);
            versionName = versionJson.getString("version");
            // If the JSON has "version" but no "isOversea", getBoolean throws after versionName
            // was set, and the catch resets it to "0.0.0"; isOversea stays false.
            isOversea = versionJson.getBoolean("isOversea");
        } catch (Exception ignored) {
            versionName = "0.0.0";
        }

        // Used when the guard asset is missing; an empty asset instead gives null from readLine.
        String guardName = "g0_error";

        try {
            guardName = readGuardAsset();
        } catch (IOException ignored) {
        }

        boolean multipleApks = hasMultipleApks(this.context);

        // Retry count 1, timeout 5000 ms and max count -1 are fixed here, not read from any asset.
        config = new LoaderConfig(guardName, versionName, DeviceInfo.isSupported(context), nativeDir,
                this.unzipDir, this.oatDir, extraPath, cpuAbi, 1, 5000, -1, multipleApks, isOversea);
    }

    /**
     * 在x86设备上（且native库目录不是x86/x86_64时）提取unisec库，
     * 返回值中key为unisec，value为提取后的so路径
     */

    private Map<String, String> collectNativePaths(String nativeDir) {
        // An empty map means "no extracted copy", and loadNativeLibs then loads unisec by name.
        Map<String, String> paths = new HashMap<>();
        if (!DeviceInfo.getCpuAbi().contains("x86")) {
            return paths;
        } else if (isNativeDirForAbi(context, "x86") || isNativeDirForAbi(context, "x86_64")) {
            return paths;
        } else {
            // The file name follows the process bitness, e.g. "64" picks libunisec_x86_64.so; if
            // extraction fails the map holds null, which is treated the same as an absent key.
            paths.put("unisec", extractSo(nativeDir, "x86", DeviceInfo.getProcessBits(context).equals("64") ? "libunisec_x86_64.so" : "libunisec_x86.so"));
            Logger.debug("running on x86 platform, loading %s", paths.get("unisec"));
            return paths;
        }
    }

    private void copyStream(InputStream src, FileOutputStream dist) throws IOException {
        Logger.debug("begin copyTo");
        // Copies in 1 MiB chunks until read returns -1; neither stream is closed here, so callers
        // close both.
        byte[] buffer = new byte[1024 * 1024];
        for (int len = src.read(buffer); len != -1; len = src.read(buffer)) {
            dist.write(buffer, 0, len);
        }
        Logger.debug("end copyTo");
    }

    private void loadNativeLibs(String apkpath, String nativeDir, Application application, int sdkint) throws IOException {
        Map<String, String> libs = collectNativePaths(nativeDir);
        String unisecPath = libs.get("unisec");
        if (unisecPath == null) {
            LibraryLoader.loadLibrary("unisec");
        } else {
            Logger.debug("run on x86 platform, load x86 so!");
            System.load(unisecPath);
        }
        try {
            Logger.debug("load libandroidmainruns.so start!!");
            // Catching Throwable covers UnsatisfiedLinkError, so a missing androidmainruns library
            // does not stop startup.
            System.loadLibrary("androidmainruns");
        } catch (Throwable error) {
            Logger.debug("androidmainruns not found!!");
        }
        // KITKAT_WATCH is API 20, so patches are tried only on API 21 and later.
        if (sdkint > Build.VERSION_CODES.KITKAT_WATCH) {
            PatchLoader instance = PatchLoader.getInstance();
            if (instance.load(application)) {
                // Replacing apkpath makes extractConfigData read the config asset from the patch
                // APK instead of the installed one.
                apkpath = instance.getApkPath(application);
                Logger.debug("Using unfix patch, apkpath:%s", apkpath);
            }
        }
        String ntpDexPath1 = String.format("%s/.ntp.dex", nativeDir);
        String ntpDexPath2 = String.format("%s/.ntp2.dex", nativeDir);
        this.extractConfigData(apkpath, ntpDexPath1, ntpDexPath2);
        this.fixSupportedAbis();
    }

    private boolean hasMultipleApks(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        String apkDirectory = new File(context.getApplicationInfo().sourceDir).getParent();
        // True when the installed APK's directory has more than one entry; API levels below
        // Lollipop always report false.
        return FileUtils.listFiles(apkDirectory).length > 1;
    }

    /**
     * 判断应用的native库目录名是否对应指定的ABI
     */
    private boolean isNativeDirForAbi(Context context, String abi) {
        String dirName = "";
        // ABIs not listed leave dirName empty, which matches only a path ending in an empty
        // segment.
        if (abi.equals("armeabi") || abi.equals("armeabi-v7a")) {
            dirName = "arm";
        } else if (abi.equals("arm64-v8a")) {
            dirName = "arm64";
        } else if (abi.equals("x86")) {
            dirName = "x86";
        } else if (abi.equals("x86_64")) {
            dirName = "x86_64";
        }
        String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        Logger.debug("** find native path :%s", nativeDir);
        // For "/data/app/x/lib/arm64" the last segment is "arm64", so the check passes for
        // "arm64-v8a" and fails for "x86".
        String[] parts = nativeDir.split("/");
        return parts[parts.length - 1].equals(dirName);
    }

    private String readVersionAsset() throws IOException {
        // Only the first line is read, so the version JSON must sit on one line.
        InputStream src = context.getAssets().open("__version");
        InputStreamReader srcReader = new InputStreamReader(src);
        BufferedReader srcBuffer = new BufferedReader(srcReader);
        String line = srcBuffer.readLine();
        src.close();
        srcReader.close();
        srcBuffer.close();
        return line;
    }

    /**
     * 从apk的assets或lib目录中提取so，crc未变化时直接返回已有路径
     */
    private String extractSo(String nativeDir, String cpuAbi, String libName) {
        File libFile = new File(nativeDir, libName);
        try {
            String apkDir = context.getApplicationInfo().sourceDir;
            ZipFile apkFile = new ZipFile(apkDir);
            // The assets copy is preferred; lib/<abi>/ is only a fallback.
            ZipEntry libEntry = apkFile.getEntry("assets/" + libName);
            if (libEntry == null) {
                Logger.debug("%s not in asset try lib", libName);
                libEntry = apkFile.getEntry(String.format("lib/%s/%s", cpuAbi, libName));
            }
            if (libEntry == null) {
                Logger.warn("no suitable so find skip");
                // No path, so loadNativeLibs falls back to LibraryLoader.
                apkFile.close();
                return null;
            }
            // The CRC of the last copy is stored under the library file name; an equal CRC returns
            // the existing path without copying again.
            long oldCrc = LoaderPrefs.getLong(this.context, libName);
            long libCrc = libEntry.getCrc();
            if (oldCrc == libCrc) {
                apkFile.close();
                return libFile.toString();
            }
            Logger.debug("crc so not equal crc1=0x%08x crcEntry=0x%08x", oldCrc, libCrc);
            // Overwrites any earlier copy at the same path.
            FileOutputStream libOutput = new FileOutputStream(libFile);
            InputStream jis = apkFile.getInputStream(libEntry);
            InputStream bufferInput = new BufferedInputStream(jis);
            copyStream(bufferInput, libOutput);
            libOutput.close();
            bufferInput.close();
            apkFile.close();
            // The CRC is saved only after a full copy, so a copy interrupted by an IOException is
            // redone on the next start.
            LoaderPrefs.putLong(this.context, libName, libCrc);
        } catch (IOException e) {
            e.printStackTrace();
            // Null makes loadNativeLibs fall back to loading the library by name.
            return null;
        }
        Logger.debug("after extract so");
        return libFile.toString();
    }

    private String readGuardAsset() throws IOException {
        InputStream src = context.getAssets().open("unisec_guard");
        InputStreamReader srcReader = new InputStreamReader(src);
        BufferedReader srcBuffer = new BufferedReader(srcReader);
        String guard = srcBuffer.readLine();
        src.close();
        srcReader.close();
        srcBuffer.close();
        return guard;
    }

    /**
     * 32位进程运行在64位设备上时，从SUPPORTED_ABIS中移除首选的64位ABI
     */
    private void fixSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            // SUPPORTED_ABIS is ordered by preference, so element 0 is the device's first choice.
            String preferred = supportedAbis[0];
            // Example: ABIs ["arm64-v8a","armeabi-v7a","armeabi"], process ABI "armeabi-v7a",
            // native dir ".../arm" gives ["armeabi-v7a","armeabi"] after the loop.
            if (preferred.contains("64") && !cpuAbi.contains("64") && !isNativeDirForAbi(context, preferred)) {
                // The new length assumes the preferred ABI appears exactly once in the array.
                String[] newAbis = new String[supportedAbis.length - 1];

                int index = 0;
                for (String abi : supportedAbis) {
                    if (!abi.equals(preferred)) {
                        newAbis[index++] = abi;
                    }
                }
                // The static field is replaced by reflection, so later reads of
                // Build.SUPPORTED_ABIS in this process see the filtered array.
                ReflectUtils.setStaticField("android.os.Build", "SUPPORTED_ABIS", newAbis);
            }
        }
    }

    public LoaderConfig getConfig() {
        return config;
    }

    /**
     * Does nothing beyond opening and closing the zip when the APK has no assets/_ntcfg_.data
     * entry.
     */
    protected void extractConfigData(String apkPath, String dexPath, String secondDexPath) throws IOException {
        boolean changed;
        ZipFile zipFile = new ZipFile(apkPath);
        ZipEntry configEntry = zipFile.getEntry("assets/_ntcfg_.data");
        if (configEntry != null) {
            long lastCRC = LoaderPrefs.getLong(this.context, "crc");
            long currentCRC = configEntry.getCrc();
            long lastSDK = LoaderPrefs.getLong(this.context, "sdk_int");
            long currentSDK = Build.VERSION.SDK_INT;
            String osVersion = Build.VERSION.RELEASE;
            String lastVers = LoaderPrefs.getString(this.context, "incremental");
            String thisVers = Build.VERSION.INCREMENTAL;
            Logger.debug("crc1=%s,crc2=%s,sdkIntOld=%d,sdkIntNow=%d,incrementalOld=%s,incrementalNow=%s systemV=%s", Long.toHexString(lastCRC), Long.toHexString(currentCRC), lastSDK, currentSDK, lastVers, thisVers, osVersion);
            // A new config CRC, a new SDK level or a new incremental build string each force a
            // fresh copy; for example, a system update with the same APK still triggers one.
            if (lastCRC != currentCRC || currentSDK != lastSDK || !thisVers.equals(lastVers)) {
                changed = true;
            } else {
                changed = false;
            }
            if (changed) {
                // On an unsupported device nothing is copied and the prefs are left alone, so the
                // change is detected again on every start.
                if (DeviceInfo.isSupported(this.context)) {
                    Logger.debug("found crc different, recopy data");
                    InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(configEntry));
                    FileOutputStream fileOutputStream = new FileOutputStream(dexPath);
                    try {
                        copyStream(inputStream, fileOutputStream);
                    } finally {
                        fileOutputStream.close();
                        inputStream.close();
                        zipFile.close();
                    }
                    LoaderPrefs.putLong(this.context, "crc", currentCRC);
                    LoaderPrefs.putLong(this.context, "sdk_int", currentSDK);
                    LoaderPrefs.putString(this.context, "incremental", thisVers);
                    // Clears both output directories so nothing produced from the earlier copy is
                    // kept alongside the new one.
                    FileUtils.deleteRecursively(new File(this.unzipDir));
                    FileUtils.deleteRecursively(new File(this.oatDir));
                }
            }
            File file = new File(secondDexPath);
            if (!file.exists()) {
                // The second dex path only needs to exist; an empty file is created when absent
                // and never written here.
                file.createNewFile();
            }
            // Recreates the directories, which may have just been deleted, so they exist whenever
            // the config entry is present.
            new File(this.unzipDir).mkdirs();
            new File(this.oatDir).mkdirs();
        }
        zipFile.close();
    }

    /**
     * Plain holder built once by the constructor; its package-private fields are read directly by
     * code in the same package, and as an inner class each instance belongs to a UnisecLoader.
     */
    public class LoaderConfig {
        boolean hasMultipleApks;
        int maxCount;
        String guardName;
        String version;
        int retryCount;
        boolean isSupported;
        String extraPath;
        String oatDir;
        String rootDir;
        String unzipDir;
        String cpuAbi;
        int timeoutMs;
        boolean isOversea;

        LoaderConfig(String guardName, String version, boolean isSupported, String rootDir, String unzipDir, String oatDir,
                     String extraPath, String cpuAbi, int retryCount, int timeoutMs, int maxCount, boolean hasMultipleApks, boolean isOversea) {
            this.guardName = guardName;
            this.version = version;
            this.isSupported = isSupported;
            this.rootDir = rootDir;
            this.unzipDir = unzipDir;
            this.oatDir = oatDir;
            this.extraPath = extraPath;
            this.cpuAbi = cpuAbi;
            this.retryCount = retryCount;
            this.timeoutMs = timeoutMs;
            this.maxCount = maxCount;
            this.hasMultipleApks = hasMultipleApks;
            this.isOversea = isOversea;
        }
    }
}
