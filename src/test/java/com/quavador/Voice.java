package com.quavador;

import static org.junit.Assert.assertEquals;

import com.quavador.export.engines.AILocalTTSEngine;
import com.quavador.export.listeners.AITTSListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test helper: the person speaking. Speech audio is made by the SDK's own synthesis (the only
 * voice that the engine stand-in understands), and the microphone plays it paced in real time,
 * then silence.
 */
final class Voice {
    private Voice() {
    }

    static void placeholders(File dir, String... names) throws Exception {
        for (String name : names) {
            Files.write(new File(dir, name).toPath(), new byte[]{1});
        }
    }

    /** The PCM (16 kHz mono 16-bit) of {@code text} as AILocalTTSEngine synthesizes it. */
    static byte[] say(File dir, String text) throws Exception {
        placeholders(dir, "tts.bin", "dict.db");
        File wav = new File(dir, "say-" + text.hashCode() + ".wav");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        AILocalTTSEngine tts = AILocalTTSEngine.createInstance();
        tts.setResStoragePath(dir.getAbsolutePath());
        tts.setResource("tts.bin");
        tts.setDictDbName("dict.db");
        tts.init(RuntimeEnvironment.getApplication(), new AITTSListener() {
            @Override
            public void onInit(int status) {
                events.add("init " + status);
            }

            @Override
            public void onError(String refer, AIError error) {
                events.add("error " + error);
            }

            @Override
            public void onReady(String refer) {
            }

            @Override
            public void onProgress(int current, int total, boolean completed) {
            }

            @Override
            public void onCompletion(String refer) {
                events.add("done");
            }
        }, "appKey", "secret");
        assertEquals("init 0", events.poll(5, TimeUnit.SECONDS));
        tts.setSavePath(wav.getAbsolutePath());
        tts.speak(text, "voice");
        assertEquals("done", events.poll(5, TimeUnit.SECONDS));
        tts.destroy();
        byte[] file = Files.readAllBytes(wav.toPath());
        return Arrays.copyOfRange(file, 44, file.length);
    }

    /** From now on the microphone hears {@code pcm}, then silence, at the pace of real time. */
    static void microphoneHears(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                synchronized (this) {
                    int speech = Math.max(0, Math.min(size, pcm.length - position));
                    System.arraycopy(pcm, position, data, offset, speech);
                    Arrays.fill(data, offset + speech, offset + size, (byte) 0);
                    position += speech;
                }
                return size;
            }
        });
    }
}
