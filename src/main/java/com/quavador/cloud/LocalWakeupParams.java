/*
 * Holds the parameters for DNN wake-up. The words and their thresholds are two JSON arrays that
 * are matched by index.
 */
package com.quavador.cloud;

import com.quavador.DeviceInfo;
import com.quavador.speech.SpeechParams;

import org.json.JSONArray;

/**
 * 本地DNN唤醒请求参数
 */
public final class LocalWakeupParams extends SpeechParams {

	public LocalWakeupParams() {
		setCoreType("cn.wakeup");
		setParamsName("LocalWakeupDnnParams");
	}

	/**
	 * 唤醒成功之后是否停止录音和引擎
	 */
	public final void setStopOnWakeupSuccess(boolean stop) {
		// Stored as the base class's stop-recorder-on-VAD-end flag.
		setStopRecorderOnVadEnd(stop);
	}

	public final void setMaxSpeechTimeS(int seconds) {
		setTimeoutSec(seconds);
	}

	public final void setVolEnable(boolean enabled) {
		DeviceInfo.put(this.json, "volumeEnable", enabled ? 1 : 0);
	}

	/**
	 * 音频只通过feed送入，不启动录音机
	 */
	public final void setUseCustomFeed(boolean useCustomFeed) {
		setCacheEnabled(useCustomFeed);
	}

	public final void setUseOneShotFunction(boolean useOneShot) {
		setOfflineMode(useOneShot);
	}

	public final void setEchoWavePath(String path) {
		setEchoSource(path);
	}

	/**
	 * 每个唤醒词的阈值，与setWords的顺序一一对应
	 */
	public final void setThreshold(float[] thresholds) {
		// A casting conversion would send 0.699999988079071 for 0.7f.
		JSONArray array = new JSONArray();
		for (float threshold : thresholds) {
			// Through the float's own decimal form, so 0.7f is sent as 0.7.
			array.put(Double.valueOf(Float.toString(threshold)));
		}
		DeviceInfo.put(this.json, "thresh", array);
	}

	public final void setWords(String[] words) {
		// Every call replaces the whole words array. An empty input sends an empty array.
		JSONArray array = new JSONArray();
		for (String word : words) {
			array.put(word);
		}
		DeviceInfo.put(this.json, "words", array);
	}
}
