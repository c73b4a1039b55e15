/*
 * Maps an algorithm name to a hasher that turns a byte array into a lowercase hex string. The
 * MessageDigest algorithms share one base class, CRC32 uses java.util.zip, and the two xxHash
 * variants delegate to instances from XxHashingManager.
 */
package com.dev.downloader.hash;

import com.dev.downloader.utils.LogUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class HashBytesFactory {

    /**
     * Names match case-insensitively, so "SHA256" and "sha256" both give SHA-256. Any unrecognised
     * name, such as "md4", falls back to MD5, and a null name throws NullPointerException at the
     * first comparison.
     */
    public static HashBytesInterface createImpl(String name) {
        if (name.equalsIgnoreCase("sha1"))
            return new HashBytesSha1();
        else if (name.equalsIgnoreCase("sha256"))
            return new HashBytesSha256();
        else if (name.equalsIgnoreCase("sha512"))
            return new HashBytesSha512();
        else if (name.equalsIgnoreCase("crc") || name.equalsIgnoreCase("crc32"))
            return new HashBytesCrc();
        else if (name.equalsIgnoreCase("xxhash32") || name.equalsIgnoreCase("xxhash"))
            return new HashBytesXxHash32();
        else if (name.equalsIgnoreCase("xxhash64"))
            return new HashBytesXxHash64();
        else
            return new HashBytesMd5();
    }


    public static class HashBytesMDBase implements HashBytesInterface {
        protected MessageDigest digest;

        HashBytesMDBase(String name) {
            try {
                // If the platform lacks the algorithm, the failure is only logged and digest stays
                // null, which makes getResult return an empty string.
                digest = MessageDigest.getInstance(name);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.w("HashBytes-" + name, e + "");
            }
        }

        private String toHex(byte[] bytes) {
            BigInteger bi = new BigInteger(1, bytes);
            // BigInteger drops leading zero bytes, so the format pads to two hex digits per byte;
            // a 16-byte MD5 digest uses "%032X" and keeps any leading "0".
            return String.format("%0" + (bytes.length << 1) + "X", bi).toLowerCase();
        }

        public String getResult(byte[] bytes) {
            if (digest == null) return "";

            digest.update(bytes);
            // digest() also resets the MessageDigest, so the next call hashes only its own bytes.
            byte[] digestBytes = digest.digest();
            return toHex(digestBytes);
        }
    }


    public static class HashBytesMd5 extends HashBytesMDBase {
        HashBytesMd5() {
            super("MD5");
        }
    }

    public static class HashBytesSha1 extends HashBytesMDBase {
        HashBytesSha1() {
            super("SHA-1");
        }
    }

    public static class HashBytesSha256 extends HashBytesMDBase {
        HashBytesSha256() {
            super("SHA-256");
        }
    }

    public static class HashBytesSha512 extends HashBytesMDBase {
        HashBytesSha512() {
            super("SHA-512");
        }
    }

    public static class HashBytesCrc implements HashBytesInterface {
        private final CRC32 crc32 = new CRC32();

        public String getResult(byte[] bytes) {
            // The CRC32 is never reset, so a second call on the same instance continues over the
            // earlier bytes. The hex has no zero padding, so 0x00ABCDEF yields "abcdef".
            crc32.update(bytes);
            return Long.toHexString(crc32.getValue());
        }
    }

    public static class HashBytesXxHash32 implements HashBytesInterface {
        protected XxHashingInterface xxHashing;

        HashBytesXxHash32() {
            xxHashing = XxHashingManager.createInstance(32);
        }

        @Override
        public String getResult(byte[] bytes) {
            xxHashing.update(bytes, 0, bytes.length);
            return xxHashing.getResult();
        }
    }

    public static class HashBytesXxHash64 extends HashBytesXxHash32 {
        HashBytesXxHash64() {
            // The superclass constructor first creates a 32-bit instance, which this assignment
            // then replaces.
            xxHashing = XxHashingManager.createInstance(64);
        }
    }
}
