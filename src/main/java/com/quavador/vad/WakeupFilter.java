/*
 * Forwards VAD and volume messages to a listener under the parent filter's rules, unchanged.
 */
package com.quavador.vad;

/**
 * SpeechEngine2（唤醒、合成、语法）的VAD和音量消息过滤器，规则与VadResultFilter相同
 */
public final class WakeupFilter extends VadResultFilter {

    public WakeupFilter(VadListener listener) {
        super(listener);
    }
}
