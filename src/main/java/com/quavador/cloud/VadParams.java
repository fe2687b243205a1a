/*
 * Holds the VAD settings and writes them as vadEnable, vadPath and the optional keys, for merging
 * into a request. Each toJson call builds a new object.
 */
package com.quavador.cloud;

import com.quavador.DeviceInfo;

import org.json.JSONObject;

/**
 * 请求中的VAD参数，合并在请求配置的顶层，默认关闭
 */
public final class VadParams implements Cloneable {
	private boolean enabled = false;
	// "native"：本地引擎做VAD，"cloud"：云端做VAD
	private String modelPath = "";
	private int window = 0;
	private boolean legacyEnabled = false;

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setModelPath(String path) {
		this.modelPath = path;
	}

	public final String getModelPath() {
		return modelPath;
	}

	public final void setWindow(int window) {
		this.window = window;
	}

	public final void setLegacyEnabled(boolean legacy) {
		this.legacyEnabled = legacy;
	}

	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Always written as 1 or 0, together with the path, even when the path is still the empty
		// default.
		DeviceInfo.put(json, "vadEnable", enabled ? 1 : 0);
		DeviceInfo.put(json, "vadPath", modelPath);
		// Zero or a negative window leaves the key out.
		if (window > 0) {
			DeviceInfo.put(json, "vadWindow", window);
		}
		if (legacyEnabled) {
			DeviceInfo.put(json, "vadLegacy", 1);
		}
		return json;
	}

	@Override
	public final VadParams clone() throws CloneNotSupportedException {
		// A field copy is enough here, because every field is a primitive or a String.
		return (VadParams) super.clone();
	}
}
