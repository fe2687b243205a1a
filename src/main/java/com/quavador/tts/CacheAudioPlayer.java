/*
 * Plays WAV files from a shared PlayQueue on a streaming AudioTrack, using a worker thread started
 * by play. Items whose file is null split the queue into segments. The first playable file of a
 * segment starts the track and calls onStart, each chunk written reports progress through
 * onVolume, and the null item stops the track and calls onStop. A file that cannot be played
 * reports an error, and the rest of its segment is skipped. The worker rechecks paused and stopped
 * under the object's monitor; resume and stop wake its pause wait.
 */
package com.quavador.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.quavador.AIError;
import com.quavador.common.Logger;
import com.quavador.common.WavFileWriter;
import com.quavador.recorder.RecordCallback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 在AudioTrack上播放PlayQueue中的WAV文件（16位PCM）。每段播放（直到文件为null的一项）开始时回调onStart，
 * 每写入一块音频回调onVolume(已播放字节数, 总字节数, 是否播放完)，结束时回调onStop
 */
public final class CacheAudioPlayer implements AudioPlayer {
    private static final String TAG = "CacheAudioPlayer";
    /**
     * Bytes written per AudioTrack call and per progress report; also the lower bound for the
     * track buffer size.
     */
    private static final int CHUNK_SIZE = 4096;

    private int channels = 1;
    private int sampleRate = 16000;
    private int streamType = AudioManager.STREAM_MUSIC;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private boolean playCache = false;

    private PlayQueue queue;
    private RecordCallback callback;
    private AudioTrack track;
    private Thread playThread;
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    @Override
    public void init(Context context, int channels, int sampleRate) {
        this.channels = channels;
        this.sampleRate = sampleRate;
    }

    @Override
    public void setQueue(PlayQueue queue) {
        this.queue = queue;
    }

    @Override
    public void setListener(RecordCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void setStreamType(int streamType) {
        if (streamType != this.streamType) {
            this.streamType = streamType;
            // The track is rebuilt with the new stream type on the next play. While a worker runs,
            // the current track is kept.
            if (playThread == null) {
                releaseTrack();
            }
        }
    }

    @Override
    public void setPlayCache(boolean playCache) {
        this.playCache = playCache;
    }

    /**
     * 开始播放队列；正在播放时，新加入队列的文件在当前文件之后播放
     */
    @Override
    public synchronized void play() {
        // A running worker already picks up newly queued items, so a second worker is never
        // started.
        if (playThread != null) {
            return;
        }
        stopped = false;
        paused = false;
        // The track is created lazily with the current stream type and volumes, and is reused
        // across plays.
        if (track == null) {
            int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(streamType, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, CHUNK_SIZE), AudioTrack.MODE_STREAM);
            track.setStereoVolume(leftVolume, rightVolume);
        }
        playThread = new Thread(this::playLoop, TAG);
        playThread.start();
    }

    @Override
    public synchronized void pause() {
        paused = true;
        if (track != null) {
            track.pause();
        }
    }

    @Override
    public synchronized void resume() {
        paused = false;
        // Wakes a worker that is waiting in playFile's pause loop. The track is restarted only
        // when a worker exists.
        notifyAll();
        if (track != null && playThread != null) {
            track.play();
        }
    }

    /**
     * 停止播放并清空队列，不回调onStop
     */
    @Override
    public void stop() {
        Thread thread;
        synchronized (this) {
            stopped = true;
            // Pending segments are dropped, so a later play starts only with newly queued files.
            queue.clear();
            notifyAll();
            thread = playThread;
        }
        // Joining waits until the worker has paused and flushed the track. It is skipped when stop
        // runs on the worker itself, for example from a callback, because a thread joining itself
        // would wait forever.
        if (thread != null && thread != Thread.currentThread()) {
            // The interrupt ends a worker blocked in queue.take or wait.
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status, which join cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public synchronized void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        if (track != null) {
            track.setStereoVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public void release() {
        stop();
        synchronized (this) {
            releaseTrack();
        }
    }

    private void releaseTrack() {
        if (track != null) {
            track.release();
            track = null;
        }
    }

    private void playLoop() {
        boolean playing = false;
        try {
            while (true) {
                synchronized (this) {
                    // The worker exits when stopped, or between segments when the queue is empty.
                    // Inside a segment it blocks in take until the closing null item arrives.
                    if (stopped || (!playing && queue.isEmpty())) {
                        finishPlayThread();
                        return;
                    }
                }
                File file = (File) queue.take().getFile();
                if (file == null) {
                    if (playing) {
                        playing = false;
                        track.stop();
                        // CacheAudioPlayer has no session, so 0 is passed as the id.
                        callback.onStop(0);
                    }
                } else {
                    // playing becomes true after the first playable file, so later files in the
                    // same segment neither restart the track nor repeat onStart.
                    playing = playFile(file, !playing);
                    if (!playing) {
                        skipToEndOfSegment();
                    }
                }
            }
        } catch (InterruptedException e) {
            synchronized (this) {
                finishPlayThread();
            }
        }
    }

    private void finishPlayThread() {
        // After stop, pause plus flush drops audio still buffered in the track instead of letting
        // it play out.
        if (stopped) {
            track.pause();
            track.flush();
        }
        playThread = null;
    }

    /**
     * @param start 是否为一段播放的第一个文件：文件可播放时才开始播放并回调onStart
     * @return false表示文件无法播放，已回调onError
     */
    private boolean playFile(File file, boolean start) throws InterruptedException {
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[WavFileWriter.HEADER_SIZE];
            // Accepts only files longer than the 44-byte header whose bytes 0-3 read RIFF and
            // bytes 8-11 read WAVE. The other header fields are not read; the track's channel
            // count and sample rate are used as they are.
            if (wav.length() <= WavFileWriter.HEADER_SIZE || wav.read(header) != WavFileWriter.HEADER_SIZE
                    || !new String(header, 0, 4, "US-ASCII").equals("RIFF")
                    || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                reportInvalid(file, "not a wav file");
                return false;
            }
            if (start) {
                track.play();
                callback.onStart();
            }
            // Progress is measured against the file length minus the header. For example, a
            // 32044-byte file gives a total of 32000: seven 4096-byte chunks, then 3328 bytes that
            // bring played to 32000 and report completed.
            int total = (int) (wav.length() - WavFileWriter.HEADER_SIZE);
            int played = 0;
            byte[] buffer = new byte[CHUNK_SIZE];
            int n;
            while ((n = wav.read(buffer)) > 0) {
                synchronized (this) {
                    // A pause blocks here between chunks. stop wakes the wait, and returning true
                    // lets playLoop see stopped and exit.
                    while (paused && !stopped) {
                        wait();
                    }
                    if (stopped) {
                        return true;
                    }
                }
                track.write(buffer, 0, n);
                played += n;
                callback.onVolume(played, total, played == total);
            }
            return true;
        } catch (IOException e) {
            reportInvalid(file, e.getMessage());
            return false;
        }
    }

    private void reportInvalid(File file, String reason) {
        Logger.warn(TAG, "cannot play " + file + ": " + reason);
        // When playCache is set the error code is 72204; otherwise it is 72203.
        if (playCache) {
            callback.onError(new AIError(72204, "缓存文件无效: " + file));
        } else {
            callback.onError(new AIError(72203, "音频文件无法播放: " + file));
        }
    }

    private void skipToEndOfSegment() throws InterruptedException {
        // Takes items up to and including the segment's null marker, so the next take starts a new
        // segment. take blocks until that marker arrives.
        while (!stopped && queue.take().getFile() != null) {
            // the rest of this segment is not played
        }
    }
}
