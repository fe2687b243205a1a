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

    private AILocalGrammarEngine newEngine() throws Exception {
        File dir = folder.getRoot();
        Files.write(new File(dir, "gram.ebnfc").toPath(), new byte[]{1});
        AILocalGrammarEngine engine = AILocalGrammarEngine.createInstance();
        engine.setResStoragePath(dir.getAbsolutePath());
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
        assertEquals("init 0", events.poll(5, TimeUnit.SECONDS));
        return engine;
    }

    @Test
    public void compilesTheGrammarIntoTheNetworkFile() throws Exception {
        AILocalGrammarEngine engine = newEngine();
        engine.setEbnf("$command = 打开空调 | 关闭空调;");
        engine.update();
        File network = new File(folder.getRoot(), AILocalGrammarEngine.OUTPUT_NAME);
        assertEquals("done " + network.getAbsolutePath(), events.poll(5, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(network.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("command\t打开空调") && text.contains("command\t关闭空调"));
        engine.destroy();
    }
}
