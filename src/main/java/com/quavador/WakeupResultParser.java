/*
 * Tracks voice activity and wakeup scores across a stream of engine messages and turns them into
 * callbacks. onVadStart fires when vad_status 1 arrives outside a segment. onVadEnd fires when
 * status 2 closes a segment that has not woken up. onWakeupResult fires the first time wakeupValue
 * reaches 4 after a segment start. State lives in vadState and wakeupTriggered, so one instance
 * must receive the messages in order, and nothing here is synchronized.
 */
package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WakeupResultParser {

    public interface WakeupCallback {
        void onWakeupResult(AIResult result);
        void onVadStart();
        void onVadEnd(int wakeupV);
    }
    /**
     * 0 means outside speech, 1 means inside a segment, as tracked from vad_status; 2 means inside
     * a segment that has already woken up.
     */
    private int vadState = 0;
    /**
     * Package-visible so the AsrResultHandler subclass delivers through the same callback.
     */
    WakeupCallback callback;
    /**
     * Set by the first wakeup, and cleared only when a new segment starts from vadState 0, so
     * later high values are ignored until then.
     */
    private boolean wakeupTriggered = false;
    public WakeupResultParser(WakeupCallback callback) {
        this.callback = callback;
    }

    public void parseResult(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String recordId = jsonObject.optString("recordId","");
            JSONObject resultObject = jsonObject.getJSONObject("result");
            if (resultObject != null) {
                int vadstatus = resultObject.optInt("vad_status");
                // A missing wakeupValue defaults to 3, one below the threshold of 4, so a pure vad
                // message never triggers a wakeup.
                int wakeupValue = resultObject.optInt("wakeupValue", 3);
                // -1 marks eof as absent, which sends the last flag below to its fallback.
                int eof = resultObject.optInt("eof", -1);
                if (vadstatus == 1) {
                    Logger.debug("", "callback: vadstatus:" + vadstatus);
                    if (vadState == 0) {
                        Logger.debug("", "callback: mVadstatus" + vadState);
                        vadState = 1;
                        wakeupTriggered = false;
                        if (callback != null) {
                            Logger.debug("", "callback: onWakeupVadStart");
                            callback.onVadStart();
                        }
                    }
                } else if (vadstatus == 2) {
                    Logger.debug("", "callback: vadstatus:" + vadstatus);
                    if (vadState == 1) {
                        Logger.debug("", "callback: mVadstatus" + vadState);
                        vadState = 0;
                        if (callback != null) {
                            Logger.debug("", "callback: onWakeupVadEnd");
                            callback.onVadEnd( wakeupValue);
                        }
                    }
                    // Any status 2 returns to outside speech, including from vadState 2, so the
                    // next status 1 starts a fresh segment.
                    vadState = 0;
                }
                Logger.debug("", "callback:mVadStatus:" + vadState);
                Logger.debug("callback:", "callback:wakeupValue:" + wakeupValue);
                Logger.debug("callback:", "callback:vadStatus:" + vadstatus);
                Logger.debug("callback:", "callback:isWakeupRet:" + wakeupTriggered);
                Logger.debug("", "callback:eof:" + eof);

                // Example: values 4, 5, 4 in one segment give a single wakeup result. vadState 2
                // means a later status 1 of this segment starts nothing and its status 2 sends no
                // onVadEnd.
                if (wakeupValue >= 4 && !wakeupTriggered) {
                    wakeupTriggered = true;
                    vadState = 2;
                    final AIResult result = new AIResult();
                    // With eof absent the result is always last, because wakeupValue is at least 4
                    // in this branch; for example, eof 0 gives false, and a missing eof with value
                    // 5 gives true.
                    if (eof != -1) {
                        result.setLast(eof == 1);
                    } else {
                        result.setLast(wakeupValue > 3);
                    }
                    result.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
                    result.setResultObject(json);
                    result.setTimestamp(System.currentTimeMillis());
                    result.setRecordId(recordId);
                    if (callback != null) {
                        callback.onWakeupResult(result);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
