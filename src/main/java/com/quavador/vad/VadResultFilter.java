/*
 * Parses engine messages as JSON and passes VAD and volume messages to a VadListener, returning
 * whether the message was consumed. isIgnoredCloudResult applies the same key test to decide which
 * cloud messages to drop. Text that does not parse as a JSON object is never consumed.
 */
package com.quavador.vad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从引擎消息中取出VAD消息（{"vad_status":1}语音开始，2语音结束）和音量消息（{"volume":v}），
 * 交给VadListener，其余消息不处理
 */
public class VadResultFilter {
    private final VadListener listener;

    public VadResultFilter(VadListener listener) {
        this.listener = listener;
    }

    /**
     * @return true表示该消息是VAD或音量消息，已经处理，不再向后分发
     */
    public boolean filter(String json) {
        JSONObject message = parse(json);
        if (message == null) {
            return false;
        }
        // vad_status is checked first, so a message carrying both keys triggers only the VAD
        // callback.
        if (message.has("vad_status")) {
            // Other status values are still consumed without a callback; for example,
            // {"vad_status":0} returns true and calls nothing.
            int status = message.optInt("vad_status");
            if (status == 1) {
                listener.onRecordVadStart();
            } else if (status == 2) {
                listener.onRecordVadEnd();
            }
            return true;
        }
        if (message.has("volume")) {
            listener.onVolumeChanged((float) message.optDouble("volume"));
            return true;
        }
        return false;
    }

    /**
     * 云端引擎自己的VAD和音量消息被丢弃，以本地引擎的VAD为准
     */
    public static boolean isIgnoredCloudResult(String json) {
        JSONObject message = parse(json);
        return message != null && (message.has("vad_status") || message.has("volume"));
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json.trim());
        } catch (JSONException e) {
            return null;
        }
    }
}
