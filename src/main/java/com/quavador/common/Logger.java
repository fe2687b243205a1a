/*
 * Logs to android.util.Log. After init it also appends each line to a file in the cache directory.
 * Debug lines go out only while debugEnabled is set; the other levels always go out. Writes and
 * re-init share one lock.
 */
package com.quavador.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDK日志，输出到android.util.Log；调用init之后同时写入外部缓存目录下的日志文件
 */
public final class Logger {

    /** 是否输出debug级别日志 */
    public static boolean debugEnabled = false;

    private static PrintWriter fileWriter;

    private Logger() {
    }

    /**
     * 同时把日志写入外部缓存目录下的文件
     *
     * @param context  上下文
     * @param fileName 日志文件名
     */
    public static synchronized void init(Context context, String fileName) {
        // Uses the external cache directory, or the internal cache directory when that is missing.
        File file = new File(Util.getExternalCacheDir(context), fileName);
        try {
            // Calling init again closes the earlier file before opening the new one.
            if (fileWriter != null) {
                fileWriter.close();
            }
            // Opened in append mode with auto-flush, so lines survive across runs and reach the
            // file at once.
            fileWriter = new PrintWriter(new FileWriter(file, true), true);
        } catch (IOException e) {
            Log.w("Logger", "cannot open log file " + file, e);
        }
    }

    /**
     * Same as debug: dropped unless debugEnabled is set.
     */
    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
            write("D", tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (fileWriter != null) {
            // Each line is "<time> <level>/<tag>: <msg>", with a level of D, I, W or E.
            fileWriter.println(Util.getCurrentTimeStamp() + " " + level + "/" + tag + ": " + msg);
        }
    }
}
