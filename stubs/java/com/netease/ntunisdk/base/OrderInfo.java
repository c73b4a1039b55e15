package com.netease.ntunisdk.base;

/** Stand-in for the SDK framework's order record (outside code); the plug-ins only pass it on. */
public class OrderInfo {
    public String productId;
}
