/*
 * Contract for an audio source driven per sink: start registers a sink and returns a session id,
 * and stop and isRecording take that same sink.
 */
package com.quavador.recorder;

import com.quavador.AISampleRate;

public interface AudioRecorder {
	/**
	 * 预初始化录音机
	 */
	void prepare();

	/**
	 * 启动录音机
	 */
	long start(AudioSink sink);

	/**
	 * 停止录音机
	 */
	void stop(AudioSink sink);

	boolean isRecording(AudioSink sink);

	/**
	 * 释放录音机资源
	 */
	void release();

	void flush();

	// 音频采样率
	AISampleRate getSampleRate();

	// 声道
	int getChannelType();

	// 数据格式
	int getDataType();

}
