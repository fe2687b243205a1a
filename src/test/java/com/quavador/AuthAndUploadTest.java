/*
 * Exercises the auth engine's failure paths and the upload helpers under Robolectric. AIAuthEngine
 * comes from getInstance per application, and every test calls destroy at its end; the refusal
 * test shows that a later getInstance then returns a new object. Auth callbacks are collected into
 * a list, so their count and text can be checked after doAuth returns. The upload test reads the
 * device id and lets UploadUtil copy it into the params' "app" block. It then posts a final result
 * and reads back the last line that the post appended to a log in the app's files directory.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.quavador.cloud.LocalAsrParams;
import com.quavador.common.UploadUtil;
import com.quavador.export.listeners.AIAuthListener;
import com.quavador.speech.AIAuthEngine;
import com.quavador.speech.AIUploadEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthAndUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initWithoutAProvisionFileThrows() {
        AIAuthEngine auth = AIAuthEngine.getInstance(app);
        try {
            auth.init("appKey", "secret", "activation");
            fail("init passed without a provision file");
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage().startsWith("70913"));
        } finally {
            // Destroying in finally releases the shared instance even when an assertion fails, so
            // later tests do not reuse it.
            auth.destroy();
        }
    }

    @Test
    public void activationIsRefused() throws Exception {
        List<String> reasons = new ArrayList<>();
        AIAuthEngine auth = AIAuthEngine.getInstance(app);
        auth.setOnAuthListener(new AIAuthListener() {
            @Override
            public void onAuthSuccess() {
                reasons.add("success");
            }

            @Override
            public void onAuthFailed(String reason) {
                reasons.add(reason);
            }
        });
        // Unlike the first test, the storage path is set before init, and init is expected to
        // return without throwing.
        auth.setResStoragePath(folder.getRoot().getAbsolutePath());
        auth.init("appKey", "secret", "activation");
        assertFalse(auth.doAuth());
        // Exactly one entry means one failure and no success call, because onAuthSuccess adds to
        // the same list.
        assertEquals(1, reasons.size());
        assertTrue(reasons.get(0), reasons.get(0).contains("refused"));
        assertFalse(auth.isAuthed());
        auth.destroy();
        // After destroy, a new instance is handed out; it is destroyed as well, so no instance
        // outlives this test.
        assertNotSame(auth, AIAuthEngine.getInstance(app));
        AIAuthEngine.getInstance(app).destroy();
    }

    @Test
    public void deviceInfoFillsTheAppBlockAndResultsArePosted() throws Exception {
        AIUploadEngine upload = AIUploadEngine.getInstance(app);
        String deviceId = upload.getDeviceId();
        // The id is 32 characters long and the same from every getInstance call.
        assertEquals(32, deviceId.length());
        assertEquals(deviceId, AIUploadEngine.getInstance(app).getDeviceId());
        assertFalse(upload.getAiengineVersion().isEmpty());

        LocalAsrParams params = new LocalAsrParams();
        UploadUtil.uploadDeviceInfo(app, params);
        // uploadDeviceInfo maps the device id to profileId, the package name to applicationId and
        // the engine version string to userId.
        JSONObject appBlock = params.toJson().getJSONObject("app");
        assertEquals(deviceId, appBlock.getString("profileId"));
        assertEquals(app.getPackageName(), appBlock.getString("applicationId"));
        assertEquals(upload.getAiengineVersion(), appBlock.getString("userId"));

        EngineConfig config = new EngineConfig(app, false, false);
        JSONObject record = new JSONObject("{\"recordId\":\"r1\",\"result\":{\"rec\":\"打开空调\",\"eof\":1}}");
        UploadUtil.uploadMixAsrResultJson(record, config, params);
        File log = new File(app.getFilesDir(), "aiengine-posted.log");
        String posted = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Trimming drops a trailing line break, so lastIndexOf finds the break before the final
        // line; with a single line it returns -1 and the substring starts at 0.
        JSONObject last = new JSONObject(posted.substring(posted.trim().lastIndexOf('\n') + 1));
        assertEquals(deviceId, last.getString("deviceId"));
        // The posted result is marked as a mix ASR result, and its log field carries the
        // recognized text.
        assertEquals("1", last.getJSONObject("result").getString("isMixAsrResult"));
        assertTrue(last.getJSONObject("result").getString("log").contains("打开空调"));
    }
}
