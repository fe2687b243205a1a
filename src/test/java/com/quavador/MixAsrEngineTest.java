/*
 * Runs the mixed local and cloud recognizer end to end against the Voice helper, checking event
 * order, merge decisions, fed audio, cancel, timeouts and the one-shot check. setUp hands Voice
 * the resource names the engine loads, compiles a two-phrase grammar with the grammar engine and
 * passes the bytes of a spoken command to the microphone helper. Listener callbacks become strings
 * on one blocking queue: final results are labelled local or cloud with their text and domain,
 * partial results are dropped, and RMS and buffer callbacks are only counted. Each later start
 * within a test gets its own microphoneHears call first.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavador.export.engines.AILocalGrammarEngine;
import com.quavador.export.engines.AIMixASREngine;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.export.listeners.AILocalGrammarListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MixAsrEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final AtomicInteger rms = new AtomicInteger();
    private final AtomicInteger buffers = new AtomicInteger();
    private File dir;
    private byte[] speech;
    /**
     * Read by newEngine, so a test may change these two fields before calling readyEngine.
     */
    private String netBin = "local.net.bin";
    private boolean netBinIsAbsolute;

    @Before
    public void setUp() throws Exception {
        dir = folder.getRoot();
        Voice.placeholders(dir, "asr.bin", "vad.bin", "gram.ebnfc");
        compileGrammar("$command = 打开空调 | 关闭空调;");
        speech = Voice.say(dir, "打开空调");
        Voice.microphoneHears(speech);
    }

    private void compileGrammar(String ebnf) throws Exception {
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        AILocalGrammarEngine grammar = AILocalGrammarEngine.createInstance();
        grammar.setResStoragePath(dir.getAbsolutePath());
        grammar.setResFileName("gram.ebnfc");
        grammar.init(RuntimeEnvironment.getApplication(), new AILocalGrammarListener() {
            @Override
            public void onInit(int status) {
                done.add("init " + status);
                // setEbnf and update are issued only once onInit reports 0, so a failed init
                // queues just its status and the path check below fails on timeout.
                if (status == 0) {
                    grammar.setEbnf(ebnf);
                    grammar.update();
                }
            }

            @Override
            public void onError(AIError error) {
                done.add("error " + error);
            }

            @Override
            public void onUpdateCompleted(String recordId, String path) {
                done.add(path);
            }
        }, "appKey", "secret");
        assertEquals("init 0", done.poll(5, TimeUnit.SECONDS));
        // Waits for init 0 and the written network path, then destroys the grammar engine before
        // the recognizer is created.
        assertEquals(new File(dir, AILocalGrammarEngine.OUTPUT_NAME).getAbsolutePath(), done.poll(5, TimeUnit.SECONDS));
        grammar.destroy();
    }

    private AIMixASREngine newEngine(boolean storage) throws Exception {
        AIMixASREngine engine = AIMixASREngine.createInstance();
        if (storage) {
            engine.setResStoragePath(dir.getAbsolutePath());
        }
        engine.setResBin("asr.bin");
        engine.setNetBin(netBin, netBinIsAbsolute);
        engine.setVadResource("vad.bin");
        engine.init(RuntimeEnvironment.getApplication(), new AIASRListener() {
            @Override
            public void onInit(int status) {
                events.add("init " + status);
            }

            @Override
            public void onError(AIError error) {
                events.add("error " + error.getErrId());
            }

            @Override
            public void onResults(AIResult results) {
                // Only final results are queued, so the tests see one result event per run.
                if (!results.isLast()) {
                    return;
                }
                try {
                    JSONObject result = new JSONObject(results.toString()).getJSONObject("result");
                    // A local result carries rec, with its domain under sem; otherwise it is read
                    // as a cloud result with input and semantics.request.domain, and anything else
                    // becomes a bad-result event.
                    if (result.has("rec")) {
                        events.add("local " + result.getString("rec") + " " + result.getJSONObject("sem").getString("domain"));
                    } else {
                        events.add("cloud " + result.getString("input") + " "
                                + result.getJSONObject("semantics").getJSONObject("request").getString("domain"));
                    }
                } catch (JSONException e) {
                    events.add("bad result " + results);
                }
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                rms.incrementAndGet();
            }

            @Override
            public void onReadyForSpeech() {
                events.add("ready");
            }

            @Override
            public void onBeginningOfSpeech() {
                events.add("begin");
            }

            @Override
            public void onEndOfSpeech() {
                events.add("end");
            }

            @Override
            public void onRecorderReleased() {
                events.add("released");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                buffers.incrementAndGet();
            }

            @Override
            public void onNotOneShot() {
                events.add("not one shot");
            }
        }, "appKey", "secret");
        return engine;
    }

    private AIMixASREngine readyEngine() throws Exception {
        AIMixASREngine engine = newEngine(true);
        assertEquals("init 0", next());
        return engine;
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    /** The final result, skipping the events before it. */
    private String result() throws InterruptedException {
        // Loops until a result or error event, skipping ready, begin, end and the like; returns
        // null once a 5 s poll finds nothing.
        for (String event = next(); event != null; event = next()) {
            if (event.startsWith("local") || event.startsWith("cloud") || event.startsWith("error")) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void recognizesSpeechFromTheMicrophone() throws Exception {
        AIMixASREngine engine = readyEngine();
        engine.setLocalBetterDomains(new String[]{"command"});
        engine.start();
        // isBusy turns true right after start and false after the recorder is released.
        assertTrue(engine.isBusy());
        assertEquals("ready", next());
        assertEquals("begin", next());
        assertEquals("end", next());
        // By the end of speech, RMS and buffer callbacks have each fired at least once.
        assertTrue(rms.get() > 0 && buffers.get() > 0);
        assertEquals("local 打开空调 command", next());
        assertEquals("released", next());
        assertFalse(engine.isBusy());
        engine.destroy();
    }

    @Test
    public void anAbsoluteNetBinPathIsTakenAsItIs() throws Exception {
        // With isAbsolute true, the full path is given instead of a name under the storage folder.
        netBin = new File(dir, AILocalGrammarEngine.OUTPUT_NAME).getAbsolutePath();
        netBinIsAbsolute = true;
        AIMixASREngine engine = readyEngine();
        engine.setLocalBetterDomains(new String[]{"command"});
        engine.start();
        assertEquals("local 打开空调 command", result());
        engine.destroy();
    }

    @Test
    public void theMergeRulesChooseTheResult() throws Exception {
        AIMixASREngine engine = readyEngine();
        // a confident local result outside the listed domains: the cloud's
        engine.start();
        assertEquals("cloud 打开空调 chat", result());

        // the cloud domain maps to the local one: local while its confidence reaches the LTH threshold
        engine.setLocalBetterDomains(new String[]{"command"});
        engine.setDomain("command");
        engine.putCloudLocalDomainMap("command", "command");
        engine.setAthThreshold(1.5f);
        Voice.microphoneHears(speech);
        engine.start();
        assertEquals("local 打开空调 command", result());
        // Raising LTH to 1.5 makes the same utterance come from the cloud, so its local confidence
        // stays below 1.5.
        engine.setLthThreshold(1.5f);
        Voice.microphoneHears(speech);
        engine.start();
        assertEquals("cloud 打开空调 command", result());

        // cloud preferred: the cloud ends the utterance with its own VAD and is taken at once
        engine.setAthThreshold(0.6f);
        engine.setCloudVadEnable(true);
        engine.setIsPreferCloud(true);
        Voice.microphoneHears(speech);
        engine.start();
        assertEquals("cloud 打开空调 command", result());
        engine.destroy();
    }

    @Test
    public void aCustomRuleOrNoCloudDecides() throws Exception {
        AIMixASREngine engine = readyEngine();
        engine.setLocalBetterDomains(new String[]{"command"});
        List<AIResult> seen = new ArrayList<>();
        // The custom rule receives both results and its return value is delivered; here it picks
        // the cloud result, whose domain is chat.
        engine.setMergeRule((local, cloud) -> {
            seen.add(local);
            seen.add(cloud);
            return cloud;
        });
        engine.start();
        assertEquals("cloud 打开空调 chat", result());
        // Both arguments are non-null, so both sides had produced a result when the rule ran.
        assertNotNull(seen.get(0));
        assertNotNull(seen.get(1));
        // an option posted before the run has reset its queue is dropped (SpeechEngine.clearPendingMessages)
        assertEquals("released", next());

        // With the rule cleared and the cloud turned off, the local result is delivered at an ATH
        // of 1.5.
        engine.setMergeRule(null);
        engine.setUseCloud(false);
        engine.setAthThreshold(1.5f);
        Voice.microphoneHears(speech);
        engine.start();
        assertEquals("local 打开空调 command", result());
        engine.destroy();
    }

    @Test
    public void fedAudioEndsWithStopRecording() throws Exception {
        AIMixASREngine engine = readyEngine();
        engine.setLocalBetterDomains(new String[]{"command"});
        // With custom feed on, the test supplies audio through feedData instead of the microphone.
        engine.setUseCustomFeed(true);
        engine.start();
        // Feeds 3200-byte slices, and Math.min clips the last one; for example, 10000 bytes go as
        // 3200, 3200, 3200 and 400.
        for (int at = 0; at < speech.length; at += 3200) {
            engine.feedData(Arrays.copyOfRange(speech, at, Math.min(speech.length, at + 3200)));
        }
        // stopRecording marks the end of the fed audio so that the run can finish.
        engine.stopRecording();
        assertEquals("local 打开空调 command", result());
        engine.destroy();
    }

    @Test
    public void cancelEndsTheRunWithoutAResult() throws Exception {
        AIMixASREngine engine = readyEngine();
        engine.start();
        assertEquals("ready", next());
        assertEquals("begin", next());
        // After cancel, the engine is idle at once, and no result, error or release event arrives
        // within 2.5 s.
        engine.cancel();
        assertFalse(engine.isBusy());
        assertNull(events.poll(2500, TimeUnit.MILLISECONDS));
        engine.destroy();
    }

    @Test
    public void timeoutsEndInErrors() throws Exception {
        // Silence: with a 500 ms no-speech timeout, the run ends with error 70904 after ready.
        Voice.microphoneHears(new byte[0]);
        AIMixASREngine engine = readyEngine();
        engine.setNoSpeechTimeOut(500);
        engine.start();
        assertEquals("ready", next());
        assertEquals("error 70904", result());
        assertFalse(engine.isBusy());

        // the VAD ends this speech 1.34 s after it began (0.84 s of speech, 0.5 s pause): over 1 s
        Voice.microphoneHears(speech);
        engine.setMaxSpeechTimeS(1);
        engine.start();
        assertEquals("error 70905", result());
        engine.destroy();
    }

    @Test
    public void withoutResourcesInitFails() throws Exception {
        // Without the storage path, init reports -1.
        AIMixASREngine engine = newEngine(false);
        assertEquals("init -1", next());
        engine.destroy();
    }

    @Test
    public void speechEndingBeforeTheOneShotThresholdIsNotOneShot() throws Exception {
        AIMixASREngine engine = readyEngine();
        // One-shot is on and notifyWakeup precedes start; the speech ends well before the 60000
        // threshold, so after begin the listener gets onNotOneShot.
        engine.setUseOneShotFunction(true);
        engine.setOneShotIntervalTimeThreshold(60000);
        engine.notifyWakeup();
        engine.start();
        assertEquals("ready", next());
        assertEquals("begin", next());
        assertEquals("not one shot", next());
        engine.destroy();
    }
}
