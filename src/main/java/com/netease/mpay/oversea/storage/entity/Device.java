package com.netease.mpay.oversea.storage.entity;

/** This device, as the account server knows it. */
public class Device {
    public final String id;

    public Device(String id) {
        // Storage.Devices makes this id on first use as a random UUID string.
        this.id = id;
    }
}
