/*
 * Holds the parameters for grammar compilation: a grammar text plus a path for the output network
 * file.
 */
package com.quavador.cloud;

import com.quavador.DeviceInfo;
import com.quavador.speech.SpeechParams;

/**
 * 本地语法编译请求参数。编译不需要音频，引擎启动后立即停止
 */
public final class LocalGrammarParams extends SpeechParams {

	public LocalGrammarParams() {
		setCoreType("cn.gram");
		setParamsName("LocalGrammarParams");
		setEnabled(false);
		setAudioEnabled(false);
	}

	/**
	 * @param ebnf 语法，例如 "$command = 打开空调 | 关闭空调;"
	 */
	public final void setEbnf(String ebnf) {
		DeviceInfo.put(this.json, "ebnf", ebnf);
	}

	/**
	 * @param path 解码网络的输出文件路径
	 */
	public final void setOutputPath(String path) {
		DeviceInfo.put(this.json, "outputPath", path);
	}

	public final String getOutputPath() {
		// Returns an empty string when no path has been set.
		return this.json.optString("outputPath");
	}
}
