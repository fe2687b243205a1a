/*
 * Wraps the native speech engine library behind one long handle. The static block loads the
 * library once, when the class is initialised, and logs an error instead of throwing if it is
 * missing; any native call made after that then fails with UnsatisfiedLinkError. createEngine
 * stores the handle that the native side returns, and every other wrapper passes the current value
 * of that field straight to its native function. The expected order is create, start with a
 * callback, feed or echo audio, stop or cancel, and finally delete, which also resets the handle
 * to 0.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Logger;

/**
 * <code>AIEngine</code>类用于管理智能算法引擎的调用 整个引擎的生命周期，包括控制日志的打印，将配置信息传递给native引擎，
 * 启动/结束引擎等
 */
public class AIEngine {
    /**
     * Used as the log tag for every message in this class.
     */
    private static String TAG = AIEngine.class.getName(); // AIEngine类名称全路径

    /**
     * No wrapper checks this value before use, so calls made before createEngine or after delete
     * pass 0 to native code.
     */
    private long engineHandle; // 引擎对象句柄，调用create时创建，销毁时为0

     static {
     // 加载aiengine库，如果找不到库会链接错误
         try {
             Logger.info(TAG, "before load aiengine library");
             Logger.info(TAG, "library path = "
                     + System.getProperty("java.library.path"));
             // On Android, the name "aiengine" resolves to libaiengine.so on the library path; the
             // catch below keeps class loading from failing.
             System.loadLibrary("aiengine");
             Logger.info(TAG, "after load aiengine library");
         } catch (UnsatisfiedLinkError e) {
             Logger.error("VoiceCo Error",
                     "Please check useful libaiengine.so, "
                             + "and put it in your libs dir!");
         }
     }

    /**
     * 获取引擎指针
     *
     * @return 引擎指针
     */
    public final long getEngineHandle() {
        return engineHandle;
    }

    /**
     * <code>aiengine_callback</code>接口， 用于native回调
     */
    public interface aiengine_callback {
        /**
         * Java回调实现函数
         */
        int run(byte[] id, int type, byte[] data, int size);
    }

    /**
     * 统一引擎产生引擎句柄，传递json配置
     *
     * @param jsonConfig 配置信息
     * @param context   引擎上下文
     * @return 引擎指针
     */
    public final long createEngine(String jsonConfig, Context context) {
        // The context is passed as a plain Object; the returned value replaces any earlier handle
        // held in this field.
        engineHandle = aiengine_new(jsonConfig, context);
        Logger.info(TAG, "AIEngine.new():" + engineHandle);
        return engineHandle;
    }

    /**
     * 根据配置信息启动识别引擎
     *
     * @param config 由各个引擎组合的配置信息，支持json或纯文本
     * @param call   引擎回调监听
     * @return 返回引擎sessionId
     */
    public final String startRecognition(String config,
                                         aiengine_callback call) {
        // 判断配置信息是否为空
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        // The native start fills this buffer with the session id. Decoding uses the platform
        // charset, and trim() strips the trailing zero bytes: "abc" followed by 61 zero bytes
        // becomes "abc".
        byte[] buffer = new byte[64];

        Logger.info(TAG, "AIEngine.start():" + engineHandle);
        int start = aiengine_start(engineHandle, config, buffer, call);
        // A negative code from native means failure. Null is returned both here and for an empty
        // config, so callers cannot tell the two cases apart.
        if (start < 0) {
            Logger.error(TAG, "AIEngine.start() failed! Error code: " + start);
            return null;
        } else {
            // 返回引擎sessionId
            return new String(buffer).trim();
        }
    }

    /**
     * feed数据到引擎进行识别
     *
     * @param data 音频数据
     * @return 返回0，表示成功 返回<0，表示失败
     */
    public final int feed(byte[] data) {
        // The whole array length is sent as the size; a null array throws NullPointerException at
        // data.length.
        return aiengine_feed(engineHandle, data, data.length);
    }

    public final int echo(byte[] data, int len) {
        // Unlike feed, the caller gives the byte count, which may be less than the array length;
        // no direction bytes are passed and the last flag is fixed at 1.
        return aiengine_echo(engineHandle, data, null, len, 1);
    }

    /**
     * 停止录音，但是还会出结果 相当于标记录音结束
     *
     * @return 返回0，表示成功 返回<0，表示失败
     */
    public final int stop() {
        Logger.info(TAG, "AIEngine.stop():" + engineHandle);
        // Marks the end of input only; results still arrive later through the callback passed to
        // startRecognition.
        int state = aiengine_stop(engineHandle);
        return state;
    }

    /**
     * 取消识别，用于录音取消，调用该函数后不会再出识别结果
     *
     * @return 返回0，表示成功 返回<0，表示失败
     */
    public final int cancel() {
        Logger.info(TAG, "AIEngine.cancel():" + engineHandle);
        int state = aiengine_cancel(engineHandle);
        return state;
    }

    /**
     * 销毁引擎
     *
     * @return 返回0，表示成功 返回<0，表示失败
     */
    public final int delete() {
        Logger.info(TAG, "AIEngine.delete():" + engineHandle);
        int state = aiengine_delete(engineHandle);
        Logger.info(TAG, "AIEngine.delete() finished:" + engineHandle);
        // Zeroed only after the native delete returns, so the log line above still shows the old
        // handle.
        engineHandle = 0;
        return state;
    }

    /**
     * The native status of the option call is discarded, so failures are invisible to callers.
     */
    public final void sendOption(byte[] data) {
        Logger.info(TAG, "AIEngine.opt(): type:2 data:" + data.toString() + " :" + engineHandle);
        // 选项类型固定为2
        aiengine_opt(engineHandle, 2, data, data.length);
    }

    // 调用引擎SDK接口，产生引擎句柄，native函数，引擎入口函数，config为json配置
    public static native long aiengine_new(String config, Object context);

    // native函数，销毁引擎入口函数
    public static native int aiengine_delete(long engine);

    // native函数，启动识别入口函数
    public static native int aiengine_start(long engine, String config,
                                            byte[] id, aiengine_callback callback);

    // native函数，feed音频数据入口函数
    public static native int aiengine_feed(long engine, byte[] data, int size);

    // native函数，停止录音入口函数
    public static native int aiengine_stop(long engine);

    public static native int aiengine_log(long engine, String log);

    // native函数，取消识别入口函数
    public static native int aiengine_cancel(long engine);

    // native函数，设置引擎选项
    public static native int aiengine_opt(long engine,int type,byte[] optValue,int optValueLen);

    public static native int aiengine_echo(long engine,byte[] data,byte[] doaBytes,int dataSize,int ttsEnabled);

}
