package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 唤醒引擎对外回调接口。
 */
public interface AILocalWakeupDnnListener {

    /**
     * 当录音预处理结束，即将开始录音并识别时，回调
     */
    void onReadyForSpeech();

    /**
     * 该回调会把录音数据以数组形式返回给用户
     *
     * @param buffer 录音数据数组
     */
    void onBufferReceived(byte[] buffer);

    /**
     * 当recorder录音机释放时，该回调会被调用
     */
    void onRecorderReleased();

    /**
     * 音量变化回调
     *
     * @param rmsdb
     */
    void onRmsChanged(float rmsdb);

    /**
     * 唤醒成功回调函数。
     *
     * @param recordId 唤醒对应的录音ID
     * @param wakeupScore 唤醒评分
     * @param wakeupWord 唤醒词
     */
    void onWakeup(String recordId, double wakeupScore, String wakeupWord);

    /**
     * 错误回调函数。
     *
     * @param error 错误信息
     */
    void onError(AIError error);

    /**
     * 初始化回调。
     *
     * @param status 0表示初始化成功，其他为初始化失败
     */
    void onInit(int status);

    /**
     * 唤醒引擎停止回调。
     */
    void onWakeupEngineStopped();

}
