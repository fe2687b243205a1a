/*
 * Checks how the cloud parameter classes turn setters into the JSON config, mainly the
 * semicolon-separated env string inside its request object. Each test sets options, calls toJson
 * again and compares the request fields. Every call reflects the current setters, so one params
 * object is reused across several expectations. The exact string comparisons also fix the order of
 * the env entries and their spacing.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavador.cloud.CloudAsrParams;
import com.quavador.cloud.CloudDialogParams;
import com.quavador.cloud.CloudSdsParams;
import com.quavador.cloud.CloudTtsParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudParamsTest {

    private static JSONObject request(JSONObject config) throws Exception {
        return config.getJSONObject("request");
    }

    @Test
    public void cloudAsrEnvFollowsNbestSplitModeAndKeys() throws Exception {
        CloudAsrParams params = new CloudAsrParams();
        JSONObject config = params.toJson();
        // vadEnable defaults to 1, and the default env lists the five flags as 0, with no nbest,
        // userid or split entries.
        assertEquals(1, config.getInt("vadEnable"));
        assertEquals("use_txtpost=0;use_emotion=0;use_sex=0;use_cn_conf=0;use_pinyin=0;",
                request(config).getString("env"));

        // Expected: nbest=3 comes first, use_pinyin turns to 1, the app key appears quoted as
        // userid, and split mode 2 appends both split entries with a space after '='.
        params.setNbest(3);
        params.setUsePinyin(true);
        params.setAppKey("key");
        params.setSplitMode(2);
        assertEquals("nbest=3;use_txtpost=0;use_emotion=0;use_sex=0;use_cn_conf=0;use_pinyin=1;userid=\"key\";"
                + "use_frame_split= 1;use_vad_restart= 1;", request(params.toJson()).getString("env"));
        // With nbest 11 and split mode 3, those entries are expected to drop out of env.
        params.setNbest(11);
        params.setSplitMode(3);
        assertFalse(request(params.toJson()).getString("env").contains("nbest"));
        assertFalse(request(params.toJson()).getString("env").contains("use_frame_split"));
    }

    @Test
    public void dialogRefTextReplacesTheAudioAndEnvCanBeGiven() throws Exception {
        CloudDialogParams params = new CloudDialogParams();
        params.setRefText("打开空调");
        params.setDomain("command");
        params.setNbest(0);
        params.setUsePinyin(true);
        params.setCommonWakeupWord(new String[]{"你好小驰"});
        JSONObject config = params.toJson();
        // A non-empty refText removes the audio block and goes into the request; nbest 0 leaves no
        // nbest entry in env.
        assertFalse(config.has("audio"));
        assertEquals("打开空调", request(config).getString("refText"));
        assertEquals("domain=\"command\";use_pinyin=1;", request(config).getString("env"));
        assertEquals("你好小驰", request(config).getJSONArray("commonWakeupWord").getString(0));
        // sdsExpand.lastServiceType is expected to be "cloud" without any setter being called.
        assertEquals("cloud", request(config).getJSONObject("sdsExpand").getString("lastServiceType"));

        // Clearing refText brings the audio block back, and setEnv replaces the generated env
        // string whole.
        params.setRefText("");
        params.setEnv("custom=1;");
        config = params.toJson();
        assertTrue(config.has("audio"));
        assertFalse(request(config).has("refText"));
        assertEquals("custom=1;", request(config).getString("env"));
    }

    @Test
    public void sdsEnvKeepsItsOrder() throws Exception {
        CloudSdsParams params = new CloudSdsParams();
        params.setSplitMode(1);
        params.setUsePinyin(true);
        params.setLbsCity("上海");
        params.setNbest(10);
        params.setContextId("ctx");
        JSONObject request = request(params.toJson());
        // Unlike the ASR params, nbest is quoted here, lbs_city sits before use_pinyin, and split
        // mode 1 gives use_vad_restart= 0.
        assertEquals("nbest=\"10\";lbs_city=\"上海\";use_pinyin=1;use_frame_split= 1;use_vad_restart= 0;",
                request.getString("env"));
        assertEquals("ctx", request.getJSONObject("sdsExpand").getString("contextId"));
    }

    @Test
    public void ttsLanguageAndStreamChooseTheCore() throws Exception {
        CloudTtsParams params = new CloudTtsParams();
        params.setLanguage(1);
        params.setUseStream(true);
        params.setRefText("你好");
        JSONObject request = request(params.toJson());
        // Language 1 selects en.syn and language 7 selects cn.sent.syn; useStream is written as
        // the integer 1.
        assertEquals("en.syn", request.getString("coreType"));
        assertEquals(1, request.getInt("useStream"));
        assertEquals("你好", request.getString("refText"));
        params.setLanguage(7);
        assertEquals("cn.sent.syn", request(params.toJson()).getString("coreType"));
    }
}
