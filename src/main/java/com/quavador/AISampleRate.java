/*
 * Lists the sample rates the SDK accepts, each with its value in Hz.
 */
package com.quavador;

/**
 * 音频采样率
 */
public enum AISampleRate {
    SAMPLE_RATE_16K(16000);

    private final int value;

    AISampleRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
