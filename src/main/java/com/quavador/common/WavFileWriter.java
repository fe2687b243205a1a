/*
 * Writes recorded PCM audio into a WAV file whose sample rate, channel count and bit depth come
 * from an AudioRecorder. createWavFileWriter opens and truncates the file and writes a header with
 * zero sizes. writeWavData then appends audio after the header and counts the bytes in dataSize.
 * closeWav rewrites the header with the final sizes and closes the file. If the file cannot be
 * opened, every later call does nothing.
 */
package com.quavador.common;

import com.quavador.recorder.AudioRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 将录音数据保存为WAV文件，格式（采样率、声道、位深）取自录音机
 */
public final class WavFileWriter {
    private static final String TAG = "WavFileWriter";
    /** WAV文件头的字节数 */
    public static final int HEADER_SIZE = 44;

    private RandomAccessFile file;
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;
    /**
     * Audio bytes written so far; both size fields in the header are computed from it.
     */
    private int dataSize = 0;

    private WavFileWriter(RandomAccessFile file, int sampleRate, int channels, int bitsPerSample) {
        this.file = file;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    /**
     * @return 写入器；文件无法创建时返回的写入器忽略所有数据
     */
    public static WavFileWriter createWavFileWriter(File wavFile, AudioRecorder recorder) {
        // AudioRecorder.getDataType is an AudioFormat encoding: 2 is 16-bit PCM, 3 is 8-bit PCM.
        int bits = recorder.getDataType() == 3 ? 8 : 16;
        WavFileWriter writer = new WavFileWriter(null, recorder.getSampleRate().getValue(),
                recorder.getChannelType(), bits);
        try {
            writer.file = new RandomAccessFile(wavFile, "rw");
            // Truncates an existing file so that older contents cannot follow the new audio.
            writer.file.setLength(0);
            writer.writeHeader();
        } catch (IOException e) {
            Logger.error(TAG, "cannot create wav file " + wavFile + ": " + e.getMessage());
            // A null file turns writeWavData and closeWav into no-ops, so callers need no error
            // check.
            writer.file = null;
        }
        return writer;
    }

    public synchronized void writeWavData(byte[] data) {
        if (file == null) {
            return;
        }
        try {
            file.write(data);
            dataSize += data.length;
        } catch (IOException e) {
            Logger.error(TAG, "write wav data failed: " + e.getMessage());
        }
    }

    /**
     * 写入最终的文件头并关闭文件
     */
    public synchronized void closeWav() {
        if (file == null) {
            return;
        }
        try {
            writeHeader();
            file.close();
        } catch (IOException e) {
            Logger.error(TAG, "close wav failed: " + e.getMessage());
        }
        file = null;
    }

    private void writeHeader() throws IOException {
        // For example, 16000 Hz with 1 channel and 16 bits gives 32000 bytes per second.
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        file.seek(0);
        file.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so every value is byte-reversed into the
        // little-endian order WAV uses. The RIFF size counts everything after the first 8 bytes,
        // which is 36 plus dataSize.
        file.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + dataSize));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) channels));
        file.writeInt(Integer.reverseBytes(sampleRate));
        file.writeInt(Integer.reverseBytes(byteRate));
        file.writeShort(Short.reverseBytes((short) (channels * bitsPerSample / 8)));
        file.writeShort(Short.reverseBytes((short) bitsPerSample));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(dataSize));
        // Leaves the position at the end of the audio so the next write appends instead of
        // overwriting.
        file.seek(HEADER_SIZE + dataSize);
    }
}
