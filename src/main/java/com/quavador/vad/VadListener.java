package com.quavador.vad;

/**
 * 接收引擎VAD消息的回调
 */
public interface VadListener {

    /** 检测到语音开始 */
    void onRecordVadStart();

    /** 检测到语音结束 */
    void onRecordVadEnd();

    /** 录音音量变化 */
    void onVolumeChanged(float volume);
}
