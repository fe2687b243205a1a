/*
 * Holds cloud speech synthesis settings. The setters only store fields, and toJson writes the
 * rate, text, margins, volume and a 1 or 0 stream flag into the json on every call before
 * delegating to TtsParams.toJson. The constructor starts from mp3 output, the cloud resource type
 * in raw format and the cn.sent.syn core, which setLanguage can switch.
 */
package com.quavador.cloud;

import com.quavador.DeviceInfo;
import com.quavador.tts.TtsParams;

import org.json.JSONObject;

/**
 * 云端合成服务的可配置参数封装
 * 
 */
public final class CloudTtsParams extends TtsParams {
	/**
	 * These defaults are sent when nothing is set: rate 1.0, margins of 5 each, volume 90, and
	 * streaming off.
	 */
	private float speechRate = 1.0f;
	private int leftMargin = 5;
	private int rightMargin = 5;
	private int speechVolume = 90;
	private String refText;
	private boolean useStream = false;

	/**
	 * 使用默认配置，云端合成格式为mp3，使用资源是cloud，语言为中文
	 */
	public CloudTtsParams() {
		setAudioType("mp3");// 设置编码格式
		setResourceType("cloud"); // 设置使用的资源类型
		setCoreType("cn.sent.syn");
		setResourceFormat("raw"); // 设置使用的资源格式
		setParamsName("CloudTTSParams");
	}

	/**
	 * 设置合成语音的语速
	 *
	 * @param rate
	 *            语速
	 */
	public final void setSpeechRate(float rate) {
		this.speechRate = rate;
	}

	/**
	 * 设置左间隔
	 *
	 * @param margin
	 *            大小
	 */
	public final void setLeftMargin(int margin) {
		this.leftMargin = margin;
	}

	/**
	 * 设置右间隔
	 *
	 * @param margin
	 *            大小
	 */
	public final void setRightMargin(int margin) {
		this.rightMargin = margin;
	}

	/**
	 * 设置合成声音的音量
	 *
	 * @param speechVolume
	 *            音量参数
	 */
	public final void setSpeechVolume(int speechVolume) {
		this.speechVolume = speechVolume;
	}

	/**
	 * 获取合成的文本信息
	 *
	 * @return String 合成的文本信息
	 *
	 */
	@Override
	public final String getFormat() {
		// Returns the text set by setRefText, which is null until setRefText is called.
		return refText;
	}

	/**
	 * 设置云端合成的text文本信息
	 * 
	 * @param text
	 *            合成的文本信息
	 */
	public final void setRefText(String text) {
		this.refText = text;
	}

	/**
	 * 设置语言：0-中文，1-英文，其他值为中文
	 * 
	 * @param language
	 *            语言
	 */
	public final void setLanguage(int language) {
		// Only 1 selects en.syn; 0 and every other value fall back to cn.sent.syn, so 2 also gives
		// the Chinese core.
		switch (language) {
		case 0:
			setCoreType("cn.sent.syn");
			break;
		case 1:
			setCoreType("en.syn");
			break;
		default:
			setCoreType("cn.sent.syn");
			break;
		}
	}

	/**
	 * 是否为流式、非流式 true：则用流式整合，false为非流式整合
	 * 
	 * @param flag
	 *      流式非流式的参数    
	 */
	public final void setUseStream(boolean flag) {
		useStream = flag;
	}

	@Override
	public final boolean isUseStream() {
		return useStream;
	}

	/**
	 * 设置接口版本号
	 *
	 * @param version
	 *            版本号
	 */
	@Override
    public final void setVersion(String version) {
		super.setVersion(version);
	}

	@Override
	public final JSONObject toJson() {
		// All six values are rewritten on each call, so the latest setter values replace those
		// from earlier serialisations.
		DeviceInfo.put(this.json, "speechRate", speechRate);
		DeviceInfo.put(this.json, "refText", refText);
		DeviceInfo.put(this.json, "leftMargin", leftMargin);
		DeviceInfo.put(this.json, "rightMargin", rightMargin);
		DeviceInfo.put(this.json, "speechVolume", speechVolume);
		DeviceInfo.put(this.json, "useStream", useStream ? 1 : 0);
		return super.toJson();
	}
}
