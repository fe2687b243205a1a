/*
 * Defines how TtsEngine drives playback. Format, queue, callback and stream type are configured
 * first; the player is then started, paused, resumed, stopped and finally released. Audio always
 * comes from the shared PlayQueue, never from method arguments.
 */
package com.quavador.tts;

import android.content.Context;

import com.quavador.recorder.RecordCallback;

/**
 * 音频播放器：依次播放PlayQueue中的音频文件，通过RecordCallback报告开始（onStart）、进度（onVolume）、
 * 结束（onStop）和错误
 */
public interface AudioPlayer {

    /**
     * @param context    上下文
     * @param channels   声道数
     * @param sampleRate 采样率
     */
    void init(Context context, int channels, int sampleRate);

    void setQueue(PlayQueue queue);

    void setListener(RecordCallback callback);

    /**
     * @param streamType 音频流类型，见{@link android.media.AudioManager}
     */
    void setStreamType(int streamType);

    /**
     * @param playCache 是否在播放缓存文件：缓存文件无法播放时报告错误72204
     */
    void setPlayCache(boolean playCache);

    void play();

    void pause();

    void resume();

    void stop();

    void setVolume(float leftVolume, float rightVolume);

    void release();
}
