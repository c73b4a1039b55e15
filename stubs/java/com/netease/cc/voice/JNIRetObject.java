package com.netease.cc.voice;

/** Stand-in for the CC voice engine's return record (outside native SDK). */
public class JNIRetObject {
    public String result = "";
    public int retVal;
}
