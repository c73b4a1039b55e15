/*
 * Collects one link check's settings and measurements through setters and serialises them as a
 * JSON object in toString. Only times is guarded by the object's lock, so round trips can be added
 * from one thread while another reads a copy.
 */
package com.netease.pharos.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One link check's result: what was checked, each packet's round-trip time (in 1/100 ms), the
 * average round trip (ms), the loss (percent) and the address reached.
 */
public class CheckResult {
    private int protocol;
    private int packetCount;
    private int packetBytesCount;
    private String ip;
    private int mPort;
    private String mExtra;
    private String mRegion;
    private final List<Integer> times = new ArrayList<>();
    private String mAvgRtt;
    private String mLoss;

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setPacketCount(int packetCount) {
        this.packetCount = packetCount;
    }

    public void setPacketBytesCount(int packetBytesCount) {
        this.packetBytesCount = packetBytesCount;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public void setmPort(int port) {
        this.mPort = port;
    }

    public int getmPort() {
        return mPort;
    }

    public void setmExtra(String extra) {
        this.mExtra = extra;
    }

    public void setmRegion(String region) {
        this.mRegion = region;
    }

    /**
     * Synchronized with getTimes, so an add never interleaves with the copy being taken.
     */
    public synchronized void addTime(int time) {
        times.add(time);
    }

    public synchronized List<Integer> getTimes() {
        // Returns a copy, so callers cannot change the stored list and a later add cannot disturb
        // their iteration.
        return new ArrayList<>(times);
    }

    public void setmAvgRtt(String avgRtt) {
        this.mAvgRtt = avgRtt;
    }

    public String getmAvgRtt() {
        return mAvgRtt;
    }

    public void setmLoss(String loss) {
        this.mLoss = loss;
    }

    public String getmLoss() {
        return mLoss;
    }

    @Override
    public String toString() {
        try {
            // JSONObject.put with a null value removes that key, so null string fields such as ip
            // or extra are simply absent from the output.
            return new JSONObject().put("protocol", protocol).put("ip", ip).put("port", mPort)
                    .put("count", packetCount).put("size", packetBytesCount).put("times", new JSONArray(getTimes()))
                    .put("avgRtt", mAvgRtt).put("loss", mLoss).put("extra", mExtra).put("region", mRegion).toString();
        } catch (Exception e) {
            // On a serialisation failure the plain Object form (class name and hash) is returned
            // instead of JSON.
            return super.toString();
        }
    }
}
