package com.netease.ntunisdk.modules.permission.core;

/**
 * 权限回调
 */
public interface PermissionListener {
    /**
     * 权限请求的回调方法
     *
     * @param permissions 请求的权限名称
     * @param grantResults 权限请求的平台侧权限结果
     */
    void onPermissionResult(String permissions, int[] grantResults);
}
