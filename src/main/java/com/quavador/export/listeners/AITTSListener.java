package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 合成引擎回调接口，refer为speak时传入的标记
 */
public interface AITTSListener {

    /**
     * 初始化回调。
     *
     * @param status 0表示初始化成功，其余失败
     */
    void onInit(int status);

    /**
     * 合成出错回调
     */
    void onError(String refer, AIError error);

    /**
     * 开始播放合成的音频
     */
    void onReady(String refer);

    /**
     * 播放进度
     *
     * @param current   已播放的字节数
     * @param total     音频的总字节数
     * @param completed 是否已播放完
     */
    void onProgress(int current, int total, boolean completed);

    /**
     * 播放完成
     */
    void onCompletion(String refer);
}
