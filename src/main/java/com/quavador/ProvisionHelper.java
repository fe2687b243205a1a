/*
 * Copies the licence file from assets into the resource directory. getProvisionPath points at the
 * same file, because both the path and the copy use Util.getResourceDir plus the same name.
 */
package com.quavador;

import android.content.Context;

import com.quavador.common.Util;

import java.io.File;

/**
 * 证书（provision）文件：从应用的assets拷贝到资源目录
 */
public final class ProvisionHelper {
    private static final String PROVISION_FILE = "provision.file";

    public String getProvisionKey() {
        return PROVISION_FILE;
    }

    public String getProvisionPath(Context context) {
        return Util.getResourceDir(context) + File.separator + PROVISION_FILE;
    }

    /**
     * @return 0成功，-1 assets中没有证书文件
     */
    public int prepareProvision(Context context) {
        return Util.copyResource(context, PROVISION_FILE);
    }
}
