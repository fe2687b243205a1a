/*
 * Holds local synthesis settings in fields with their defaults: rate 1.0, volume 90, margins 5,
 * Chinese, music stream. toJson writes them into the request JSON on every call and then returns
 * the base class's JSON.
 */
package com.quavador.cloud;

import android.media.AudioManager;
import android.text.TextUtils;

import com.quavador.DeviceInfo;
import com.quavador.tts.TtsParams;

import org.json.JSONObject;

/**
 * 本地合成请求参数。合成不需要录音，引擎启动后立即停止；合成的音频保存为savePath处的WAV文件
 */
public final class LocalTtsParams extends TtsParams {
	private String refText;
	private String savePath;
	private float speechRate = 1.0f;
	private int speechVolume = 90;
	private int leftMargin = 5;
	private int rightMargin = 5;
	private int language = 0;
	/**
	 * Not among the fields this toJson writes; it is read back through getStreamType.
	 */
	private int streamType = AudioManager.STREAM_MUSIC;

	public LocalTtsParams() {
		setCoreType("cn.sent.syn");
		setAudioType("wav");
		setResourceType("local");
		setParamsName("LocalTtsParams");
		setEnabled(false);
	}

	public final void setRefText(String text) {
		this.refText = text;
	}

	public final String getRefText() {
		return refText;
	}

	/**
	 * @return 合成的文本
	 */
	@Override
	public final String getFormat() {
		// The format query returns the text to synthesize.
		return refText;
	}

	public final void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public final String getSavePath() {
		return savePath;
	}

	public final void setSpeechRate(float rate) {
		this.speechRate = rate;
	}

	public final float getSpeechRate() {
		return speechRate;
	}

	public final void setSpeechVolume(int volume) {
		this.speechVolume = volume;
	}

	public final int getSpeechVolume() {
		return speechVolume;
	}

	public final void setLeftMargin(int margin) {
		this.leftMargin = margin;
	}

	public final void setRightMargin(int margin) {
		this.rightMargin = margin;
	}

	/**
	 * @param language 0-中文，1-英文
	 */
	public final void setLanguage(int language) {
		this.language = language;
	}

	public final int getLanguage() {
		return language;
	}

	/**
	 * @param type 播放使用的音频流类型，见{@link AudioManager}
	 */
	public final void setStreamType(int type) {
		this.streamType = type;
	}

	public final int getStreamType() {
		return streamType;
	}

	@Override
	public final JSONObject toJson() {
		// Fields are written on every call, so each clone handed to the engine sends its own values.
		DeviceInfo.put(this.json, "refText", refText);
		// A save path that is empty or null removes the key, so a path from an earlier call does
		// not stay in the JSON.
		if (!TextUtils.isEmpty(savePath)) {
			DeviceInfo.put(this.json, "savePath", savePath);
		} else {
			DeviceInfo.remove(this.json, "savePath");
		}
		DeviceInfo.put(this.json, "speechRate", speechRate);
		DeviceInfo.put(this.json, "speechVolume", speechVolume);
		DeviceInfo.put(this.json, "leftMargin", leftMargin);
		DeviceInfo.put(this.json, "rightMargin", rightMargin);
		DeviceInfo.put(this.json, "language", language);
		return super.toJson();
	}
}
