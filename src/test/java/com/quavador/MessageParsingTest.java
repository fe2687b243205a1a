/*
 * Checks, without an engine, how the SDK's parsers and filters read single engine JSON messages.
 * Each callback appends a short string to the calls list, and a test compares the list's text with
 * the expected order. JUnit builds a new test object for each test, so the list starts empty; the
 * handler test clears it before its second part. The wakeup helper nests vad_status and
 * wakeupValue inside result, unlike the top-level vad_status that the VAD filter reads.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavador.common.JSONResultParser;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadResultFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules by which the SDK reads the engine's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageParsingTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void resultParserReadsEofConfidenceAndSemantics() {
        JSONResultParser local = new JSONResultParser(
                "{\"recordId\":\"r\",\"result\":{\"rec\":\"打开空调\",\"conf\":0.8,\"sem\":{\"domain\":\"command\"},\"eof\":1}}");
        assertEquals(1, local.getEof());
        assertEquals(0.8, local.getConf(), 1e-9);
        assertEquals("command", local.getSem().optString("domain"));
        // The message carries its semantics under "sem", so getSem finds the domain while
        // getSemantics stays null.
        assertNull(local.getSemantics());
        JSONResultParser partial = new JSONResultParser("{\"result\":{\"input\":\"打开\"}}");
        // With no eof or conf field, both read as 0.
        assertEquals(0, partial.getEof());
        assertEquals(0, partial.getConf(), 0);
        // Text that is not JSON gives a null sem instead of throwing.
        assertNull(new JSONResultParser("not json").getSem());
    }

    @Test
    public void errorsComeFromTheEngineMessage() {
        String message = "{\"recordId\":\"r\",\"errId\":70904,\"error\":\"no speech\"}";
        // A message with errId and error counts as an error; one with only a result does not.
        assertTrue(DeviceInfo.isError(message));
        assertFalse(DeviceInfo.isError("{\"recordId\":\"r\",\"result\":{}}"));
        AIError error = new AIError(message, "r");
        assertEquals(70904, error.getErrId());
        assertEquals("no speech", error.getError());
        assertFalse(error.isNetWorkError());
        // The constructor that takes ERR_NETWORK and a text is flagged as a network error, unlike
        // the parsed engine error.
        assertTrue(new AIError(AIError.ERR_NETWORK, "offline").isNetWorkError());
    }

    @Test
    public void vadFilterTakesVadAndVolumeMessagesOnly() {
        VadResultFilter filter = new VadResultFilter(new VadListener() {
            @Override
            public void onRecordVadStart() {
                calls.add("start");
            }

            @Override
            public void onRecordVadEnd() {
                calls.add("end");
            }

            @Override
            public void onVolumeChanged(float volume) {
                calls.add("volume " + volume);
            }
        });
        // filter returns true for messages it consumes: status 1 calls start, a volume passes its
        // float value, and status 2 calls end; a result message returns false and reaches no
        // callback.
        assertTrue(filter.filter("{\"recordId\":\"r\",\"vad_status\":1}"));
        assertTrue(filter.filter("{\"recordId\":\"r\",\"volume\":42.5}"));
        assertTrue(filter.filter("{\"recordId\":\"r\",\"vad_status\":2}"));
        assertFalse(filter.filter("{\"recordId\":\"r\",\"result\":{\"rec\":\"x\"}}"));
        assertEquals("[start, volume 42.5, end]", calls.toString());
        // A volume-only message is an ignored cloud result; one with a partial input is not.
        assertTrue(VadResultFilter.isIgnoredCloudResult("{\"volume\":1}"));
        assertFalse(VadResultFilter.isIgnoredCloudResult("{\"result\":{\"input\":\"x\"}}"));
    }

    private WakeupResultParser.WakeupCallback wakeupCallback() {
        return new WakeupResultParser.WakeupCallback() {
            @Override
            public void onWakeupResult(AIResult result) {
                calls.add("wakeup last=" + result.isLast());
            }

            @Override
            public void onVadStart() {
                calls.add("vad start");
            }

            @Override
            public void onVadEnd(int wakeupV) {
                calls.add("vad end " + wakeupV);
            }
        };
    }

    /**
     * Example: wakeup(2, 3) yields {"recordId":"r","result":{"vad_status":2,"wakeupValue":3}}.
     */
    private static String wakeup(int vadStatus, int value) {
        return "{\"recordId\":\"r\",\"result\":{\"vad_status\":" + vadStatus + ",\"wakeupValue\":" + value + "}}";
    }

    @Test
    public void wakeupParserPairsVadAndWakesOncePerSegment() {
        // Expected trace: (1,0) opens a segment and its repeat adds nothing; (2,3) closes it
        // reporting 3, and its repeat adds nothing; (1,4) opens a segment and wakes, while (1,5),
        // (0,5) and (2,4) add nothing; the final (1,4) opens and wakes again.
        WakeupResultParser parser = new WakeupResultParser(wakeupCallback());
        parser.parseResult(wakeup(1, 0));
        parser.parseResult(wakeup(1, 0));
        parser.parseResult(wakeup(2, 3));
        parser.parseResult(wakeup(2, 3));
        parser.parseResult(wakeup(1, 4));
        parser.parseResult(wakeup(1, 5));
        parser.parseResult(wakeup(0, 5));
        parser.parseResult(wakeup(2, 4));
        parser.parseResult(wakeup(1, 4));
        assertEquals("[vad start, vad end 3, vad start, wakeup last=true, vad start, wakeup last=true]", calls.toString());
    }

    @Test
    public void wakeupHandlerRoutesRecognitionAndWakeupMessages() {
        WakeupHandler handler = new WakeupHandler(new WakeupHandler.WakeupListener() {
            @Override
            public void onAsrResult(AIResult result) {
                calls.add("asr last=" + result.isLast());
            }

            @Override
            public void onRecVadStart() {
                calls.add("vad start");
            }

            @Override
            public void onRecVadEnd(int wakeupV) {
                calls.add("vad end");
            }

            @Override
            public void onWakeupResult(AIResult result) {
                calls.add("wakeup");
            }
        });
        // A result with eof 1 is a final ASR result and a bare input is a partial one; the wakeup
        // message gives vad start then wakeup, and the two later vad_status messages add nothing.
        handler.handleResult("{\"recordId\":\"r\",\"result\":{\"rec\":\"打开空调\",\"eof\":1}}");
        handler.handleResult("{\"recordId\":\"r\",\"result\":{\"input\":\"打开\"}}");
        handler.handleResult(wakeup(1, 5));
        handler.handleResult("{\"recordId\":\"r\",\"result\":{\"vad_status\":1}}");
        handler.handleResult("{\"recordId\":\"r\",\"vad_status\":1}");
        assertEquals("[asr last=true, asr last=false, vad start, wakeup]", calls.toString());

        calls.clear();
        // AsrResultHandler reports a wakeupWord result as a final wakeup and ignores the volume
        // message.
        AsrResultHandler asr = new AsrResultHandler(wakeupCallback());
        asr.parseResult("{\"recordId\":\"r\",\"result\":{\"wakeupWord\":\"你好小驰\",\"confidence\":0.9}}");
        asr.parseResult("{\"recordId\":\"r\",\"volume\":3}");
        assertEquals("[wakeup last=true]", calls.toString());
    }
}
