/*
 * Holds one engine result: its type, record ID, arrival time, last-result flag and payload.
 * bundleResults turns JSON messages into a String payload and keeps any other type as raw bytes.
 * toString prints the payload.
 */
package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.Util;

/**
 * 引擎返回的一条结果：JSON文本或音频数据
 */
public class AIResult {
    /** 是否为本次请求的最后一条结果 */
    public boolean last = false;

    private int resultType;
    private Object resultObject;
    private String recordId;
    private long timestamp;

    /**
     * 由引擎回调构建结果，JSON类型的数据转为UTF-8文本，其它类型保留原始字节
     */
    public static AIResult bundleResults(int type, String recordId, byte[] data) {
        AIResult result = new AIResult();
        result.setResultType(type);
        result.setRecordId(recordId);
        result.setTimestamp(System.currentTimeMillis());
        // Only the JSON type is decoded as UTF-8. Every other type, including binary audio, keeps
        // the byte[] as it came.
        result.setResultObject(type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(data) : data);
        return result;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return JSON结果的文本
     */
    @Override
    public String toString() {
        // For a String payload this is the JSON text. For a null payload it is "null".
        return String.valueOf(resultObject);
    }
}
