/*
 * Base class for synthesis request parameters. The setters write audio type, resource type and
 * resource format into the inherited json. Streaming stays off unless a subclass overrides
 * isUseStream, and isEnabled2 simply returns isEnabled.
 */
package com.quavador.tts;

import com.quavador.DeviceInfo;

/**
 * 合成请求参数的基类：音频格式、资源类型和格式、是否流式
 */
public abstract class TtsParams extends SpeechConfig {

	/**
	 * @param type 合成音频的编码格式，例如 "wav"、"mp3"
	 */
	public final void setAudioType(String type) {
		DeviceInfo.put(this.json, "audioType", type);
	}

	/**
	 * @param type 合成使用的资源类型
	 */
	public final void setResourceType(String type) {
		DeviceInfo.put(this.json, "resourceType", type);
	}

	/**
	 * @param format 合成使用的资源格式
	 */
	public final void setResourceFormat(String format) {
		DeviceInfo.put(this.json, "resourceFormat", format);
	}

	/**
	 * @return 是否流式合成，默认否
	 */
	public boolean isUseStream() {
		return false;
	}

	@Override
	public final boolean isEnabled2() {
		return isEnabled();
	}
}
