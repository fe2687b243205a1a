/*
 * Base for offline engine init params. Subclasses fill json and name their core, and toJson nests
 * json under that name in a new outer object.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.DeviceInfo;

import org.json.JSONObject;

/**
 * 配置参数
 * 
 */
public class BaseParams implements JsonConvertible {

	protected JSONObject json = new JSONObject();
	private String resBinPath;

	public final void setResBinPath(String path) {
		this.resBinPath = path;
	}

	public final String getResBinPath() {
		return this.resBinPath;
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		// Only a non-empty path is written, so clearing it later leaves an earlier resBinPath key
		// in json.
		if (!TextUtils.isEmpty(resBinPath)) {
			DeviceInfo.put(this.json, "resBinPath", resBinPath);
		}

		DeviceInfo.put(result, coreName, json);
		return result;
	}

	private String coreName;

	/**
	 * 设置core的类型
	 * 
	 * @param name
	 *            core的名称
	 */
	public final void setCoreName(String name) {
		this.coreName = name;
	}
}
