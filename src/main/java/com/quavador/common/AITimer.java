/*
 * Hands out one process-wide daemon Timer, created on first use. A task that throws ends its
 * thread for every user.
 */
package com.quavador.common;

import java.util.Timer;

/**
 * SDK共用的定时器，所有超时任务都在同一个后台线程中执行
 */
public final class AITimer {
    private static Timer instance;

    private AITimer() {
    }

    /**
     * Synchronized so concurrent first calls create only one Timer. Daemon mode keeps it from
     * holding the process open.
     */
    public static synchronized Timer getInstance() {
        if (instance == null) {
            instance = new Timer("AITimer", true);
        }
        return instance;
    }
}
