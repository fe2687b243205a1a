/*
 * Provides JSON helpers that catch JSONException so that callers need no try blocks, plus device
 * lookups for the MAC address and the app ID. The parameter classes write all their request fields
 * through put and merge.
 */
package com.quavador;

import android.content.Context;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息，以及不抛出JSONException的JSON读写工具
 */
public class DeviceInfo {

    /**
     * A failed put is printed and skipped, so the key is left unchanged.
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void remove(JSONObject json, String key) {
        json.remove(key);
    }

    /**
     * 将source的所有字段写入target，同名字段被覆盖
     */
    public static void merge(JSONObject target, JSONObject source) {
        // Values are copied by reference. Nested JSONObject or JSONArray values end up shared by
        // target and source.
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(target, key, source.opt(key));
        }
    }

    /**
     * 引擎消息是否为错误消息，即带有errId字段
     */
    public static boolean isError(String json) {
        try {
            // Checks only that an errId key is present. Text that is not JSON counts as not an
            // error.
            return new JSONObject(json).has("errId");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * 无线或有线网卡的MAC地址，去掉分隔符，例如aabbccddeeff；没有时为空串
     */
    public static String getMacAddress() {
        // wlan0 is tried before eth0. The first interface that has a non-empty hardware address
        // wins.
        for (String name : new String[]{"wlan0", "eth0"}) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(name);
                byte[] mac = ni == null ? null : ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two lowercase hex digits, negative bytes included: -86
                        // gives "aa".
                        builder.append(String.format("%02x", b));
                    }
                    return builder.toString();
                }
            } catch (SocketException e) {
                // A lookup failure on one interface moves on to the next name rather than ending
                // the search.
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 应用的ID，即包名
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
