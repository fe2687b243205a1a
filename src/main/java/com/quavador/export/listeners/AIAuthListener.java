package com.quavador.export.listeners;

/**
 * 授权激活回调接口
 */
public interface AIAuthListener {

    /**
     * 激活成功
     */
    void onAuthSuccess();

    /**
     * 激活失败
     *
     * @param reason 失败原因，一般为引擎返回的信息
     */
    void onAuthFailed(String reason);
}
