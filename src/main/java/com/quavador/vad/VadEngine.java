/*
 * Holds local VAD settings and turns them into a JSON object with keys enable, res, pauseTime,
 * sampleRate and, when set, param. prepareResource copies the model named by setModel out of
 * assets and points resourcePath at the copy. It must therefore run after setModel and before
 * toJson for res to hold that path.
 */
package com.quavador.vad;

import android.content.Context;

import com.quavador.AISampleRate;
import com.quavador.DeviceInfo;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

/**
 * 本地VAD配置：状态、尾点时长、模型资源，写入引擎配置的"vad"块
 */
public final class VadEngine {
    private static final String VERSION = "1.0.0";

    private int state = 0;
    /**
     * mode holds the pause time in milliseconds and is written under pauseTime; the default is
     * 500.
     */
    private int mode = 500;
    private String resourceName;
    private String resourcePath;
    private String param;
    private AISampleRate sampleRate = AISampleRate.SAMPLE_RATE_16K;

    public String getVersion() {
        return VERSION;
    }

    /**
     * @param state 1开启，0关闭
     */
    public void setEnabled(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * @param mode 尾点时长（毫秒）：静音持续这么久即判定语音结束
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * @param model 模型资源文件名
     */
    public void setModel(String model) {
        this.resourceName = model;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourcePath(String path) {
        this.resourcePath = path;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * 从assets拷贝模型资源到资源目录
     *
     * @return 0成功，-1资源不存在
     */
    public int prepareResource(Context context) {
        // On failure resourcePath keeps its previous value, which may be null or a path set
        // through setResourcePath.
        if (Util.copyResource(context, resourceName) == -1) {
            return -1;
        }
        resourcePath = Util.getResourceDir(context) + File.separator + resourceName;
        return 0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        DeviceInfo.put(json, "enable", state);
        DeviceInfo.put(json, "res", resourcePath);
        DeviceInfo.put(json, "pauseTime", mode);
        DeviceInfo.put(json, "sampleRate", sampleRate.getValue());
        // param is added only when it was set; the other four keys are always written.
        if (param != null) {
            DeviceInfo.put(json, "param", param);
        }
        return json;
    }
}
