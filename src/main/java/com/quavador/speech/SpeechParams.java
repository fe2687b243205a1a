/*
 * Adds a pause-time setter that writes its value into the inherited json under the key pauseTime.
 */
package com.quavador.speech;

import com.quavador.DeviceInfo;

/**
 * 语音请求参数的基类，云端参数和本地参数都由此派生
 */
public class SpeechParams extends RecognizerConfig {

	/**
	 * 设置VAD尾点时长
	 *
	 * @param pauseTime 静音持续多少毫秒判定为语音结束
	 */
	public final void setPauseTime(int pauseTime) {
		DeviceInfo.put(this.json, "pauseTime", pauseTime);
	}
}
