/*
 * Declares the callbacks an engine uses to report session stages (begin, ready, end, stop, cancel,
 * release), results, errors, volume, progress and raw audio.
 */
package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * 引擎提供的回调接口
 */
public interface EngineListener {

    void onBegin();

    void onReady();

    void onEnd();

    void onStop();

    void onCancel();

    void onResult(AIResult result);

    void onError(AIError error);

    void onRelease();

    void onVolumeChanged(float volume);

    void onProgress(int progress);

    //用于回调音频数据
    void onAudioData(byte[] data);
}
