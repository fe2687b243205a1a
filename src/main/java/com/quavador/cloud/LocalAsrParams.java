/*
 * Holds the parameters for a local recognition request. VAD is on by default and runs in the local
 * engine. Several setters store their value in a base-class field with a different name, so
 * calling that base setter directly overwrites the same value.
 */
package com.quavador.cloud;

import com.quavador.DeviceInfo;
import com.quavador.speech.SpeechParams;

/**
 * 本地识别请求参数，VAD默认由本地引擎完成
 */
public final class LocalAsrParams extends SpeechParams {

	public LocalAsrParams() {
		// Sets up a recognition request with the engine's own VAD turned on.
		setCoreType("cn.asr.rec");
		this.setVadEnabled(true);
		this.setVadPath("native");
		setParamsName("LocalAsrParams");
	}

	public final void setNbest(int nbest) {
		DeviceInfo.put(this.json, "nbest", nbest);
	}

	/**
	 * 唤醒时刻（毫秒），One Shot判断的起点
	 */
	public final void setWakeupTimestamp(long timestamp) {
		// Stored in the base class's start-time field.
		setStartTime(timestamp);
	}

	/**
	 * 唤醒之后语音结束得早于该时长（毫秒）时不是One Shot
	 */
	public final void setOneShotIntervalTimeThreshold(int ms) {
		// Stored as the base class's max length.
		setMaxLength(ms);
	}

	public final void setUseOneShotFunction(boolean useOneShot) {
		// Stored as the base class's offline-mode flag.
		setOfflineMode(useOneShot);
	}

	public final void setVolEnabled(boolean enabled) {
		// Booleans are sent as 1 or 0, as in the other switches of this class.
		DeviceInfo.put(this.json, "volumeEnable", enabled ? 1 : 0);
	}

	/**
	 * 无语音超时时间（毫秒）
	 */
	public final void setNoSpeechTimeout(int ms) {
		// Stored as the base class's pause timeout.
		setPauseTimeout(ms);
	}

	/**
	 * 单次语音最长时间（秒）
	 */
	public final void setMaxSpeechTime(int seconds) {
		// Stored as the base class's timeout in seconds.
		setTimeoutSec(seconds);
	}

	public final void setUseXbnfRec(boolean useXbnfRec) {
		DeviceInfo.put(this.json, "useXbnfRec", useXbnfRec ? 1 : 0);
	}

	public final void setUseConf(boolean useConf) {
		DeviceInfo.put(this.json, "useConf", useConf ? 1 : 0);
	}

	public final void setEchoWavePath(String path) {
		setEchoSource(path);
	}

	public final void setUsePinyin(boolean usePinyin) {
		DeviceInfo.put(this.json, "usePinyin", usePinyin ? 1 : 0);
	}

	public final void setUseForceout(boolean useForceout) {
		DeviceInfo.put(this.json, "useForceout", useForceout ? 1 : 0);
	}

	/**
	 * 音频只通过feed送入，不启动录音机
	 */
	public final void setUseCustomFeed(boolean useCustomFeed) {
		// Stored as the base class's cache flag.
		setCacheEnabled(useCustomFeed);
	}

	public final void setContextId(String contextId) {
		DeviceInfo.put(this.json, "contextId", contextId);
	}
}
