/*
 * Runs local speech synthesis and then plays the result. When the caller gives no save path, start
 * supplies a temporary WAV path in the cache directory, sets the player's stream type and starts
 * SpeechEngine2. When the engine reports a JSON result with a savePath, SynthesisAdapter queues
 * that file followed by a null segment marker and starts CacheAudioPlayer. PlayerCallback forwards
 * playback start, progress, end and errors to the SynthesisListener. Temporary files are deleted
 * only on release.
 */
package com.quavador.tts;

import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.cloud.LocalTtsParams;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.recorder.RecordCallback;
import com.quavador.speech.EngineListener;
import com.quavador.speech.SpeechEngine2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地合成引擎：在SpeechEngine2上合成，引擎把音频写成请求savePath处的WAV文件并在结果中报告该路径，
 * 再由CacheAudioPlayer播放。调用者没有给出savePath时，使用缓存目录中的文件
 */
public final class TtsEngine {
    private static final String TAG = "TtsEngine";

    private final SynthesisListener listener;
    private final EngineConfig config;
    private final SpeechEngine2 speechEngine = new SpeechEngine2();
    private final AudioPlayer player = new CacheAudioPlayer();
    private final PlayQueue queue = new PlayQueue();
    /**
     * Temporary files created by start. Access is synchronized on the list itself because start
     * and release touch it.
     */
    private final List<File> defaultSaveFiles = new ArrayList<>();

    public TtsEngine(SynthesisListener listener, EngineConfig config) {
        this.listener = listener;
        this.config = config;
        // The player is set up once for mono audio at the 16 kHz sample rate.
        player.init(config.getContext(), 1, AISampleRate.SAMPLE_RATE_16K.getValue());
        player.setQueue(queue);
        player.setListener(new PlayerCallback());
        speechEngine.init(new SynthesisAdapter(), config);
    }

    /**
     * 合成params中的文本，合成完成后播放
     */
    public void start(LocalTtsParams params) {
        if (TextUtils.isEmpty(params.getSavePath())) {
            try {
                // The path goes into a clone rather than the caller's object, so each call with
                // the same params gets its own new file.
                params = (LocalTtsParams) params.clone();
                File file = File.createTempFile("tts", ".wav", config.getContext().getCacheDir());
                synchronized (defaultSaveFiles) {
                    defaultSaveFiles.add(file);
                }
                params.setSavePath(file.getAbsolutePath());
            } catch (CloneNotSupportedException | IOException e) {
                // Reports code 72201, and nothing is synthesized.
                listener.onError(new AIError(72201, "无法创建合成音频文件: " + e.getMessage()));
                return;
            }
        }
        // Set before synthesis so the player can rebuild its track with this stream type on its
        // next play.
        player.setStreamType(params.getStreamType());
        speechEngine.start(params);
    }

    /**
     * 取消合成并停止播放
     */
    public void stop() {
        speechEngine.cancel();
        player.stop();
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.resume();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    /**
     * 释放引擎和播放器，删除缓存目录中生成的音频文件
     */
    public void release() {
        speechEngine.release();
        player.release();
        synchronized (defaultSaveFiles) {
            // Files are deleted only here, so every temporary file stays on disk until release.
            for (File file : defaultSaveFiles) {
                file.delete();
            }
            defaultSaveFiles.clear();
        }
    }

    /**
     * 合成引擎的事件：初始化状态报告为onProgress，结果中的音频文件加入播放队列
     */
    final class SynthesisAdapter implements EngineListener {

        @Override
        public void onProgress(int status) {
            listener.onProgress(status);
        }

        @Override
        public void onResult(AIResult result) {
            // Only JSON results carry the save path; results of other types are ignored.
            if (result.getResultType() != AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                return;
            }
            try {
                JSONObject json = new JSONObject(result.toString());
                String savePath = json.getJSONObject("result").optString("savePath");
                if (!TextUtils.isEmpty(savePath)) {
                    // Each result becomes its own segment, the file plus a null marker, so the
                    // player calls onStart and onStop once per result.
                    queue.put(new FileParameter(result.getRecordId(), new File(savePath)));
                    queue.put(new FileParameter(null, null));
                    // Synthesized files are not cache files, so a file that cannot be played
                    // reports code 72203.
                    player.setPlayCache(false);
                    // If a worker is already running, play does nothing and that worker picks up
                    // the new segment.
                    player.play();
                }
            } catch (JSONException e) {
                // A malformed result or a missing result object is only logged; nothing is played.
                Logger.warn(TAG, "unexpected synthesis result: " + result);
            }
        }

        @Override
        public void onError(AIError error) {
            listener.onError(error);
        }

        @Override
        public void onBegin() {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onEnd() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onRelease() {
        }

        @Override
        public void onVolumeChanged(float volume) {
        }

        @Override
        public void onAudioData(byte[] data) {
        }
    }

    /**
     * 播放器的事件转为合成事件：开始播放为onStart，进度为onBufferProgress，播放完为onComplete
     */
    final class PlayerCallback implements RecordCallback {

        @Override
        public void onStart() {
            listener.onStart();
        }

        @Override
        public void onStop(long sessionId) {
            // The session id is ignored; the end of each played segment becomes onComplete.
            listener.onComplete();
        }

        @Override
        public void onVolume(int played, int total, boolean completed) {
            listener.onBufferProgress(played, total, completed);
        }

        @Override
        public void onError(AIError error) {
            listener.onError(error);
        }
    }
}
