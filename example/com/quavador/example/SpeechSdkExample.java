/*
 * Runs the SDK's local engines one after another in a Robolectric test and prints every callback.
 * First it compiles a grammar. Then it synthesizes a wake-up phrase and a command phrase into WAV
 * files, plays each file back as microphone input to the DNN wake-up and mixed recognition
 * engines, and finally tries licence activation. Each step starts its engine, waits on one shared
 * semaphore that the step's final callback (success or error) releases, then destroys the engine.
 * The steps must run in this order because later steps read the files and directory that earlier
 * steps write.
 */
package com.quavador.example;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.export.engines.AILocalGrammarEngine;
import com.quavador.export.engines.AILocalTTSEngine;
import com.quavador.export.engines.AILocalWakeupDnnEngine;
import com.quavador.export.engines.AIMixASREngine;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.export.listeners.AIAuthListener;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.export.listeners.AILocalWakeupDnnListener;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.speech.AIAuthEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The app's part, run in Robolectric (its host here): compile a grammar, synthesize two phrases,
 * wake up on the first from the microphone, recognize the second, try licence activation. Every
 * callback is printed as it comes. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechSdkExample {
    /**
     * Passed unchanged to every engine's init and to the licence engine's init.
     */
    private static final String APP_KEY = "example-app-key";
    private static final String SECRET = "example-secret";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Starts at zero permits. Each step's ending callback releases one permit and awaitStep takes
     * it, so a step must release exactly one permit before the next step begins; a spare permit
     * would let the next wait return at once.
     */
    private final Semaphore stepDone = new Semaphore(0);
    private File dir;

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Blocks the test thread for at most 10 seconds, so a step whose callback never arrives fails
     * with the step's name instead of hanging the run.
     */
    private void awaitStep(String step) throws InterruptedException {
        if (!stepDone.tryAcquire(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException(step + " did not finish");
        }
    }

    @Test
    public void run() throws Exception {
        // One directory holds every resource and output file; each engine gets it through
        // setResStoragePath.
        dir = new File(context.getFilesDir(), "speech");
        dir.mkdirs();
        // Placeholder resource files; the engine stand-in only checks that they are there.
        for (String name : new String[]{"gram.ebnfc", "tts.bin", "dict.db", "wakeup.bin", "asr.bin", "vad.bin"}) {
            // Writes each named file as a single zero byte, so every resource name the engines are
            // given exists in the directory.
            Files.write(new File(dir, name).toPath(), new byte[]{0});
        }
        // The grammar is compiled before recognition, which reads the grammar's network file. The
        // two synthesized WAVs are the audio that the wake-up and recognition steps hear.
        compileGrammar();
        File wakeupWav = synthesize("你好小驰", "wakeup.wav");
        File commandWav = synthesize("打开空调", "command.wav");
        wakeUp(wakeupWav);
        recognize(commandWav);
        activate();
    }

    private void compileGrammar() throws InterruptedException {
        print("1. compile the grammar");
        AILocalGrammarEngine grammar = AILocalGrammarEngine.createInstance();
        grammar.setResStoragePath(dir.getAbsolutePath());
        grammar.setResFileName("gram.ebnfc");
        grammar.init(context, new AILocalGrammarListener() {
            @Override
            public void onInit(int status) {
                print("grammar onInit(" + status + ")");
                // Compilation starts inside onInit, after init has reported. The step ends on
                // onUpdateCompleted or onError, and each of them releases exactly once.
                grammar.setEbnf("$command = 打开空调 | 关闭空调;");
                grammar.update();
            }

            @Override
            public void onError(AIError error) {
                print("grammar onError(" + error + ")");
                stepDone.release();
            }

            @Override
            public void onUpdateCompleted(String recordId, String path) {
                print("grammar onUpdateCompleted(" + recordId + ", " + path + ")");
                stepDone.release();
            }
        }, APP_KEY, SECRET);
        awaitStep("grammar");
        // Destroyed only after the wait, so no grammar callback can arrive after the engine has
        // been destroyed.
        grammar.destroy();
    }

    private File synthesize(String text, String fileName) throws InterruptedException {
        print("2. synthesize " + text);
        File wav = new File(dir, fileName);
        AILocalTTSEngine tts = AILocalTTSEngine.createInstance();
        tts.setResStoragePath(dir.getAbsolutePath());
        tts.setResource("tts.bin");
        tts.setDictDbName("dict.db");
        tts.init(context, new AITTSListener() {
            @Override
            public void onInit(int status) {
                print("tts onInit(" + status + ")");
                // Only status 0 releases. Any other status leaves awaitStep("tts init") to fail
                // after its 10 seconds.
                if (status == 0) {
                    stepDone.release();
                }
            }

            @Override
            public void onError(String refer, AIError error) {
                print("tts onError(" + refer + ", " + error + ")");
                stepDone.release();
            }

            @Override
            public void onReady(String refer) {
                print("tts onReady(" + refer + ")");
            }

            @Override
            public void onProgress(int current, int total, boolean completed) {
                // Only the final progress report is printed, which keeps the log to one progress
                // line per phrase.
                if (completed) {
                    print("tts onProgress(" + current + ", " + total + ", true)");
                }
            }

            @Override
            public void onCompletion(String refer) {
                // wav.length() reports how many bytes have been written at the save path when
                // synthesis completes.
                print("tts onCompletion(" + refer + "), " + wav.length() + " bytes in " + wav);
                stepDone.release();
            }
        }, APP_KEY, SECRET);
        // The listener may be called before init returns: speak from here, once onInit(0) has come.
        awaitStep("tts init");
        // The save path is set for each call before speak, so each phrase is written to its own
        // file in dir.
        tts.setSavePath(wav.getAbsolutePath());
        tts.speak(text, fileName);
        awaitStep("synthesis");
        tts.destroy();
        return wav;
    }

    /** The person speaks: the microphone hears the WAV's audio at its own pace, then silence. */
    private static void microphoneHears(File wav) throws IOException {
        byte[] file = Files.readAllBytes(wav.toPath());
        // Drops the first 44 bytes, the size of a plain WAV header, so only sample data is played
        // into the microphone.
        byte[] speech = Arrays.copyOfRange(file, 44, file.length);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Read position in the speech bytes. It is kept per source, and readInByteArray is
            // synchronized around it.
            private int position = 0;

            @Override
            public synchronized int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Paces reads at 1 ms per 32 bytes, so a 3200-byte read takes 100 ms and the
                    // audio arrives at about its recorded speed.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Clamped to the bytes still left. Once the speech is used up, count is 0 and
                // nothing is copied.
                int count = Math.max(0, Math.min(size, speech.length - position));
                System.arraycopy(speech, position, data, offset, count);
                // Fills the rest of the request with zeros. For example, 1000 bytes left for a
                // 3200-byte read gives 1000 speech bytes followed by 2200 bytes of silence.
                Arrays.fill(data, offset + count, offset + size, (byte) 0);
                position += count;
                // Always reports a full buffer and never reports an end of stream, so the recorder
                // keeps reading silence after the speech.
                return size;
            }
        });
    }

    private void wakeUp(File wav) throws Exception {
        print("3. wake up on 你好小驰");
        // The source is installed before the engine is created, so the recorder the engine opens
        // reads this file.
        microphoneHears(wav);
        AILocalWakeupDnnEngine wakeup = AILocalWakeupDnnEngine.createInstance();
        wakeup.setResStoragePath(dir.getAbsolutePath());
        wakeup.setResBin("wakeup.bin");
        wakeup.setWords(new String[]{"你好小驰"});
        // Thresholds match words by index: 0.5 applies to the only wake-up word.
        wakeup.setThreshold(new float[]{0.5f});
        wakeup.init(context, new AILocalWakeupDnnListener() {
            @Override
            public void onReadyForSpeech() {
                print("wakeup onReadyForSpeech()");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onRecorderReleased() {
                print("wakeup onRecorderReleased()");
            }

            @Override
            public void onRmsChanged(float rmsdb) {
            }

            @Override
            public void onWakeup(String recordId, double wakeupScore, String wakeupWord) {
                print("wakeup onWakeup(" + recordId + ", " + wakeupScore + ", " + wakeupWord + ")");
                stepDone.release();
            }

            @Override
            public void onError(AIError error) {
                print("wakeup onError(" + error + ")");
                stepDone.release();
            }

            @Override
            public void onInit(int status) {
                print("wakeup onInit(" + status + ")");
                // Listening begins only after init reports. The step ends on onWakeup or onError.
                wakeup.start();
            }

            @Override
            public void onWakeupEngineStopped() {
                print("wakeup onWakeupEngineStopped()");
            }
        }, APP_KEY, SECRET);
        awaitStep("wake-up");
        // The engine is stopped before it is destroyed, after the wake-up has been seen.
        wakeup.stop();
        wakeup.destroy();
    }

    private void recognize(File wav) throws Exception {
        print("4. recognize 打开空调");
        microphoneHears(wav);
        AIMixASREngine asr = AIMixASREngine.createInstance();
        asr.setResStoragePath(dir.getAbsolutePath());
        asr.setResBin("asr.bin");
        // Takes its network file name from AILocalGrammarEngine.OUTPUT_NAME; run() compiles the
        // grammar before this step.
        asr.setNetBin(AILocalGrammarEngine.OUTPUT_NAME);
        asr.setVadResource("vad.bin");
        asr.setLocalBetterDomains(new String[]{"command"});
        asr.init(context, new AIASRListener() {
            @Override
            public void onInit(int status) {
                print("asr onInit(" + status + ")");
                // Recognition starts from onInit, with the command WAV already playing into the
                // microphone.
                asr.start();
            }

            @Override
            public void onError(AIError error) {
                print("asr onError(" + error + ")");
                stepDone.release();
            }

            @Override
            public void onResults(AIResult results) {
                print("asr onResults(last=" + results.isLast() + ") " + results);
                // Partial results are only printed. The step ends on the result marked last, or on
                // onError.
                if (results.isLast()) {
                    stepDone.release();
                }
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onReadyForSpeech() {
                print("asr onReadyForSpeech()");
            }

            @Override
            public void onBeginningOfSpeech() {
                print("asr onBeginningOfSpeech()");
            }

            @Override
            public void onEndOfSpeech() {
                print("asr onEndOfSpeech()");
            }

            @Override
            public void onRecorderReleased() {
                print("asr onRecorderReleased()");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onNotOneShot() {
                print("asr onNotOneShot()");
            }
        }, APP_KEY, SECRET);
        awaitStep("recognition");
        Thread.sleep(300);
        asr.destroy();
    }

    private void activate() throws IOException {
        print("5. licence activation");
        AIAuthEngine auth = AIAuthEngine.getInstance(context);
        auth.setOnAuthListener(new AIAuthListener() {
            @Override
            public void onAuthSuccess() {
                print("auth onAuthSuccess()");
            }

            @Override
            public void onAuthFailed(String reason) {
                print("auth onAuthFailed(" + reason + ")");
            }
        });
        auth.setResStoragePath(dir.getAbsolutePath());
        auth.init(APP_KEY, SECRET, "activation-key");
        // Prints doAuth's return value next to isAuthed(); the listener's callbacks print on their
        // own lines.
        print("doAuth() = " + auth.doAuth() + ", isAuthed() = " + auth.isAuthed());
        auth.destroy();
    }
}
