/*
 * Gathers wave and echo settings into a JSONObject. Each time toJson runs, it writes the echo mode
 * from EngineFlags, the wave path, the fixed frame and filter sizes and the record-channel
 * constant, then returns that same object. clone gives the copy a separate JSONObject.
 */
package com.quavador.cloud;

import com.quavador.DeviceInfo;
import com.quavador.EngineFlags;
import com.quavador.common.AIConstant;

import org.json.JSONObject;

public final class WaveParams implements Cloneable {
	private JSONObject json = new JSONObject();

	/**
	 * These sizes have no setters, so their defaults are what toJson always sends.
	 */
	private int frameLen = 512;
	private int backN = 50;
	private int time = 500;
	private int filterLen = 2048;
	private int overlayTime = 2000;
	private String wavePath;

	public final void setWavePath(String wavePath) {
		this.wavePath = wavePath;
	}
	
	public final JSONObject toJson() {
		DeviceInfo.put(json, "type", EngineFlags.echoMode);
		DeviceInfo.put(json, "wavePath", wavePath);
		DeviceInfo.put(json, "backN", backN);
		DeviceInfo.put(json, "filterLen", filterLen);
		DeviceInfo.put(json, "frameLen", frameLen);
		DeviceInfo.put(json, "time", time);
		DeviceInfo.put(json, "overlayTime", overlayTime);
		DeviceInfo.put(json, "recChannel", AIConstant.REC_CHANNEL);
		
		return json;
	}

	@Override
	public final String toString() {
		return toJson().toString();
	}

	@Override
	public final WaveParams clone() throws CloneNotSupportedException {
		WaveParams copy = (WaveParams) super.clone();
		copy.json = new JSONObject();
		DeviceInfo.merge(copy.json, json);
		return copy;
	}
}
