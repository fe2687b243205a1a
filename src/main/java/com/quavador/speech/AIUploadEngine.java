/*
 * Provides a separate native engine used to upload feedback JSON and to read the device id and
 * engine version. getInstance builds it once: cloud use off, Lua file copied from assets into the
 * app resource dir, engine created from the config string and a fixed option string sent. postJSON
 * passes the JSON bytes to aiengine_opt with option 5, while getDeviceId and getAiengineVersion
 * call options 6 and 1 into 64-byte buffers. Both lookups cache non-empty results in static
 * fields, so later calls skip the engine.
 */
package com.quavador.speech;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.EngineConfig;
import com.quavador.common.Logger;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 独立引擎实例，用于对外提供反馈日志
 */
public class AIUploadEngine {
    public static final String TAG = "AIUploadEngine";
    /**
     * Static, so option 10 is sent at most once per process, before the first device-id read.
     */
    private static boolean warmupFlag = false;
    /**
     * An empty value means not yet read, so a failed read is tried again on the next call.
     */
    private static String deviceId = "";
    private static String aiengineVersion = "";
    private AIEngine engine = null;
    private static AIUploadEngine instance = null;
    private EngineConfig config;

    private AIUploadEngine(Context context) {
        config = new EngineConfig(context, false, false);
    }

    /**
     * Setup happens only on the first call; the context passed in later calls is ignored.
     */
    public static AIUploadEngine getInstance(Context context) {
        if (instance == null) {
            instance = new AIUploadEngine(context);
            // This literal is non-empty and the engine was just assigned, so the check below
            // passes and these bytes are sent to the newly built engine.
            String resStoragePath = "NULL";
            instance.config.disableCloud();
            instance.engine = new AIEngine();
            // 将luapack文件从assets目录copy到应用程序自己的资源目录
            Util.copyResource(instance.config.getContext(), instance.config.getLuaFile());
            instance.config.setLuaPath(Util.getResourceDir(instance.config.getContext()) + File.separator + instance.config.getLuaFile());
            Logger.debug(TAG,instance.config.toString());
            instance.engine.createEngine(instance.config.toString(), instance.config.getContext());
            if (instance.engine != null && !TextUtils.isEmpty(resStoragePath)) {
                instance.engine.sendOption(resStoragePath.getBytes());
            }
        }
        return instance;
    }

    //反馈文件上传
    public void postJSON(JSONObject feedback) {
        if (engine != null && feedback != null){
            Logger.debug(TAG, "post:" + feedback.toString());
            byte[] input = feedback.toString().getBytes();
            // Only -1 is treated as failure, and the result is logged but never returned to the
            // caller.
            int uploadRet = AIEngine.aiengine_opt(engine.getEngineHandle(), 5, input, input.length);
            Logger.debug(TAG,"uploadRet: " + uploadRet);
            if (uploadRet == -1) {
                Logger.error(TAG, "upload result failed");
                return ;
            }
        } else{
            Logger.error(TAG, "post log failed!");
        }
    }

    public String getDeviceId(){
        byte[] deviceIdBytes;
        String result = "";
        if (!TextUtils.isEmpty(AIUploadEngine.deviceId)){
            return AIUploadEngine.deviceId;
        }
        if (engine != null) {

            // Warmup Options
            if (!warmupFlag) {
                byte[] motivate = new byte[1024];
                if (engine != null) {
                    AIEngine.aiengine_opt(engine.getEngineHandle(), 10, motivate, 1024);
                }
                // Set even when the option call fails, so it is not repeated.
                warmupFlag = true;
            }

            // Get DeviceId
            byte[] bytes = new byte[64];
            // Any ret other than -1 is taken as the count of bytes written; for example ret 16
            // copies bytes 0 to 15 and decodes them as UTF-8.
            int ret = AIEngine.aiengine_opt(engine.getEngineHandle(), 6, bytes, bytes.length);
            if (ret != -1) {
                deviceIdBytes = new byte[ret];
                System.arraycopy(bytes, 0, deviceIdBytes, 0, ret);
                result = Util.newUTF8String(deviceIdBytes);
                AIUploadEngine.deviceId = result;
                Logger.debug(TAG, result);
            } else {
                Logger.error(TAG, "opt: " + 6 + " not support!");
                result = "";
            }
        }
        return result;
    }

    public String getAiengineVersion() {

        byte[] versionBuffer;
        String result;
        String version = "";

        if (!TextUtils.isEmpty(AIUploadEngine.aiengineVersion)){
            return AIUploadEngine.aiengineVersion;
        }

        if (engine != null) {
            // Get AIEngine Version
            byte[] bytes = new byte[64];
            // The reply is JSON; only its version field is kept and cached, and a reply that fails
            // to parse or lacks the field yields an empty string.
            int ret = AIEngine.aiengine_opt(engine.getEngineHandle(), 1, bytes, bytes.length);
            if (ret != -1) {
                versionBuffer = new byte[ret];
                System.arraycopy(bytes, 0, versionBuffer, 0, ret);
                result = Util.newUTF8String(versionBuffer);
                Logger.debug(TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    version = jsonObject.getString("version");
                    AIUploadEngine.aiengineVersion = version;
                    result = version;
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "";
                }
            } else {
                Logger.error(TAG, "opt: " + 1 + " not support!");
                result = "";
            }
        } else {
            result = "";
        }
        return result;
    }
}
