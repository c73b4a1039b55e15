package com.netease.ybuax;

import android.os.Build;
import android.util.Log;

import java.util.concurrent.Semaphore;

/**
 * Stand-in for the emulator-detection SDK (outside code; detection is a device check). Decides
 * emulator (1) or phone (0) from the device's Build properties on a background thread, keeps the
 * result (-1 before any detection) and releases {@link #Detectfinish} when done.
 */
public class Flagclass {
    public static int EB;
    public static String jfGameId = "";
    public static boolean uploadapk;
    public static Semaphore Detectfinish = new Semaphore(0);
    private static volatile int result = -1;

    public static void Startybuax(int eb) {
        new Thread(() -> {
            result = isEmulator() ? 1 : 0;
            Log.i("ybuax", "detection done: " + result);
            Detectfinish.release();
        }, "ybuax-detect").start();
    }

    public static int GetWnyklrieResult() {
        return result;
    }

    private static boolean isEmulator() {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || model.contains("Emulator") || model.contains("Android SDK built for")
                || hardware.equals("goldfish") || hardware.equals("ranchu")
                || String.valueOf(Build.PRODUCT).startsWith("sdk");
    }
}
