package com.netease.ntunisdk.modules.base.call;

/** Stand-in for the modules framework's callback interface (outside code): the host's side. */
public interface IModulesCall {
    void extendFuncCall(String callType, String source, String moduleName, String data);
}
