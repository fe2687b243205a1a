/*
 * Reads the "result" object of an engine message. For input that is not JSON, or that lacks
 * "result", it uses an empty object, so every getter returns its default instead of failing.
 */
package com.quavador.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析引擎结果消息中 result 对象的 eof、conf、sem 和 semantics 字段
 */
public final class JSONResultParser {
    private JSONObject result;

    public JSONResultParser(String json) {
        try {
            result = new JSONObject(json).optJSONObject("result");
        } catch (JSONException e) {
            Logger.warn("JSONResultParser", "not a json result: " + json);
        }
        if (result == null) {
            result = new JSONObject();
        }
    }

    /**
     * @return 1表示最后一条结果，缺省为0
     */
    public int getEof() {
        // For example, {"result":{"eof":1,"conf":0.82}} gives 1 here, 0.82 from getConf, and null
        // from getSem.
        return result.optInt("eof", 0);
    }

    /**
     * @return 本地识别结果的置信度，缺省为0
     */
    public double getConf() {
        return result.optDouble("conf", 0);
    }

    /**
     * @return 本地识别结果的语义，没有时为null
     */
    public JSONObject getSem() {
        return result.optJSONObject("sem");
    }

    /**
     * @return 云端结果的语义，没有时为null
     */
    public JSONObject getSemantics() {
        return result.optJSONObject("semantics");
    }
}
