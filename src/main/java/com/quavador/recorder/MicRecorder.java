/*
 * Captures microphone audio through one AudioRecord and hands each read buffer to every registered
 * AudioSink, tagged with that sink's session id. start registers a sink, calls its onStart and
 * launches the read thread if none is running. stop only moves the sink to stoppedSinks; the read
 * thread later calls onStop and onFinish without holding the lock. When no sink is recording, the
 * thread stops the AudioRecord and exits, releasing it if release was called in the meantime.
 */
package com.quavador.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 麦克风录音机：android.media.AudioRecord，16位PCM。一个读线程把每次读到的音频交给所有正在录音的AudioSink；
 * stop之后由读线程回调onStop和onFinish。最后一个AudioSink停止时停止录音，若之前调用过release则释放AudioRecord
 */
final class MicRecorder implements AudioRecorder {
    private static final String TAG = "MicRecorder";

    private final AISampleRate sampleRate;
    private final int bufferBytes;
    private AudioRecord audioRecord;
    private Thread readThread;
    private boolean releasePending = false;
    private long lastSessionId = 0;
    private final Map<AudioSink, Long> recordingSinks = new LinkedHashMap<>();
    private final Map<AudioSink, Long> stoppedSinks = new LinkedHashMap<>();

    MicRecorder(AISampleRate sampleRate, int intervalMs) {
        this.sampleRate = sampleRate;
        // Bytes per read are samples per second times channels times 2 bytes per 16-bit sample,
        // scaled by the interval. For example, 16000 Hz mono at 100 ms gives 3200 bytes.
        this.bufferBytes = sampleRate.getValue() * getChannelType() * 2 * intervalMs / 1000;
    }

    /**
     * 创建AudioRecord（已创建时不做任何事）
     */
    @Override
    public synchronized void prepare() {
        // A new prepare cancels a pending release, so a sink starting while the last one drains
        // keeps the AudioRecord.
        releasePending = false;
        if (audioRecord == null) {
            int minSize = AudioRecord.getMinBufferSize(sampleRate.getValue(), RecorderConfig.channelConfig,
                    getDataType());
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate.getValue(),
                    RecorderConfig.channelConfig, getDataType(), Math.max(minSize, bufferBytes * 2));
        }
    }

    @Override
    public synchronized long start(AudioSink sink) {
        prepare();
        // Every start gets a new, increasing id, even for a sink that is already registered.
        long sessionId = ++lastSessionId;
        recordingSinks.put(sink, sessionId);
        // Runs under the lock, and the read thread copies the sink map under the same lock, so
        // feedData for this session never comes before onStart.
        sink.onStart(sessionId);
        if (readThread == null) {
            audioRecord.startRecording();
            readThread = new Thread(this::readLoop, "MicRecorder");
            readThread.start();
        }
        return sessionId;
    }

    @Override
    public synchronized void stop(AudioSink sink) {
        // Stopping a sink that is not recording, or stopping it twice, does nothing.
        Long sessionId = recordingSinks.remove(sink);
        if (sessionId != null) {
            stoppedSinks.put(sink, sessionId);
        }
    }

    @Override
    public synchronized boolean isRecording(AudioSink sink) {
        return recordingSinks.containsKey(sink);
    }

    /**
     * 释放AudioRecord；仍有AudioSink在录音时，等它们都停止后再释放
     */
    @Override
    public synchronized void release() {
        // With no read thread the recorder is idle and can be freed at once.
        if (readThread == null) {
            releaseRecord();
        } else {
            releasePending = true;
        }
    }

    /**
     * 读到的音频立即交给AudioSink，录音机不缓存音频，没有需要清空的数据
     */
    @Override
    public void flush() {
    }

    @Override
    public AISampleRate getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelType() {
        return RecorderConfig.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    @Override
    public int getDataType() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    /**
     * The blocking read runs outside the lock so start and stop are not held up. The lock is taken
     * only to copy the sink maps and update state.
     */
    private void readLoop() {
        AudioRecord record;
        synchronized (this) {
            record = audioRecord;
        }
        byte[] buffer = new byte[bufferBytes];
        while (true) {
            int size = record.read(buffer, 0, buffer.length);
            Map<AudioSink, Long> feeding;
            Map<AudioSink, Long> stopped;
            boolean finished;
            synchronized (this) {
                // A negative read ends every session. Each recording sink gets error 70903 and
                // moves to the stopped set, which also makes this pass finish the loop.
                if (size < 0) {
                    Logger.error(TAG, "AudioRecord.read failed: " + size);
                    for (AudioSink sink : recordingSinks.keySet()) {
                        sink.onError(new AIError(70903, "录音异常停止"));
                    }
                    stoppedSinks.putAll(recordingSinks);
                    recordingSinks.clear();
                }
                // Callbacks run on these copies without holding the lock, so sinks may call start
                // or stop from inside them.
                feeding = new LinkedHashMap<>(recordingSinks);
                stopped = new LinkedHashMap<>(stoppedSinks);
                stoppedSinks.clear();
                finished = recordingSinks.isEmpty();
                // readThread is cleared under the lock, so a concurrent start sees no thread and
                // launches a fresh one.
                if (finished) {
                    record.stop();
                    readThread = null;
                    if (releasePending) {
                        releaseRecord();
                    }
                }
            }
            // Sinks stopped since the previous read get onStop and onFinish before this buffer is
            // fed, and they do not receive it.
            for (Map.Entry<AudioSink, Long> entry : stopped.entrySet()) {
                entry.getKey().onStop(entry.getValue());
                entry.getKey().onFinish();
            }
            if (finished) {
                return;
            }
            // A zero-length read feeds nothing, but the loop still checks for stopped sinks.
            if (size > 0) {
                for (Map.Entry<AudioSink, Long> entry : feeding.entrySet()) {
                    entry.getKey().feedData(entry.getValue(), buffer, size);
                }
            }
        }
    }

    private void releaseRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        releasePending = false;
    }
}
