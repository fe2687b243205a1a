/*
 * Callbacks for a synthesis run: start, progress, buffering, completion or error.
 */
package com.quavador.tts;

import com.quavador.AIError;

/**
 * TTS的回调接口
 */
public interface SynthesisListener {

	/**
	 * Gives the buffered byte count against the total, plus a completion flag.
	 */
	public void onBufferProgress(int progressInBytes, int totalInBytes,
			boolean completed);

	/**
	 * TTS已准备好，即将开始合成
	 */
	public void onStart();

	/**
	 * TTS合成进度
	 */
	public void onProgress(int progress);

	/**
	 * 合成完成
	 */
	public void onComplete();

	/**
	 * 合成错误
	 */
	public void onError(AIError error);

}
