/*
 * Names its core cn.wakeup and, when requested, adds useOutputBoundary as 1 inside the nested
 * object that BaseParams.toJson returns.
 */
package com.quavador.params;

import com.quavador.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线唤醒引擎初始化参数封装
 * 
 */
public final class WakeupParams extends BaseParams {
	private boolean useOutputBoundary = false;

	public WakeupParams() {
		super.setCoreName("cn.wakeup");
	}

	public final void setUseOutputBoundary(boolean useOutputBoundary) {
		this.useOutputBoundary = useOutputBoundary;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject json = super.toJson();
		if (this.useOutputBoundary) {
			try {
				// The lookup key must match the name set in the constructor. If it is missing, the
				// exception is printed and the result is returned without the flag.
				JSONObject wakeupJson = json.getJSONObject("cn.wakeup");
				DeviceInfo.put(wakeupJson, "useOutputBoundary", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
