/*
 * Lazily creates one shared HandlerThread and hands callers a started thread with a ready Looper.
 * Because getInstance is synchronized, concurrent first calls create and start the thread once. It
 * then polls every 50 ms until the looper exists.
 */
package com.quavador.common;

import android.os.HandlerThread;

import com.quavador.EngineFlags;
import com.quavador.AIUncaughtExceptionHandler;

/**
 * Singleton handler thread shared by the SDK.
 */
public final class SdkHandlerThread extends HandlerThread {

    private SdkHandlerThread(String name) {
        super(name);

        // The custom uncaught-exception handler is installed only when partner mode is off.
        if (!EngineFlags.partnerMode) {
            this.setUncaughtExceptionHandler(new AIUncaughtExceptionHandler());
        }
    }

    private static volatile SdkHandlerThread instance = null;

    public static synchronized SdkHandlerThread getInstance() {
        Logger.log("AIHandlerThread", "AIHandlerThread getInstance");

        if (instance == null) {
            Logger.log("AIHandlerThread", "mInstance is null , new AIHandlerThread");
            instance = new SdkHandlerThread("SDK Thread");
        }

        // A null looper means the thread has not run yet, so it is started here. Later calls find
        // a looper and skip this block, which avoids calling start() twice.
        if (instance.getLooper() == null) {
            instance.start();
            Logger.log("AIHandlerThread", "AIHandlerThread , start thread");

            // wait until the looper is not null
            while (instance.getLooper() == null) {
                try {
                    Logger.log("AIHandlerThread", "mInstance.getLooper() is null sleep 50ms");
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.log("AIHandlerThread", "AIHandlerThread started");
        }

        return instance;
    }

}
