package com.netease.unisdk.gmbridge5.log;

/** Stand-in for the GM web SDK's log switch (outside code). */
public class NgLog {
    public static boolean isDebug;
}
