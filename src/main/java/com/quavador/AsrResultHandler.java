/*
 * Wraps any message that carries a "result" object into a final JSON AIResult and hands it to the
 * inherited callback's onWakeupResult, skipping the parent's vad tracking and wakeup threshold.
 * Malformed JSON, or a missing "result" key, makes getJSONObject throw; the exception is printed
 * and nothing is delivered.
 */
package com.quavador;

import com.quavador.common.AIConstant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理asr最终结果
 */
public final class AsrResultHandler extends WakeupResultParser {

    public AsrResultHandler(WakeupCallback callback) {
        super(callback);
    }

    @Override
    public final void parseResult(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String recordId = jsonObject.optString("recordId", "");
            if (jsonObject.getJSONObject("result") != null) {
                final AIResult result = new AIResult();
                // Always last, unlike the parent, which derives the flag from eof.
                result.setLast(true);
                result.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
                result.setResultObject(json);
                result.setTimestamp(System.currentTimeMillis());
                result.setRecordId(recordId);
                if (callback != null) {
                    callback.onWakeupResult(result);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
