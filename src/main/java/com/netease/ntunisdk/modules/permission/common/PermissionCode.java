/*
 * Enumerates the permission module's response statuses, each pairing a numeric code with a Chinese
 * description, exposed through public final fields and matching getters.
 */
package com.netease.ntunisdk.modules.permission.common;

/**
 * <p>
 *      权限模块响应状态码
 * </p>
 *
 */
public enum PermissionCode {
    /**
     *  json数据格式错误
     */
    JSON_ERROR(-2, "传入Json格式错误"),
    /**
     *  调用失败
     */
    FAILURE(-1, "调用失败"),
    /**
     *  调用成功
     */
    SUCCESS(0, "调用成功"),
    /**
     *  方法不存在
     */
    NO_EXIST_METHOD(1, "方法不存在 (channel下methodId不存在)"),

    /**
     *  参数错误 （是否必填、类型错误）
     */
    PARAM_ERROR(2, "参数错误（是否必填、类型错误）"),

    /**
     *  账号未登录
     */
    NO_LOGIN(3, "账号未登录"),

    /**
     *  未知错误
     */
    UNKNOWN_ERROR(10000, "未知错误")
    ;

    /**
     * Codes are not contiguous: failures are negative, success is 0, specific errors are small
     * positives, and UNKNOWN_ERROR sits apart at 10000.
     */
    public final int code;
    public final String msg;

    PermissionCode(int code, String msg){
        this.code = code;
        this.msg = msg;
    }

    /**
     * 获取响应的Code
     * @return 响应的code
     */
    public int getCode(){
        return code;
    }

    /**
     * 获取响应的事件描述
     * @return 事件描述
     */
    public String getMsg(){
        return msg;
    }



}
