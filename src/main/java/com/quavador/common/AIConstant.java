/*
 * Gathers constants and shared settings. The int fields that are not final can be changed at run
 * time and apply to every user in the process.
 */
package com.quavador.common;

/**
 * 引擎公用常量
 */
public final class AIConstant {

    /** 引擎回调消息类型：JSON文本 */
    public static final int AIENGINE_MESSAGE_TYPE_JSON = 0;

    /** 引擎回调消息类型：二进制音频 */
    public static final int AIENGINE_MESSAGE_TYPE_BIN = 1;

    /**
     * 新回声消除接口开关。关闭时不写入echo配置块，也不需要回声消除配置文件
     */
    public static final boolean NEW_ECHO_ENABLE = false;

    /** 回声消除配置文件名 */
    public static final String ECHO_CFG_FILE = "echo.cfg";

    /** 回声消除的播放增益，0表示不设置 */
    public static int playGain = 0;

    /** 回声消除配置文件是否为二进制，1是0否 */
    public static int ECHO_IS_BIN = 0;

    /** 回声消除每帧的采样点数 */
    public static int FRAME_LEN = 512;

    /** 录音通道数 */
    public static int REC_CHANNEL = 1;

    /**
     * Only static members; no instances.
     */
    private AIConstant() {
    }
}
