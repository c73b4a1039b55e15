package protectutil;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.Arrays;

/** The device's and the process's ABI, as the protection shell needs them. */
public class DeviceInfo {
    private static final String[] SHELL_ABIS = {"armeabi-v7a", "arm64-v8a", "x86", "x86_64"};

    /** The ABI this process runs: the first ABI of its bitness. */
    public static String getProcessAbi(Context context) {
        // Use the list for this process's bitness: a 32-bit process on a 64-bit device needs
        // 32-bit libraries.
        String[] abis = Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        // An empty list falls back to the device's preferred ABI.
        return abis.length > 0 ? abis[0] : getCpuAbi();
    }

    public static String getProcessBits(Context context) {
        return Process.is64Bit() ? "64" : "32";
    }

    /** The device's preferred ABI. */
    public static String getCpuAbi() {
        // An empty string when the device reports no ABI.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /** The shell has a library for the process's ABI. */
    public static boolean isSupported(Context context) {
        // Exact string match against the four shell ABIs.
        return Arrays.asList(SHELL_ABIS).contains(getProcessAbi(context));
    }
}
