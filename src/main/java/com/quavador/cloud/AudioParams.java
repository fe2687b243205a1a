/*
 * Collects audio format settings into one JSONObject that toJson hands out directly, so changes
 * made through the returned object change this instance. The constructor seeds mono, wav, 2-byte
 * samples and the 16K rate. The buffer size and the sample-rate enum are kept as fields beside the
 * JSONObject, and clone gives the copy its own JSONObject.
 */
package com.quavador.cloud;

import com.quavador.AISampleRate;
import com.quavador.DeviceInfo;
import com.quavador.EngineFlags;

import org.json.JSONObject;

public final class AudioParams implements Cloneable {
	// 默认的音频质量
	public static final int DEFAULT_QUALITY = EngineFlags.audioQuality;

	private JSONObject json = new JSONObject();
	private AISampleRate sampleRate;
	private int bufferSize;

	public AudioParams() {
		DeviceInfo.put(this.json, "channel", 1);
		this.setAudioType("wav");
		DeviceInfo.put(this.json, "sampleBytes", 2);
		this.setSampleRate(AISampleRate.SAMPLE_RATE_16K);
		this.bufferSize = 100;
	}

	/**
	 * 设置音频格式.
	 * 
	 * @param type
	 *            音频格式
	 * 
	 */
	public final void setAudioType(String type) {
		DeviceInfo.put(this.json, "audioType", type);
	}

	/**
	 * 设置音频的质量.
	 * 
	 * @param quality
	 *            音频质量
	 * 
	 */
	public final void setQuality(int quality) {
		DeviceInfo.put(this.json, "quality", quality);
	}

	/**
	 * 设置音频的压缩方式.
	 * 
	 * @param compress
	 *            压缩的方式
	 * 
	 */
	public final void setCompress(String compress) {
		DeviceInfo.put(this.json, "compress", compress);
	}

	/**
	 * 设置采样率.
	 * 
	 * @param sampleRate
	 *            采样率
	 */
	public final void setSampleRate(AISampleRate sampleRate) {
		this.sampleRate = sampleRate;
		// The enum field and its numeric JSON value are updated together, so getSampleRate matches
		// what is serialised.
		DeviceInfo.put(this.json, "sampleRate", sampleRate.getValue());
	}

	public final AISampleRate getSampleRate() {
		return this.sampleRate;
	}

	/**
	 * 重置缓冲区大小
	 */
	public final void resetBufferSize() {
		this.bufferSize = 100;
	}

	public final int getBufferSize() {
		return bufferSize;
	}

	public final JSONObject toJson() {
		return json;
	}

	@Override
	public final String toString() {
		return toJson().toString();
	}

	@Override
	public final AudioParams clone() throws CloneNotSupportedException {
		AudioParams copy = (AudioParams) super.clone();
		copy.json = new JSONObject();
		DeviceInfo.merge(copy.json, json);
		return copy;
	}
}
