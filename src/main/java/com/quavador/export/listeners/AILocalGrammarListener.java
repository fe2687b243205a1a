package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 本地语法编译引擎回调接口
 */
public interface AILocalGrammarListener {

    /**
     * 初始化回调。
     *
     * @param status 0表示初始化成功，其余失败
     */
    void onInit(int status);

    /**
     * 编译出错回调
     *
     * @param error 错误信息
     */
    void onError(AIError error);

    /**
     * 解码网络编译完成回调
     *
     * @param recordId 本次编译的录音ID
     * @param path     解码网络文件的路径
     */
    void onUpdateCompleted(String recordId, String path);
}
