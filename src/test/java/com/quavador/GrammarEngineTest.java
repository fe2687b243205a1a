/*
 * Drives the local grammar compiler through its listener, turning each callback into a string on a
 * blocking queue that the tests read in order. newEngine writes a one-byte gram.ebnfc into a
 * temporary folder and, when asked, points the engine's storage path there before init. The tests
 * then wait for the init status, set an EBNF text, call update and wait for either the completion
 * path or an error code.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavador.export.engines.AILocalGrammarEngine;
import com.quavador.export.listeners.AILocalGrammarListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrammarEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private AILocalGrammarEngine newEngine(boolean storage) throws Exception {
        File dir = folder.getRoot();
        // The one-byte file is the resource that setResFileName names below.
        Files.write(new File(dir, "gram.ebnfc").toPath(), new byte[]{1});
        AILocalGrammarEngine engine = AILocalGrammarEngine.createInstance();
        if (storage) {
            engine.setResStoragePath(dir.getAbsolutePath());
        }
        engine.setResFileName("gram.ebnfc");
        engine.init(RuntimeEnvironment.getApplication(), new AILocalGrammarListener() {
            @Override
            public void onInit(int status) {
                events.add("init " + status);
            }

            @Override
            public void onError(AIError error) {
                events.add("error " + error.getErrId());
            }

            @Override
            public void onUpdateCompleted(String recordId, String path) {
                events.add("done " + path);
            }
        }, "appKey", "secret");
        return engine;
    }

    private String next() throws InterruptedException {
        // Returns null after 5 s without an event, so an assertEquals fails instead of blocking.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void compilesTheGrammarIntoTheNetworkFile() throws Exception {
        AILocalGrammarEngine engine = newEngine(true);
        assertEquals("init 0", next());
        engine.setEbnf("$command = 打开空调 | 关闭空调;");
        engine.update();
        // Without setOutputPath, the network file is expected at OUTPUT_NAME in the storage
        // folder.
        File network = new File(folder.getRoot(), AILocalGrammarEngine.OUTPUT_NAME);
        assertEquals("done " + network.getAbsolutePath(), next());
        String text = new String(Files.readAllBytes(network.toPath()), StandardCharsets.UTF_8);
        // Each alternative of the rule is expected as a tab-separated line of rule name and
        // phrase.
        assertTrue(text, text.contains("command\t打开空调") && text.contains("command\t关闭空调"));
        engine.destroy();
    }

    @Test
    public void anEmptyGrammarIsAnErrorAndTheNextUpdateStillRuns() throws Exception {
        AILocalGrammarEngine engine = newEngine(true);
        assertEquals("init 0", next());
        File output = new File(folder.getRoot(), "other.net.bin");
        // The output path set here still holds for the update that follows the error.
        engine.setOutputPath(output.getAbsolutePath());
        engine.setEbnf("");
        engine.update();
        // An empty grammar reports 70921 instead of a completion; the engine then accepts a new
        // update.
        assertEquals("error 70921", next());
        engine.setEbnf("$command = 关闭空调;");
        engine.update();
        assertEquals("done " + output.getAbsolutePath(), next());
        engine.destroy();
    }

    @Test
    public void withoutResourcesInTheAssetsInitFails() throws Exception {
        AILocalGrammarEngine engine = newEngine(false);
        // Without the storage path, init reports -1 and then error 70913, in that order.
        assertEquals("init -1", next());
        assertEquals("error 70913", next());
        engine.destroy();
    }
}
