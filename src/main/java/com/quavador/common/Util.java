/*
 * Provides static helpers over an Android Context: the resource directory, copying from assets or
 * the native library directory, cache and storage locations, network-based audio quality, and time
 * and string formatting.
 */
package com.quavador.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.quavador.EngineFlags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 资源拷贝、网络状态、存储空间等工具方法
 */
public final class Util {
    private static final String TAG = "Util";

    private Util() {
    }

    /**
     * 资源文件在应用私有目录中的存放目录
     */
    public static String getResourceDir(Context context) {
        // Resources live in the app's private files directory, the same place ProvisionHelper
        // builds its path.
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 将assets下的资源文件拷贝到资源目录
     *
     * @return 0成功，-1资源不存在或拷贝失败
     */
    public static int copyResource(Context context, String resName) {
        return copyResource(context, resName, null);
    }

    /**
     * 拷贝资源文件到资源目录：指定libName时从应用的native库目录中拷贝该库文件，否则从assets中拷贝
     *
     * @return 0成功，-1资源不存在或拷贝失败
     */
    public static int copyResource(Context context, String resName, String libName) {
        // A null context, or an empty or null name, fails with -1 before touching any file.
        if (context == null || resName == null || resName.isEmpty()) {
            return -1;
        }
        File target = new File(getResourceDir(context), resName);
        // Both streams close when the block exits, on success and on failure alike.
        try (InputStream in = libName == null ? context.getAssets().open(resName)
                : new FileInputStream(new File(context.getApplicationInfo().nativeLibraryDir, libName));
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (IOException e) {
            Logger.warn(TAG, "copy resource " + resName + " failed: " + e.getMessage());
            // Deletes any partial copy, so a failed copy leaves no truncated file behind.
            target.delete();
            return -1;
        }
    }

    /**
     * 外部缓存目录，外部存储不可用时使用内部缓存目录
     */
    public static String getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    public static String newUTF8String(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String getCurrentTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * 是否运行在单元测试环境（Robolectric）中
     */
    public static boolean isUnitTesting() {
        // True only when Build.FINGERPRINT is exactly "robolectric".
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /**
     * 当前网络对应的音频质量：无网络为0，移动网络为默认质量的一半，WiFi或有线网络为默认质量
     */
    public static int getNetworkQuality(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return EngineFlags.audioQuality;
        }
        // Mobile and other connection types get half the quality, rounded down by integer
        // division: 5 gives 2.
        return EngineFlags.audioQuality / 2;
    }

    /**
     * 外部存储的可用字节数
     */
    public static long getAvailableExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Multiplies in long, so large volumes do not overflow int.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
