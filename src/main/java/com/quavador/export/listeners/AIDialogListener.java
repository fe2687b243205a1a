package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * 对话识别回调接口
 */

public interface AIDialogListener {


    /**
     * 初始化回调。
     *
     * @param status  0表示初始化成功，其余失败
     */
    void onInit(int status);

    /**
     * 识别出错回调
     *
     * @param error 错误信息，可能来自本地或者云端
     */
    void onError(AIError error);

    /**
     * 该回调用户获取结果，如果last为true，说明该次识别结果已经到最后，否则还有
     *
     * @param results 识别结果
     */
    void onResults(AIResult results);

    /**
     * 该回调用户给出当前录音音量的通知
     *
     * @param rms 音量值
     */
    void onRmsChanged(float rms);

    /**
     * 当录音预处理结束，即将开始录音并识别时，回调
     */
    void onReadyForSpeech();

    /**
     * 当语音开始时，该回调会被调用
     */
    void onBeginningOfSpeech();

    /**
     * 当语音结束时，该回调会被调用
     */
    void onEndOfSpeech();

    /**
     * 当recorder录音机释放时，该回调会被调用
     */
    void onRecorderReleased();

    /**
     * 该回调会把录音数据以数组形式返回给用户
     *
     * @param buffer 录音数据数组
     */
    void onBufferReceived(byte[] buffer);

    /**
     * 当One Shot识别回退成普通识别模式时，该回调会被调用
     */
    void onNotOneShot();

}
