/*
 * Keeps one shared MicRecorder for all callers. A new one replaces it only when none exists or the
 * sample rate differs; intervalMs matters only then, and timeoutSec is unused.
 */
package com.quavador.recorder;

import com.quavador.AISampleRate;

/**
 * 创建录音机。麦克风只有一个，所有引擎共用同一个录音机，各自以AudioSink的身份登记
 */
public final class AudioRecorderFactory {
    private static MicRecorder recorder;

    private AudioRecorderFactory() {
    }

    /**
     * @param sampleRate 采样率
     * @param intervalMs 每次读取并送出的音频时长（毫秒）
     * @param timeoutSec 识别超时时间（秒），由引擎自己计时，录音机不使用
     * @return 该采样率的录音机
     */
    public static synchronized AudioRecorder createRecorder(AISampleRate sampleRate, int intervalMs, int timeoutSec) {
        if (recorder == null || recorder.getSampleRate() != sampleRate) {
            recorder = new MicRecorder(sampleRate, intervalMs);
        }
        return recorder;
    }
}
