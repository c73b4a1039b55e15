/*
 * Holds shared constants for module code: a version string, a metadata key prefix, a
 * missing-module status code and call-origin labels.
 */
package com.elravo.sdk.modules.base;

public final class Constant {
    public static final String VERSION = "1.1.0";

    public static final String METADATA_MODULE_PREFIX = "uni_module_";

    public static final int MODULE_NOT_EXIST = 20000;

    public static final String INNER_CALL = "inner";
    public static final String NATIVE_CALL = "native";
    public static final String JNI_CALL = "jni";
}
