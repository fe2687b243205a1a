/*
 * Routes engine result JSON to a WakeupListener. Messages whose "result" carries both vad_status
 * and wakeupValue go through a WakeupResultParser, whose callbacks are forwarded to the listener,
 * while messages with rec or input become ASR results. The listener field is read at every
 * delivery, so it can be replaced after construction, and null silences delivery. Malformed JSON,
 * or JSON lacking "result", is caught and only printed.
 */
package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class WakeupHandler {

    public interface WakeupListener {
        void onAsrResult(AIResult result);
        void onRecVadStart();
        void onRecVadEnd(int wakeupV);
        void onWakeupResult(AIResult result);
    }

    WakeupListener listener;
    private WakeupResultParser resultHandler;

    public WakeupHandler(WakeupListener listener) {
        this.listener = listener;
        // The parser keeps vad and wakeup state across calls, so one instance lives as long as
        // this handler and must see every vad message in arrival order.
        resultHandler = new WakeupResultParser(new WakeupResultParser.WakeupCallback() {
            @Override
            public void onVadStart() {
                if (WakeupHandler.this.listener != null) {
                    WakeupHandler.this.listener.onRecVadStart();
                }
            }

            @Override
            public void onVadEnd(int wakeupV) {
                if (WakeupHandler.this.listener != null) {
                    WakeupHandler.this.listener.onRecVadEnd(wakeupV);
                }
            }

            @Override
            public void onWakeupResult(AIResult result) {
                if (WakeupHandler.this.listener != null) {
                    WakeupHandler.this.listener.onWakeupResult(result);
                }
            }
        });
    }

    public final void handleResult(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Logger.debug("TAG","wakeupAsrRetString:" + json);
            String recordId = jsonObject.optString("recordId", "");
            JSONObject resultObject = jsonObject.getJSONObject("result");
            if (resultObject != null) {
                int eof = resultObject.optInt("eof");
                // A message with both the vad fields and rec or input takes this branch only, so
                // no ASR result is produced for it.
                if (resultObject.has("vad_status") && resultObject.has("wakeupValue")) {
                    resultHandler.parseResult(json);
                } else if (resultObject.has("rec") || resultObject.has("input")) {
                    if (listener != null) {
                        AIResult result = new AIResult();
                        // eof defaults to 0 when absent, so only an explicit eof of 1 marks the
                        // final ASR result.
                        result.setLast(eof == 1);
                        result.setRecordId(recordId);
                        result.setResultObject(json);
                        result.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
                        result.setTimestamp(System.currentTimeMillis());
                        listener.onAsrResult(result);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
