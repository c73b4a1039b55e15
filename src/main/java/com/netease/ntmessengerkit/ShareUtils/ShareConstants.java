/*
 * Field names shared by record validation, encryption and storage, plus the database name, table
 * name, user name and version string.
 */
package com.netease.ntmessengerkit.ShareUtils;

public class ShareConstants {

    /*
    * 填写具体的字段
    * */
    public static final String ID = "ID";
    public static final String SOURCE = "source";
    /**
     * header, logurl and log are the fields EncryptJsonContent encrypts by default.
     */
    public static final String HEADER = "header";
    public static final String LOGURL = "logurl";
    public static final String LOG = "log";
    /**
     * cached, realtime and httpdns must hold Integer values and default to 0 when absent.
     */
    public static final String CACHED = "cached";
    public static final String REALTIME = "realtime";
    public static final String HTTPDNS = "httpdns";

    public static final String DB_NAME = "messengerdb";
    public static final String TABLE_NAME = "submitlog";
    public static final String USE_NAME = "unisdk";

    /**
     * The most rows the log table keeps.
     */
    public static final int MAX_ROW_SIZE = 2000;

    public static final String Version = "1.1.2";


}
