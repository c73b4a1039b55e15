/*
 * Holds one submitlog row in memory, one field per table column, filled by DatabaseManager's
 * queries and read by SubmitDataUtil.submit.
 */
package com.netease.ntmessengerkit.database;

public class SubmitLogTable {

    /**
     * 0 in the unfilled record returned for an empty table.
     */
    private int ID;

    private String source;

    private String log;

    /**
     * 0 marks the rows that firstQuery may return.
     */
    private int cached;

    /**
     * query returns the oldest row with 1 here before any other row.
     */
    private int realtime;

    /**
     * 1 lets submit start an HTTPDNS lookup for Orbit or Pharos sources.
     */
    private int httpdns;

    private String header;

    private String logurl;

    public String getLogurl() {
        return logurl;
    }

    public void setLogurl(String logurl) {
        this.logurl = logurl;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public int getCached() {
        return cached;
    }

    public void setCached(int cached) {
        this.cached = cached;
    }

    public int getRealtime() {
        return realtime;
    }

    public void setRealtime(int realtime) {
        this.realtime = realtime;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public int getHttpdns() {
        return httpdns;
    }

    public void setHttpdns(int httpdns) {
        this.httpdns = httpdns;
    }

}
