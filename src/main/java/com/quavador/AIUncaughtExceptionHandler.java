/*
 * Turns any exception that escapes a thread into its full stack trace text and logs it, as an
 * error when EngineFlags.partnerMode is set and as a warning otherwise.
 */
package com.quavador;

import com.quavador.common.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 *  处理sdk运行时的异常信息
 */
public final class AIUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        String error = getExceptionInfo(throwable);
        if (EngineFlags.partnerMode) {
            Logger.error("AIUncaughtExceptionHandler", error);
        } else {
            Logger.warn("AIUncaughtExceptionHandler", error);
        }
    }

    private String getExceptionInfo(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        // The autoflushing PrintWriter writes the whole trace into the StringWriter, whose buffer
        // becomes the returned string.
        throwable.printStackTrace(new PrintWriter(stringWriter, true));
        return stringWriter.getBuffer().toString();
    }
}
