/*
 * Builds the request's "app" block as one JSONObject that each setter adds a key to. toJson hands
 * out that live object, so later changes to it reach the request.
 */
package com.quavador.cloud;

import com.quavador.DeviceInfo;

import org.json.JSONObject;

/**
 * 请求中的"app"块：应用和设备信息
 */
public final class AppParams implements Cloneable {
	private JSONObject json = new JSONObject();

	public final void setAppKey(String appKey) {
		DeviceInfo.put(json, "appKey", appKey);
	}

	public final String getAppKey() {
		return json.optString("appKey");
	}

	public final void setAppId(String appId) {
		DeviceInfo.put(json, "applicationId", appId);
	}

	public final void setProductId(String productId) {
		DeviceInfo.put(json, "productId", productId);
	}

	public final void setDeviceName(String deviceName) {
		DeviceInfo.put(json, "deviceName", deviceName);
	}

	public final void setProfileId(String profileId) {
		DeviceInfo.put(json, "profileId", profileId);
	}

	public final void setUserId(String userId) {
		DeviceInfo.put(json, "userId", userId);
	}

	public final void setServerUrl(String url) {
		DeviceInfo.put(json, "serverUrl", url);
	}

	/**
	 * 合并调用者给出的app参数，同名字段被覆盖
	 */
	public final void setParams(JSONObject params) {
		// Fields from params win over fields already set by the setters.
		DeviceInfo.merge(json, params);
	}

	public final JSONObject toJson() {
		return json;
	}

	@Override
	public final AppParams clone() throws CloneNotSupportedException {
		// Gets a new top-level object so copies can change their own keys; nested values stay
		// shared because merge copies references.
		AppParams copy = (AppParams) super.clone();
		copy.json = new JSONObject();
		DeviceInfo.merge(copy.json, json);
		return copy;
	}
}
