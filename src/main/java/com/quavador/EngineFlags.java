package com.quavador;

import com.quavador.common.AIConstant;

public final class EngineFlags {
    public static boolean partnerMode = false;
    public static boolean debugMode = false;
    /**
     * Audio quality sent to the cloud on a good (Wi-Fi or wired) network.
     */
    public static int audioQuality = 8;
    /**
     * Both follow NEW_ECHO_ENABLE: mode 2 and buffer 12 when on, otherwise 0 and 16.
     */
    public static int echoMode = AIConstant.NEW_ECHO_ENABLE ? 2 : 0;
    public static int echoBufferSize = AIConstant.NEW_ECHO_ENABLE ? 12 : 16;

}
