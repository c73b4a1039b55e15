/*
 * Encrypts chosen fields of a JSON record in place through AESUtil, by default header, logurl and
 * log, with the key MessengerKit last read from a record. decrypt reverses one field value with
 * the same key.
 */
package com.netease.ntmessengerkit.ShareUtils;

import com.netease.ntmessengerkit.MessengerKit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将JSON中的指定字段通过AES进行加密
 */

public class EncryptJsonContent {
    private static final String TAG = EncryptJsonContent.class.getSimpleName();

    public static JSONObject encrypt(String jsonString) {
        LogUtil.d(TAG, "encrypt: jsonString : " + jsonString);
        // The key is fetched at call time, so it belongs to whichever record last reached
        // startMessenger.
        return encrypt(jsonString, MessengerKit.getInstance().getHeheky());
    }

    public static JSONObject encrypt(String jsonString, String aesKey) {
        return encrypt(jsonString, aesKey, ShareConstants.HEADER, ShareConstants.LOGURL, ShareConstants.LOG);
    }

    /**
     * 加密Json中存在的指定字段
     * @param jsonString Json字符串
     * @param aesKey Base64编码的AES密钥
     * @param encryptArgs 需要加密的字段名
     * @return 加密后的Json对象，解析失败返回null
     */
    public static JSONObject encrypt(String jsonString, String aesKey, String... encryptArgs) {
        LogUtil.d(TAG, "encrypt: jsonString ; " + jsonString);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            for (String encrypArg : encryptArgs) {
                // Absent fields are skipped, not added. optString turns a non-string value into
                // its text before encryption, and the hex result replaces the plain value under
                // the same name.
                if(jsonObject.has(encrypArg)) {
                    jsonObject.putOpt(encrypArg, AESUtil.encrypt(aesKey, jsonObject.optString(encrypArg)));
                }
            }
            return jsonObject;
        } catch (JSONException e) {
            LogUtil.e(TAG, "encrypt JSONException : " + e.getMessage());
        }
        return null;
    }

    public static String decrypt(String content) {
        LogUtil.d(TAG, "decrypt: content = " + content);
        return decrypt(content, MessengerKit.getInstance().getHeheky());
    }

    public static String decrypt(String content, String aesKey) {
        LogUtil.d(TAG, "decrypt: content = " + content);
        return AESUtil.decrypt(aesKey, content);
    }
}
