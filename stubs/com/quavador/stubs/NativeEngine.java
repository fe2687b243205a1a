/*
 * Stand-in for the native engine libaiengine (which can't be had here): one engine instance.
 * Its kind comes from the config: the "native" block names local recognition (cn.asr.rec),
 * wake-up (cn.wakeup), grammar compiling (cn.gram) or synthesis (cn.sent.syn, en.syn); a config
 * with a "cloud" block and no native block is the cloud; any other (licence, upload) only
 * answers options. Every answer is computed from the config, the request and the fed audio.
 */
package com.quavador.stubs;

import android.content.Context;

import com.quavador.AIEngine;
import com.quavador.common.AIConstant;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeEngine {
    enum Kind { ASR, WAKEUP, GRAMMAR, TTS, CLOUD, PLAIN }

    private static final int FRAME = ToneCodec.SAMPLE_RATE / 50;
    private static final int FRAME_MS = 20;
    private static final double SPEECH_RMS = 200;
    private static final int DEFAULT_PAUSE_MS = 500;
    private static final Pattern ENV_DOMAIN = Pattern.compile("domain=\"([^\"]*)\"");

    final Context context;
    final JSONObject config;
    final Kind kind;
    private final Map<String, String> network = new HashMap<>();
    private Session session;

    private NativeEngine(Context context, JSONObject config, Kind kind) {
        this.context = context;
        this.config = config;
        this.kind = kind;
    }

    /**
     * @return null when the config can't be read or a file that its native block names is missing
     */
    static NativeEngine create(String configText, Context context) {
        try {
            JSONObject config = new JSONObject(configText);
            JSONObject nativeBlock = config.optJSONObject("native");
            if (nativeBlock == null) {
                return new NativeEngine(context, config, config.has("cloud") ? Kind.CLOUD : Kind.PLAIN);
            }
            String core = nativeBlock.keys().next();
            JSONObject settings = nativeBlock.getJSONObject(core);
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.endsWith("Path") && !new File(settings.getString(key)).exists()) {
                    return null;
                }
            }
            Kind kind = core.equals("cn.asr.rec") ? Kind.ASR : core.equals("cn.wakeup") ? Kind.WAKEUP
                    : core.equals("cn.gram") ? Kind.GRAMMAR : core.endsWith(".syn") ? Kind.TTS : Kind.PLAIN;
            NativeEngine engine = new NativeEngine(context, config, kind);
            for (String key : new String[]{"netBinPath", "cmdNetBinPath"}) {
                if (settings.has(key)) {
                    engine.network.putAll(Grammar.read(new File(settings.getString(key))));
                }
            }
            return engine;
        } catch (JSONException | IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the new session, or null when the request can't be read
     */
    synchronized Session start(String requestText, AIEngine.aiengine_callback callback) {
        try {
            session = new Session(new JSONObject(requestText), callback);
            return session;
        } catch (JSONException e) {
            return null;
        }
    }

    synchronized Outbox feed(byte[] data, int size) {
        Outbox out = new Outbox(session);
        if (session != null && !session.finished) {
            session.feed(data, size, out);
        }
        return out;
    }

    synchronized Outbox stop() {
        Outbox out = new Outbox(session);
        if (session != null && !session.finished) {
            session.stop(out);
            session = null;
        }
        return out;
    }

    synchronized void cancel() {
        session = null;
    }

    /** Messages for one session, handed to its callback once the engine is no longer locked. */
    static final class Outbox {
        private final Session session;
        private final List<String> messages = new ArrayList<>();

        Outbox(Session session) {
            this.session = session;
        }

        void add(JSONObject message) {
            put(message, "recordId", session.recordId);
            messages.add(message.toString());
        }

        /** The last result of a request: {"result":{...,"eof":1}}. */
        void addFinal(JSONObject result) {
            put(result, "eof", 1);
            add(object("result", result));
        }

        void deliver() {
            for (String message : messages) {
                byte[] data = message.getBytes(StandardCharsets.UTF_8);
                session.callback.run(session.recordId.getBytes(), AIConstant.AIENGINE_MESSAGE_TYPE_JSON, data, data.length);
            }
        }
    }

    final class Session {
        final String recordId = UUID.randomUUID().toString().replace("-", "");
        final AIEngine.aiengine_callback callback;
        private final JSONObject request;
        private final boolean vadMessages;
        private final boolean volumeMessages;
        private final int pauseMs;
        private short[] pcm = new short[ToneCodec.SAMPLE_RATE * 4];
        private int length = 0;
        private int nextFrame = 0;
        private boolean inSpeech = false;
        private int segmentStart;
        private int speechEnd;
        private int silentMs;
        private String partial = "";
        private boolean finished = false;

        Session(JSONObject start, AIEngine.aiengine_callback callback) {
            this.callback = callback;
            this.request = start.optJSONObject("request") == null ? new JSONObject() : start.optJSONObject("request");
            JSONObject vad = config.optJSONObject("vad");
            vadMessages = vad != null && vad.optInt("enable") == 1 && start.optInt("vadEnable") == 1;
            volumeMessages = request.optInt("volumeEnable", 1) != 0;
            pauseMs = request.optInt("pauseTime", vad == null ? DEFAULT_PAUSE_MS : vad.optInt("pauseTime", DEFAULT_PAUSE_MS));
        }

        void feed(byte[] data, int size, Outbox out) {
            int samples = size / 2;
            if (length + samples > pcm.length) {
                pcm = Arrays.copyOf(pcm, Math.max(pcm.length * 2, length + samples));
            }
            double energy = 0;
            for (int i = 0; i < samples; i++) {
                short sample = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
                pcm[length++] = sample;
                energy += (double) sample * sample;
            }
            if (volumeMessages && samples > 0) {
                double rms = Math.sqrt(energy / samples);
                out.add(object("volume", rms < 1 ? 0 : 20 * Math.log10(rms)));
            }
            for (; nextFrame + FRAME <= length && !finished; nextFrame += FRAME) {
                frame(nextFrame, out);
            }
            if (kind == Kind.CLOUD && !finished && request.optString("refText").isEmpty()) {
                String text = ToneCodec.recognize(pcm, 0, length, false);
                if (!text.isEmpty() && !text.equals(partial)) {
                    partial = text;
                    JSONObject result = object("input", text);
                    put(result, "eof", 0);
                    out.add(object("result", result));
                }
            }
        }

        /** Energy VAD: speech starts at a loud frame and ends after pauseMs of quiet frames. */
        private void frame(int at, Outbox out) {
            double energy = 0;
            for (int i = at; i < at + FRAME; i++) {
                energy += (double) pcm[i] * pcm[i];
            }
            if (Math.sqrt(energy / FRAME) > SPEECH_RMS) {
                if (!inSpeech) {
                    inSpeech = true;
                    segmentStart = at;
                    if (vadMessages) {
                        out.add(object("vad_status", 1));
                    }
                }
                silentMs = 0;
                speechEnd = at + FRAME;
            } else if (inSpeech) {
                silentMs += FRAME_MS;
                if (silentMs >= pauseMs) {
                    inSpeech = false;
                    if (vadMessages) {
                        out.add(object("vad_status", 2));
                    }
                    segment(segmentStart, speechEnd, out);
                }
            }
        }

        /**
         * A wake-up engine checks every speech segment for one of its words; a cloud whose own VAD
         * is on ends the utterance there with its final result.
         */
        private void segment(int from, int to, Outbox out) {
            if (kind == Kind.CLOUD && vadMessages) {
                stop(out);
                finished = true;
            }
            if (kind != Kind.WAKEUP) {
                return;
            }
            String heard = ToneCodec.recognize(pcm, from, to, true);
            JSONArray words = request.optJSONArray("words");
            JSONArray thresholds = request.optJSONArray("thresh");
            String bestWord = null;
            double best = 0;
            for (int i = 0; words != null && i < words.length(); i++) {
                double confidence = ToneCodec.similarity(heard, words.optString(i));
                double threshold = thresholds == null ? 0.5 : thresholds.optDouble(i, 0.5);
                if (confidence >= threshold && confidence > best) {
                    best = confidence;
                    bestWord = words.optString(i);
                }
            }
            if (bestWord != null) {
                JSONObject result = object("wakeupWord", bestWord);
                put(result, "confidence", best);
                out.add(object("result", result));
            }
        }

        void stop(Outbox out) {
            switch (kind) {
                case ASR: {
                    String text = ToneCodec.recognize(pcm, 0, length, true);
                    JSONObject result = object("rec", text);
                    String rule = network.get(text);
                    put(result, "conf", rule == null ? 0.0 : 1.0);
                    if (rule != null) {
                        put(result, "sem", object("domain", rule));
                    }
                    out.addFinal(result);
                    break;
                }
                case CLOUD: {
                    String text = request.optString("refText");
                    if (text.isEmpty()) {
                        text = ToneCodec.recognize(pcm, 0, length, true);
                    }
                    Matcher domain = ENV_DOMAIN.matcher(request.optString("env"));
                    String name = domain.find() ? domain.group(1).split(",")[0].trim() : "chat";
                    JSONObject result = object("input", text);
                    put(result, "semantics", object("request", object("domain", name)));
                    out.addFinal(result);
                    break;
                }
                case WAKEUP:
                    if (inSpeech) {
                        segment(segmentStart, speechEnd, out);
                    }
                    break;
                case GRAMMAR:
                    compile(out);
                    break;
                case TTS:
                    synthesize(out);
                    break;
                default:
                    break;
            }
        }

        private void compile(Outbox out) {
            Map<String, String> rules = Grammar.compile(request.optString("ebnf", null));
            if (rules.isEmpty()) {
                out.add(error(70921, "grammar is empty or has no rule: " + request.optString("ebnf")));
                return;
            }
            String outputPath = request.optString("outputPath");
            try {
                Grammar.write(rules, new File(outputPath));
            } catch (IOException e) {
                out.add(error(70922, "cannot write network " + outputPath + ": " + e.getMessage()));
                return;
            }
            out.addFinal(object("outputPath", outputPath));
        }

        private void synthesize(Outbox out) {
            String text = request.optString("refText");
            String savePath = request.optString("savePath");
            if (text.isEmpty() || savePath.isEmpty()) {
                out.add(error(70923, "nothing to synthesize: refText or savePath is empty"));
                return;
            }
            short[] audio = ToneCodec.synthesize(text, request.optDouble("speechRate", 1.0),
                    request.optInt("speechVolume", 100), 10 * request.optInt("leftMargin", 5),
                    10 * request.optInt("rightMargin", 5));
            try {
                writeWav(new File(savePath), audio);
            } catch (IOException e) {
                out.add(error(70924, "cannot write " + savePath + ": " + e.getMessage()));
                return;
            }
            out.addFinal(object("savePath", savePath));
        }
    }

    static void writeWav(File file, short[] audio) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            wav.setLength(0);
            int dataSize = audio.length * 2;
            wav.writeBytes("RIFF");
            wav.writeInt(Integer.reverseBytes(36 + dataSize));
            wav.writeBytes("WAVEfmt ");
            wav.writeInt(Integer.reverseBytes(16));
            wav.writeShort(Short.reverseBytes((short) 1));
            wav.writeShort(Short.reverseBytes((short) 1));
            wav.writeInt(Integer.reverseBytes(ToneCodec.SAMPLE_RATE));
            wav.writeInt(Integer.reverseBytes(ToneCodec.SAMPLE_RATE * 2));
            wav.writeShort(Short.reverseBytes((short) 2));
            wav.writeShort(Short.reverseBytes((short) 16));
            wav.writeBytes("data");
            wav.writeInt(Integer.reverseBytes(dataSize));
            byte[] bytes = new byte[dataSize];
            for (int i = 0; i < audio.length; i++) {
                bytes[2 * i] = (byte) audio[i];
                bytes[2 * i + 1] = (byte) (audio[i] >> 8);
            }
            wav.write(bytes);
        }
    }

    static JSONObject error(int errId, String text) {
        JSONObject error = object("errId", errId);
        put(error, "error", text);
        return error;
    }

    static JSONObject object(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
