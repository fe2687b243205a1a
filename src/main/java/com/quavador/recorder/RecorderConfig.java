/*
 * Holds the global AudioRecord channel setting; MicRecorder derives its channel count from it.
 */
package com.quavador.recorder;

import android.media.AudioFormat;

/**
 * 录音机的声道配置
 */
public final class RecorderConfig {

    /** AudioRecord的声道配置，默认单声道 */
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    private RecorderConfig() {
    }
}
