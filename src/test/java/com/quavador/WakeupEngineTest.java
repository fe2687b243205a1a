package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import com.quavador.export.engines.AILocalWakeupDnnEngine;
import com.quavador.export.listeners.AILocalWakeupDnnListener;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeupEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = folder.getRoot();
        Voice.placeholders(dir, "wakeup.bin");
    }

    private AILocalWakeupDnnEngine newEngine(boolean customFeed) throws Exception {
        AILocalWakeupDnnEngine engine = AILocalWakeupDnnEngine.createInstance();
        engine.setResStoragePath(dir.getAbsolutePath());
        engine.setResBin("wakeup.bin");
        engine.setWords(new String[]{"你好小驰"});
        engine.setThreshold(new float[]{0.5f});
        engine.setUseCustomFeed(customFeed);
        engine.setStopOnWakeupSuccess(customFeed);
        engine.init(RuntimeEnvironment.getApplication(), new AILocalWakeupDnnListener() {
            @Override
            public void onReadyForSpeech() {
                events.add("ready");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onRecorderReleased() {
            }

            @Override
            public void onRmsChanged(float rmsdb) {
            }

            @Override
            public void onWakeup(String recordId, double wakeupScore, String wakeupWord) {
                events.add("wakeup " + wakeupWord + " " + wakeupScore);
            }

            @Override
            public void onError(AIError error) {
                events.add("error " + error.getErrId());
            }

            @Override
            public void onInit(int status) {
                events.add("init " + status);
            }

            @Override
            public void onWakeupEngineStopped() {
                events.add("stopped");
            }
        }, "appKey", "secret");
        assertEquals("init 0", next());
        return engine;
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void wakesUpWhenTheMicrophoneHearsTheWord() throws Exception {
        AILocalWakeupDnnEngine engine = newEngine(false);
        Voice.microphoneHears(Voice.say(dir, "你好小驰"));
        engine.start();
        assertEquals("ready", next());
        assertEquals("wakeup 你好小驰 1.0", next());
        engine.stop();
        engine.destroy();
    }

    @Test
    public void anotherPhraseDoesNotWakeItUp() throws Exception {
        AILocalWakeupDnnEngine engine = newEngine(false);
        Voice.microphoneHears(Voice.say(dir, "打开空调"));
        engine.start();
        assertEquals("ready", next());
        assertNull(events.poll(2500, TimeUnit.MILLISECONDS));
        engine.stop();
        engine.destroy();
    }

    @Test
    public void fedAudioWakesItUpAndStopsIt() throws Exception {
        byte[] speech = Voice.say(dir, "你好小驰");
        AILocalWakeupDnnEngine engine = newEngine(true);
        engine.start();
        byte[] audio = Arrays.copyOf(speech, speech.length + 32000);
        for (int at = 0; at < audio.length; at += 3200) {
            engine.feedData(Arrays.copyOfRange(audio, at, Math.min(audio.length, at + 3200)));
        }
        assertEquals("wakeup 你好小驰 1.0", next());
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        SystemClock.sleep(500);
        assertEquals("stopped", next());
        engine.destroy();
    }
}
