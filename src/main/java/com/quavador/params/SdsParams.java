/*
 * Names its core cn.sds and writes a config path and an isbin flag, with true as 1 and false as 0.
 */
package com.quavador.params;

import com.quavador.DeviceInfo;

public final class SdsParams extends BaseParams {
	public SdsParams() {
		super.setCoreName("cn.sds");
	}

	// 设置语法资源文件的路径
	public final void setCfgPath(String path) {
		DeviceInfo.put(this.json, "cfgPath", path);
	}

	// 是否为二进制资源文件
	public final void setIsBin(boolean value) {
		DeviceInfo.put(this.json, "isbin", value ? 1 : 0);
	}

}
