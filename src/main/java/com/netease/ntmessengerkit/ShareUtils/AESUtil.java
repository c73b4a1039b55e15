/*
 * Encrypts and decrypts text with AES in CFB mode without padding, using a Base64-encoded key and
 * a fresh random 16-byte IV for each message. Encryption writes the IV followed by the ciphertext
 * and turns it into an uppercase hex string. Decryption reverses this: hex to bytes, the first 16
 * bytes as IV, the rest as ciphertext, and the plaintext read as UTF-8. Failures are printed and
 * reported as null instead of thrown.
 */
package com.netease.ntmessengerkit.ShareUtils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * CFB works as a stream mode, so NoPadding handles any length and the ciphertext is as long as
     * the plaintext. An n-byte text becomes 2*(16+n) hex characters.
     */
    private static final String CipherMode = "AES/CFB/NoPadding";
    private static final String TAG = AESUtil.class.getSimpleName();


    /**
     * The decoded key must be 16, 24 or 32 bytes, otherwise init throws and null is returned.
     */
    private static byte[] encrypt(byte[] content, String key) {
        // 创建密码器
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        SecureRandom random = new SecureRandom();
        // A new IV on every call makes the same text encrypt differently each time. It is written
        // ahead of the ciphertext because decrypt needs it.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        SecretKeySpec keySpec;

        try {
            keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivParameter = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(CipherMode);
            // 初始化
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameter);

            byte[] result = cipher.doFinal(content);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(iv);
            outputStream.write(result);

            return outputStream.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encrypt(String key, String content) {
        byte[] contentText = null;
        try {
            contentText = content.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byte2hex(encrypt(contentText, key));
    }

    /**
     * Copies data[start..end) into a new array, and returns null when end is less than start.
     */
    private static byte[] copyOfRange(byte data[], int start, int end) {
        int resultlen = end - start;
        if(resultlen < 0)
        {
            return null;
        }
        byte[] de_bytes = new byte[resultlen];
        for(int j = 0 ; j < resultlen ; j++)
        {
            de_bytes[j] = data[j+start];
        }
        return de_bytes;
    }
    /**
     * 解密
     * @param content 前16字节为IV的密文
     * @param key Base64编码的密钥
     * @return 明文，失败返回null
     */
    private static byte[] decrypt(byte[] content, String key) {


        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        byte[] iv = new byte[16];
        IvParameterSpec ivParameter = null;
        try {
            // Input shorter than 16 bytes, or none, ends in the catch below.
            System.arraycopy(content,0,iv,0,16);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance(CipherMode);
            ivParameter = new IvParameterSpec(iv);
            // 初始化
            cipher.init(Cipher.DECRYPT_MODE, keySpec,ivParameter);
            // The ciphertext starts just after the 16 IV bytes.
            byte[] contentText = copyOfRange(content,16,content.length);
            byte[] result = cipher.doFinal(contentText);

            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Bad hex is printed and null is passed on, so decrypt fails inside its catch and returns
     * null.
     */
    public static String decrypt(String key, String content) {
        byte[] contentText = null;
        try {
            contentText = hex2byte(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] result = decrypt(contentText, key);
        if(result == null)
        {
            return null;
        }
        String resultStr = null;
        try {
            resultStr = new String(result,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * Each byte becomes two hex digits. Example: -1 plus 256 gives 255, written "ff"; 10 gives "a"
     * padded to "0a"; the whole string is uppercased at the end.
     */
    private static String byte2hex(byte[] buf) {// 二进制转字符串

        StringBuilder hexString = new StringBuilder(buf.length * 2);

        for (int i = 0; i < buf.length; i++) {

            int intTmp = buf[i];

            // 把负数转换为正数

            while (intTmp < 0) {

                intTmp = intTmp + 256;

            }

            // 小于0F的数需要在前面补0

            if (intTmp < 16) {

                hexString.append("0");

            }

            hexString.append(Integer.toString(intTmp, 16));

        }

        return hexString.toString().toUpperCase();

    }

    /**
     * Null or a string shorter than 2 gives an empty array. An odd length drops the last
     * character: "0AF" gives the single byte 0x0A.
     */
    private static byte[] hex2byte(String hexStr) {

        if (hexStr == null || hexStr.length() < 2) {

            return new byte[0];

        }

        hexStr = hexStr.toLowerCase();

        int l = hexStr.length() / 2;

        byte[] result = new byte[l];

        for (int i = 0; i < l; ++i) {

            String tmp = hexStr.substring(2 * i, 2 * i + 2);

            result[i] = (byte) (Integer.parseInt(tmp, 16) & 0xFF);

        }

        return result;

    }
}
