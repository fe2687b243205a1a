/*
 * Copies device identity into a RecognizerConfig and wraps ASR and TTS results into upload records
 * posted through AIUploadEngine. uploadDeviceInfo fills the profile, device name, product, app and
 * user fields. Each upload method adds source, time, deviceId and the config's JSON. It then moves
 * the raw result into the "log" of a new result object and posts the record.
 */
package com.quavador.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quavador.EngineConfig;
import com.quavador.DeviceInfo;
import com.quavador.speech.AIUploadEngine;
import com.quavador.speech.RecognizerConfig;
import com.quavador.tts.SpeechConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills device information into configs and uploads results.
 */
public final class UploadUtil {
    private static String TAG = "UploadUtil";

    /**
     * Each optional identifier is set only when non-empty, so the config keeps its earlier value
     * otherwise. The app id and server URL are set unconditionally.
     */
    public static void uploadDeviceInfo(Context context, RecognizerConfig config) {
        String deviceId = AIUploadEngine.getInstance(context).getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            config.setProfileId(deviceId);
        }

        String deviceName = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // If the default telephony service is missing or reports no device id, the "phone1"
        // service is asked instead. If that service is absent, deviceName stays null.
        if (telephonyManager == null || TextUtils.isEmpty(telephonyManager.getDeviceId())) {
            telephonyManager = (TelephonyManager) context.getSystemService("phone1");
        }
        if (telephonyManager != null) {
            deviceName = telephonyManager.getDeviceId();
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = "";
        } else {
            deviceName = deviceName.trim();
        }
        if (!TextUtils.isEmpty(deviceName)) {
            config.setDeviceName(deviceName);
        }

        // The product id prefers DeviceInfo's MAC address. Otherwise it uses the Wi-Fi
        // connection's MAC with colons removed, e.g. aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
        String productid = DeviceInfo.getMacAddress();
        if (TextUtils.isEmpty(productid)) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            String mac = null;
            if (wi != null && !TextUtils.isEmpty(wi.getMacAddress())) {
                mac = wi.getMacAddress().trim();
            }
            if (mac != null) {
                mac = mac.replace(":", "");
            }
            productid = mac;
        }
        if (!TextUtils.isEmpty(productid)) {
            config.setProductId(productid);
        }

        String appid = DeviceInfo.getAppId(context);
        config.setAppId(appid);

        // The engine version string is stored in the user id field.
        String versionName = AIUploadEngine.getInstance(context).getAiengineVersion();
        if (!TextUtils.isEmpty(versionName)) {
            config.setUserId(versionName);
        }

        // The server URL field receives a fixed string.
        config.setServerUrl("2.1.2");
    }


    /**
     * Expects json to already hold a "result" entry. Its string form becomes the "log" of a
     * wrapper flagged isMixAsrResult "1". Nothing happens when either config is null.
     */
    public static void uploadMixAsrResultJson(JSONObject json, EngineConfig engineConfig,
                                              RecognizerConfig config) {
        Logger.log(TAG, "uploadMixAsrResultJson");
        if (engineConfig != null && config != null) {
            // If any put or the get of "result" throws JSONException, the rest of the rewrite is
            // skipped. The partly updated json is still logged and posted.
            try {
                json.put("source", "ADAPT_AIENGINE");
                json.put("time", Util.getCurrentTimeStamp());
                json.put("deviceId", AIUploadEngine.getInstance(engineConfig.getContext()).getDeviceId());
                json.put("params", config.toJson());
                JSONObject newResult = new JSONObject();
                newResult.put("isMixAsrResult", "1");
                newResult.put("log", json.get("result").toString());
                newResult.put("type", "input_aiengine");
                // clientTime is epoch milliseconds as a string, kept alongside the "time" field
                // from Util.
                newResult.put("clientTime", String.valueOf(System.currentTimeMillis()));
                json.remove("result");
                json.put("result", newResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.log(TAG, json.toString());
            AIUploadEngine.getInstance(engineConfig.getContext()).postJSON(json);
        }
    }

    /**
     * Same wrapping as the mixed variant, but without the isMixAsrResult flag.
     */
    public static void uploadCloudAsrResultJson(JSONObject json, EngineConfig engineConfig,
                                                RecognizerConfig config) {
        Logger.log(TAG, "uploadCloudAsrResultJson");
        if (engineConfig != null && config != null) {
            try {
                json.put("source", "ADAPT_AIENGINE");
                json.put("time", Util.getCurrentTimeStamp());
                json.put("deviceId", AIUploadEngine.getInstance(engineConfig.getContext()).getDeviceId());
                json.put("params", config.toJson());
                JSONObject newResult = new JSONObject();
                newResult.put("log", json.get("result").toString());
                newResult.put("type", "input_aiengine");
                newResult.put("clientTime", String.valueOf(System.currentTimeMillis()));
                json.remove("result");
                json.put("result", newResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.log(TAG, json.toString());
            AIUploadEngine.getInstance(engineConfig.getContext()).postJSON(json);
        }
    }

    /**
     * Builds a new record keyed by recordId. Its log is a JSON string holding the config's format
     * under refText, typed output_aiengine. engineConfig and speechConfig must be non-null here,
     * because they are dereferenced without a check.
     */
    public static void uploadTtsJson(EngineConfig engineConfig, SpeechConfig speechConfig,
                                     String recordid) {
        Logger.log(TAG, "uploadTtsJson");
        JSONObject json = new JSONObject();
        try {
            json.put("recordId", recordid);
            json.put("source", "ADAPT_AIENGINE");
            json.put("time", Util.getCurrentTimeStamp());
            json.put("deviceId", AIUploadEngine.getInstance(engineConfig.getContext()).getDeviceId());
            json.put("params", speechConfig.toJson());
            JSONObject refTextJson = new JSONObject();
            refTextJson.put("refText", speechConfig.getFormat());
            JSONObject newResult = new JSONObject();
            newResult.put("log", refTextJson.toString());
            newResult.put("type", "output_aiengine");
            newResult.put("clientTime", String.valueOf(System.currentTimeMillis()));
            json.put("result", newResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.log(TAG, json.toString());
        AIUploadEngine.getInstance(engineConfig.getContext()).postJSON(json);
    }
}
