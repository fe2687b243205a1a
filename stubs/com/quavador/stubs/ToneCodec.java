/*
 * Stand-in for the native engine libaiengine (which can't be had here): its "voice".
 * Synthesis renders text as one short tone per UTF-8 byte, the pitch carrying the byte,
 * with short silences between tones and silence around the phrase; recognition finds the
 * tones in 16 kHz mono 16-bit PCM and reads the bytes back from their pitch.
 */
package com.quavador.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class ToneCodec {
    static final int SAMPLE_RATE = 16000;
    private static final double BASE_HZ = 400;
    private static final double STEP_HZ = 20;
    private static final int TONE_MS = 60;
    private static final int GAP_MS = 10;
    private static final int BLOCK = 16;
    private static final int ON_LEVEL = 400;
    private static final int MIN_TONE_BLOCKS = 8;

    private ToneCodec() {
    }

    /**
     * @param rate   speech rate: 2 makes every tone half as long
     * @param volume 0 to 100, scales the amplitude
     * @param leadMs silence before the phrase
     * @param tailMs silence after the phrase
     */
    static short[] synthesize(String text, double rate, int volume, int leadMs, int tailMs) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int tone = (int) (SAMPLE_RATE * TONE_MS / 1000 / rate);
        int gap = SAMPLE_RATE * GAP_MS / 1000;
        int lead = SAMPLE_RATE * leadMs / 1000;
        int tail = SAMPLE_RATE * tailMs / 1000;
        short[] pcm = new short[lead + bytes.length * (tone + gap) + tail];
        double amplitude = 16000.0 * Math.max(0, Math.min(100, volume)) / 100;
        int at = lead;
        for (byte b : bytes) {
            double hz = BASE_HZ + STEP_HZ * (b & 0xff);
            for (int i = 0; i < tone; i++) {
                pcm[at + i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
            }
            at += tone + gap;
        }
        return pcm;
    }

    /**
     * Reads the text in pcm[from, to). A tone that still runs at the end counts only when
     * {@code complete} is true (the audio has ended).
     */
    static String recognize(short[] pcm, int from, int to, boolean complete) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int blocks = (to - from) / BLOCK;
        int runStart = -1;
        for (int block = 0; block <= blocks; block++) {
            boolean on = block < blocks && isOn(pcm, from + block * BLOCK);
            if (on && runStart < 0) {
                runStart = block;
            } else if (!on && runStart >= 0) {
                if (block - runStart >= MIN_TONE_BLOCKS && (block < blocks || complete)) {
                    int value = readByte(pcm, from + runStart * BLOCK, from + block * BLOCK);
                    if (value >= 0) {
                        bytes.write(value);
                    }
                }
                runStart = -1;
            }
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        // an incomplete character at the end (audio still coming) is left out
        return text.endsWith("\uFFFD") ? text.substring(0, text.indexOf('\uFFFD')) : text;
    }

    private static boolean isOn(short[] pcm, int from) {
        for (int i = from; i < from + BLOCK; i++) {
            if (Math.abs(pcm[i]) > ON_LEVEL) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pitch from the first to the last zero crossing (interpolated), then the byte it carries.
     */
    private static int readByte(short[] pcm, int from, int to) {
        double first = -1;
        double last = -1;
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) {
                double t = i - 1 + (double) pcm[i - 1] / (pcm[i - 1] - pcm[i]);
                if (first < 0) {
                    first = t;
                }
                last = t;
                crossings++;
            }
        }
        if (crossings < 3) {
            return -1;
        }
        double hz = (crossings - 1) / (2 * (last - first)) * SAMPLE_RATE;
        long value = Math.round((hz - BASE_HZ) / STEP_HZ);
        return value >= 0 && value <= 255 ? (int) value : -1;
    }

    /**
     * Similarity of two phrases, 1 for the same text, by edit distance over characters.
     */
    static double similarity(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitute = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitute, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        int longest = Math.max(a.length(), b.length());
        return longest == 0 ? 0 : 1.0 - (double) previous[b.length()] / longest;
    }
}
