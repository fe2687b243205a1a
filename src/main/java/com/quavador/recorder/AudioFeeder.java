/*
 * Serves as an AudioRecorder that feeds one prepared byte buffer to an AudioSink on a new
 * background thread for each start call, then sends onStop and onFinish. start bumps the static
 * session counter, stores the sink and launches the thread. stop only clears the recording flag,
 * which the thread checks once, before feeding. Any exception in the thread reaches the sink as
 * error 70903.
 */
package com.quavador.recorder;

import android.media.AudioFormat;
import android.os.Process;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.Logger;

public class AudioFeeder implements AudioRecorder {
	// never assigned, so the feed thread cannot read any audio and reports error 70903 instead
	private static AISampleRate sampleRate;
	private static byte[] data;
	private  static int dataType = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Fixed at class load from RecorderConfig.channelConfig: 2 for stereo input, otherwise 1.
	 */
	private static int channelType = RecorderConfig.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
	private volatile boolean recording; // 标识录音机运行状态
	private AudioSink sink;
	/**
	 * Static, so ids keep rising across all instances; start increments before returning, so the
	 * first id is 1.
	 */
	private static long sessionId = 0;
	private static String className = AudioFeeder.class.getCanonicalName();
	private synchronized void startFeedThread() {
		try {
			if (sink != null) {
				sink.onStart(sessionId);
			}

			Thread thread = new Thread() {
				public final void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					assert data != null : "data is null";
					long startTime = System.currentTimeMillis();
					long endTime = 0L;
					try {
						sampleRate.getValue();
						// The sink receives a fresh copy, not the shared static array.
						byte buffer[] = new byte[data.length];
						int feedSize = data.length;
						System.arraycopy(data, 0, buffer, 0, feedSize);
						// If stop ran before this check, nothing is fed, but onStop and onFinish
						// are still sent.
						if (!recording) {
							Logger.warn(className, recording + " break in recording:" + Thread.currentThread());
						} else {
							if(sink != null && feedSize > 0){
								sink.feedData(sessionId, buffer, feedSize);
							}
							endTime = System.currentTimeMillis();
						}
						Logger.info(className, "total cost time:" + (endTime - startTime)+", totalFeedSize = " + feedSize + " , dataSize = " + data.length);
						if(sink != null){
							sink.onStop(sessionId);
						}
						// Cleared before onFinish, so isRecording reads false inside that
						// callback.
						recording = false;
						if (sink != null) {
							sink.onFinish();
						}
					} catch (Exception e) {
						sink.onError(new AIError(
								70903,
								"模拟录音异常停止"));
						e.printStackTrace();
					}
				}
			};
			// Set before the thread starts, so its single check cannot see a false left by an
			// earlier stop.
			recording = true;
			thread.start();
		} catch (Exception e) {
		}
	}
	@Override
	public void prepare() {
	}

	@Override
	public long start(AudioSink audiosink) {
		sessionId++;
		sink = audiosink;
		startFeedThread();
		return sessionId;
	}

	@Override
	public void stop(AudioSink sink) {
		recording = false;
	}

	@Override
	public boolean isRecording(AudioSink sink) {
		return recording;
	}

	@Override
	public void release() {
	}

	@Override
	public void flush() {

	}

	@Override
	public AISampleRate getSampleRate() {
		return null;
	}

	@Override
	public int getChannelType() {
		return channelType;
	}

	@Override
	public int getDataType() {
		return dataType;
	}

}
