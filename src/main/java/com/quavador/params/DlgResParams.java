/*
 * Names its core cn.dlgres and adds a resource directory path to the inner json, which
 * BaseParams.toJson nests under that name.
 */
package com.quavador.params;

import com.quavador.DeviceInfo;

/**
 * 离线对话声明式引擎初始化参数封装
 *
 */
public final class DlgResParams extends BaseParams {

	public DlgResParams() {
		super.setCoreName("cn.dlgres");
	}

	/**
	 * 设置资源目录路径
	 *
	 * @param path
	 *            目录路径
	 */
	public final void setResDirPath(String path) {
		DeviceInfo.put(this.json, "resDirPath", path);
	}

}
