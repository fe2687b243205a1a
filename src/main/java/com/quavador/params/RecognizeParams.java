/*
 * Names its core cn.asr.rec and writes the network and command-word network paths into the inner
 * json, which BaseParams.toJson nests under that name.
 */
package com.quavador.params;

import com.quavador.DeviceInfo;

/**
 * 离线识别引擎初始化参数封装
 * 
 *
 */
public final class RecognizeParams extends BaseParams {
	public RecognizeParams() {
		super.setCoreName("cn.asr.rec");
	}

	// 设置网络资源路径
	public final void setNetBinPath(String path) {
		DeviceInfo.put(this.json, "netBinPath", path);
	}
	
	// 设置命令词网络资源路径
	public final void setCmdNetBinPath(String path) {
		DeviceInfo.put(this.json, "cmdNetBinPath", path);
	}
}
