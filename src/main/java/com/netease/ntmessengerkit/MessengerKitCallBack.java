package com.netease.ntmessengerkit;

public interface MessengerKitCallBack {

    /**
     *
     * @param code 0打Log成功，1参数类型错误，2header不是json，3log json转化错误，4logUrl格式有误，5缺少必要参数，6未知错误
     */
    void onResult(int code);
}
