/*
 * Names its core cn.sent.syn. In toJson it copies the resource bin path into resDirPath and adds
 * the dictionary path when non-empty, before BaseParams nests the json.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.DeviceInfo;

import org.json.JSONObject;

public final class SentSynParams extends BaseParams {
	private String dictPath;

	/**
	 * 合成使用的词典文件路径
	 */
	public final void setDictPath(String dictPath) {
		this.dictPath = dictPath;
	}

	public SentSynParams() {
		super.setCoreName("cn.sent.syn");
	}

	@Override
	public final JSONObject toJson() {
		// 设置合成使用的资源文件根目录
		DeviceInfo.put(this.json, "resDirPath", this.getResBinPath());
		if (!TextUtils.isEmpty(dictPath)) {
			DeviceInfo.put(this.json, "dictPath", dictPath);
		}
		return super.toJson();
	}
}
