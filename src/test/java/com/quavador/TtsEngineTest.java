/*
 * Checks the local speech synthesizer: playback through AudioTrack, WAV saving, queued requests,
 * rate and volume, and a file cache. Robolectric's ShadowAudioTrack reports every write to a
 * listener that sums the bytes into played; the listener is registered in setUp and removed in
 * tearDown, so the count belongs to one test. Listener callbacks become strings on a blocking
 * queue, newEngine returns only after init 0, and waitFor skips events until the expected one
 * arrives. The cache tests build cachingEngine through speakIntoTheCache and read the single file
 * it leaves in the external cache's ttsCache folder.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.quavador.export.engines.AILocalTTSEngine;
import com.quavador.export.listeners.AITTSListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class TtsEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private AILocalTTSEngine cachingEngine;
    /**
     * Non-final, so speaksWithoutADictionary can set it to null before newEngine.
     */
    private String dictionary = "dict.db";
    private final AtomicInteger played = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, data, format) -> played.addAndGet(data.length);

    @Before
    public void setUp() throws Exception {
        Voice.placeholders(folder.getRoot(), "tts.bin", "dict.db");
        ShadowAudioTrack.addAudioDataListener(track);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(track);
    }

    private AILocalTTSEngine newEngine(int cacheSize) throws Exception {
        AILocalTTSEngine engine = AILocalTTSEngine.createInstance();
        engine.setResStoragePath(folder.getRoot().getAbsolutePath());
        engine.setResource("tts.bin");
        engine.setDictDbName(dictionary);
        if (cacheSize > 0) {
            // The cache is enabled only for a positive size; 0 leaves it off.
            engine.setUseCahce(true, cacheSize);
        }
        engine.init(RuntimeEnvironment.getApplication(), new AITTSListener() {
            @Override
            public void onInit(int status) {
                events.add("init " + status);
            }

            @Override
            public void onError(String refer, AIError error) {
                events.add("error " + refer + " " + error.getErrId());
            }

            @Override
            public void onReady(String refer) {
                events.add("ready " + refer);
            }

            @Override
            public void onProgress(int current, int total, boolean completed) {
                // Only the final progress call is queued, carrying the total, so each utterance
                // gives one played event.
                if (completed) {
                    events.add("played " + total);
                }
            }

            @Override
            public void onCompletion(String refer) {
                events.add("done " + refer);
            }
        }, "appKey", "secret");
        assertEquals("init 0", next());
        return engine;
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void speaksTextThroughAudioTrackAndSavesItAsWav() throws Exception {
        AILocalTTSEngine engine = newEngine(0);
        File wav = new File(folder.getRoot(), "out.wav");
        engine.setSavePath(wav.getAbsolutePath());
        engine.speak("今天天气很好", "id-1");
        assertEquals("ready id-1", next());
        // A WAV file starts with a 44-byte header, so a 32044-byte file, for example, holds 32000
        // audio bytes; that number must match both the reported total and the bytes AudioTrack
        // received.
        int audioBytes = (int) wav.length() - 44;
        assertEquals("played " + audioBytes, next());
        assertEquals("done id-1", next());
        // RIFF is the tag that opens a WAV file.
        assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4, "US-ASCII"));
        assertTrue(audioBytes > 16000);
        assertEquals(audioBytes, played.get());
        engine.destroy();
    }

    @Test
    public void speaksWithoutADictionary() throws Exception {
        dictionary = null;
        AILocalTTSEngine engine = newEngine(0);
        engine.speak("你好", "plain");
        waitFor("done plain");
        engine.destroy();
    }

    @Test
    public void aSpeakDuringSynthesisWaitsForItsTurn() throws Exception {
        AILocalTTSEngine engine = newEngine(0);
        engine.speak("你好", "a");
        // The second speak is issued while the first is still running; both must finish, and the
        // loop stops after two done events or a 5 s gap.
        engine.speak("打开空调", "b");
        int done = 0;
        for (String event = next(); event != null && done < 2; event = next()) {
            if (event.startsWith("done")) {
                done++;
            }
        }
        assertEquals(2, done);
        engine.destroy();
    }

    @Test
    public void rateAndVolumeChangeTheAudio() throws Exception {
        AILocalTTSEngine engine = newEngine(0);
        File normal = new File(folder.getRoot(), "normal.wav");
        File fast = new File(folder.getRoot(), "fast.wav");
        engine.setSavePath(normal.getAbsolutePath());
        engine.speak("你好", "n");
        waitFor("done n");
        // Rate and volume persist for the next speak: double rate gives a shorter file, and volume
        // 0 leaves every audio byte after the header at zero.
        engine.setSpeechRate(2.0f);
        engine.setSpeechVolume(0);
        engine.setSavePath(fast.getAbsolutePath());
        engine.speak("你好", "f");
        waitFor("done f");
        assertTrue(fast.length() < normal.length());
        byte[] silent = Files.readAllBytes(fast.toPath());
        for (int i = 44; i < silent.length; i++) {
            assertEquals(0, silent[i]);
        }
        engine.destroy();
    }

    private void waitFor(String expected) throws InterruptedException {
        // Fails with a message once a poll times out and returns null.
        for (String event = next(); !expected.equals(event); event = next()) {
            assertNotEquals("timed out waiting for " + expected, null, event);
        }
    }

    /** Makes cachingEngine (the device reports free space) and speaks the text once; the cache file. */
    private File speakIntoTheCache() throws Exception {
        // Registers stats for the external storage directory so that the engine sees free space
        // and writes a cache file.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        cachingEngine = newEngine(10);
        cachingEngine.speak("今天天气很好", "first");
        waitFor("done first");
        File[] files = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttsCache").listFiles();
        // One utterance leaves exactly one cache file.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void speaksAgainFromTheCacheEvenAfterDestroyAndInit() throws Exception {
        File cached = speakIntoTheCache();
        // A fixed modification time of 1000 ms shows whether later speaks rewrite the file.
        assertTrue(cached.setLastModified(1000));

        cachingEngine.speak("今天天气很好", "again");
        assertEquals("ready again", next());
        waitFor("done again");
        cachingEngine.destroy();

        AILocalTTSEngine restarted = newEngine(10);
        restarted.speak("今天天气很好", "restarted");
        assertEquals("ready restarted", next());
        waitFor("done restarted");
        // The time is still 1000 after two more speaks, one of them after destroy and a new init,
        // so the file was read and not written again.
        assertEquals(1000, cached.lastModified());
        restarted.destroy();
    }

    @Test
    public void anInvalidCacheFileIsSynthesizedAgain() throws Exception {
        File cached = speakIntoTheCache();
        // Overwrites the cached audio with 100 zero bytes.
        Files.write(cached.toPath(), new byte[100]);

        cachingEngine.speak("今天天气很好", "again");
        int ready = 0;
        // Loops until done, failing on a timeout or any error, and counts ready events; the
        // invalid file must not cause a second ready.
        for (String event = next(); !"done again".equals(event); event = next()) {
            assertNotEquals(null, event);
            assertTrue(event, !event.startsWith("error"));
            ready += "ready again".equals(event) ? 1 : 0;
        }
        assertEquals(1, ready);
        // The file is synthesized again and once more begins with RIFF.
        assertEquals("RIFF", new String(Files.readAllBytes(cached.toPath()), 0, 4, "US-ASCII"));
        // No stray event follows the done within 200 ms.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        cachingEngine.destroy();
    }
}
