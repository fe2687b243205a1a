package com.quavador.cloud;

import com.quavador.DeviceInfo;

import org.json.JSONObject;

/**
 * 云端服务的可配置参数
 *
 * 
 */
public abstract class CloudParams {

	/**
	 * Subclasses write into json directly. enabled and cached live outside it and are never
	 * serialized.
	 */
	protected JSONObject json = new JSONObject();
	private boolean enabled = true;
	private boolean cached = true;

	// 参数名
	protected String paramsName;

	/**
	 * 设置云端服务的核心类型
	 *
	 * @param coreType 核心类型
	 */
	protected void setCoreType(String coreType) {
		DeviceInfo.put(this.json, "coreType", coreType);
	}

	/**
	 * 设置接口版本号
	 *
	 * @param version 版本号
	 */
	protected void setVersion(String version) {
		DeviceInfo.put(this.json, "version", version);
	}

	/**
	 * 设置服务端资源
	 *
	 * @param value 资源名
	 */
	public final void setRes(String value) {
		DeviceInfo.put(this.json, "res", value);
	}

	/**
	 * 是否开启云端服务
	 *
	 * @param isEnabled 是为true，否则为false
	 */
	public final void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}

	/**
	 * 获取是否开启了云端服务
	 *
	 * @return 是为true，否则为false
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * 获取当前参数配置是否支持缓存
	 *
	 * @return 是为true，否则为false
	 */
	public final boolean isCached() {
		return cached;
	}

	/**
	 * 设置当前参数是否需要缓存
	 *
	 * @param isCached 默认开启
	 */
	public final void setCached(boolean isCached) {
		cached = isCached;
	}

	protected final void setParamsName(String name) {
		paramsName = name;
	}

	public String getParamsName() {
		return paramsName;
	}

	/**
	 * 将配置转换为json形式
	 *
	 * @return json形式的配置参数
	 */
	public JSONObject toJson() {
		// Returns the live object, not a copy, so toString reflects every earlier put.
		return json;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
