package com.netease.ntunisdk.cpubound;

/**
 * Stand-in for the CPU-binding library (outside code; binding threads to cores is a device matter):
 * it binds nothing and says so by returning false.
 */
public class CpuBound {
    public static boolean bindToLowerCpu() {
        return false;
    }

    public static boolean bindToHigherCpu() {
        return false;
    }
}
