/*
 * Carries an error code, a message and an optional record ID. It can be built from a code and a
 * message, or parsed from an engine error message in JSON, and it prints itself back as JSON.
 */
package com.quavador;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引擎或SDK产生的错误信息
 */
public class AIError {
    /** 引擎报告的网络错误 */
    public static final int ERR_NETWORK = 70911;

    private int errId;
    private String error;
    private String recordId;

    public AIError(int errId, String error) {
        this.errId = errId;
        this.error = error;
    }

    /**
     * 由引擎的错误消息构建，例如 {"recordId":"..","errId":70904,"error":"..."}
     *
     * @param json     引擎的错误消息
     * @param recordId 出错请求的录音ID
     */
    public AIError(String json, String recordId) {
        // Unlike the two-argument constructor, which leaves recordId null, this one keeps the
        // record ID it is given.
        this.recordId = recordId;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing errId becomes -1 and a missing error field keeps the whole message. For
            // example, {"errId":70911} gives code 70911, the raw text as error, and
            // isNetWorkError() true.
            errId = jsonObject.optInt("errId", -1);
            error = jsonObject.optString("error", json);
        } catch (JSONException e) {
            // Text that is not JSON becomes code -1, with the text itself as the error.
            errId = -1;
            error = json;
        }
    }

    public int getErrId() {
        return errId;
    }

    public String getError() {
        return error;
    }

    public boolean isNetWorkError() {
        return errId == ERR_NETWORK;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        DeviceInfo.put(json, "errId", errId);
        DeviceInfo.put(json, "error", error);
        // recordId appears in the output only when one was given.
        if (recordId != null) {
            DeviceInfo.put(json, "recordId", recordId);
        }
        return json.toString();
    }
}
