/*
 * Holds only string constants for the protocol code: a service upload address, request and JSON
 * key names, dialog text resource names, HTTP header names and values, and bundled launcher file
 * names. Since every field is a static final String set from a literal, Java inlines each value
 * into the classes that use it, so changing a value means recompiling those classes.
 */
package com.netease.ntunisdk.external.protocol;

public final class Const {

    public static final String PROTOCOL_CLASS_DOWNLOAD = "";
    public static final String PROTOCOL_CLASS_UPLOAD = "https://protocol-service.example/api/v1/class/upload";
    public static final String PROTOCOL_DEFAULT = "";

    public static final String PROTOCOL_DEFAULT_FILE_NAME = "unisdk_protocol_default_txt";

    public static final String PROTOCOL = "protocol";
    public static final String CLASS_LIST = "class_list";

    /**
     * These keys are lower-case and, where they go into JSON or maps, must match exactly, because
     * such keys are case-sensitive.
     */
    public static final String GAMEID = "gameid";
    public static final String PROJECT = "project";
    public static final String CHANNEL_ID = "channel_id";
    public static final String APP_KEY = "app_key";
    public static final String I18N = "i18n";
    public static final String ETAG = "ETag";
    /**
     * The curly braces are part of each token's value, so text being searched for a token must
     * contain the braces too.
     */
    public static final String ISSUER_TAG = "{issuer}";
    public static final String GAME_NAME_TAG = "{game_name}";

    /**
     * json每个字段信息
     */

    public static final String ID = "Id";
    /**
     * These PascalCase names must match the JSON field names exactly, including case.
     */
    public static final String HASH = "Hash";
    public static final String PROTOCOL_URL = "ProtocolUrl";
    public static final String TEXT_ALIGN = "TextAlign";
    public static final String PARENT_ID = "ParentId";
    public static final String VERSION_ID = "VersionId";
    public static final String IS_MINOR_CHANGE = "IsMinorChange";
    public static final String SUB_PROTOCOL = "SubProtocol";
    public static final String PREV_MAJOR_CHANGE_ID = "PrevMajorChangeId";
    public static final String FULL_TEXT_BASE64_HTTPS_URL = "FullTextBase64HttpsUrl";
    public static final String FULL_TEXT_UPDATE_BASE64_HTTPS_URL = "FullTextUpdateBase64HttpsUrl";
    public static final String FULL_TEXT_THANKS_BASE64_HTTPS_URL = "FullTextThanksBase64HttpsUrl";
    public static final String HASH_UPDATE = "HashUpdate";
    public static final String HASH_THANKS = "HashThanks";

    /**
     * These names share the unisdk_protocol_ prefix.
     */
    public static final String UNISDK_PROTOCOL_TITLE = "unisdk_protocol_title";
    public static final String UNISDK_PROTOCOL_CONFIRM = "unisdk_protocol_confirm";
    public static final String UNISDK_PROTOCOL_REJECT = "unisdk_protocol_reject";
    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_MSG = "unisdk_protocol_reject_confirm_msg";
    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_OK = "unisdk_protocol_reject_confirm_ok";
    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_BACK = "unisdk_protocol_reject_confirm_back";
    public static final String UNISDK_PROTOCOL_ACCEPT = "unisdk_protocol_accept";

    public static final String WEB_URL = "webURL";
    public static final String ON_PAGE_ERROR = "onPageError";

    /**
     * With Accept-Encoding set to gzip, the server may send a compressed body, which the reader
     * must then decompress.
     */
    public static final String ACCEPT_ENCODING_GZIP = "gzip";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * In standard HTTP, If-None-Match carries an earlier ETag and If-Modified-Since an earlier
     * Last-Modified value. The server answers 304 Not Modified when nothing has changed.
     */
    public static final String IF_NONE_MATCH = "If-None-Match";
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String LAUNCHER_LOCAL_PROTOCOL = "local_protocol_default.zip";
    public static final String LAUNCHER_LOCAL_PROTOCOL_DEFAULT = "default_protocol";
    public static final String LAUNCHER_LOCAL_DEFAULT_PROP = "protocol_launcher.json";

}
