/*
 * Builds the 44-byte header of a canonical PCM WAV file from an audio MediaFormat and the current
 * length of a file. The public method reads sample rate, channel count and bits per sample, using
 * 16 when the format lacks that key. It then derives the RIFF sizes and byte rate. The private
 * overload packs every multi-byte field little-endian, least significant byte first.
 */
package studio.solrivel.voicechanger.util;

import android.media.MediaFormat;

import java.io.File;

public class Wav {

    public static byte[] wavFileHeader(File file, MediaFormat format) {
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Returns 16 by default in case the config does not have a bit-per-sample value for some reason
        byte bitsPerSample;
        if (format.containsKey(AudioLoader.MEDIA_FORMAT_BITS_PER_SAMPLE)) {
            bitsPerSample = (byte) format.getInteger(AudioLoader.MEDIA_FORMAT_BITS_PER_SAMPLE);
        } else {
            bitsPerSample = 16;
        }
        // The file is taken to already hold a 44-byte header slot, so the data size is everything
        // after it. The RIFF size leaves out only the 8-byte "RIFF"+size prefix; e.g. an
        // 88244-byte file gives 88200 and 88236.
        long audioLength =  file.length() - 44;
        long totalDataLen = file.length() - 8;
        // Bytes per second, e.g. 44100 Hz with 2 channels of 16 bits gives 44100*2*16/8 = 176400.
        long byteRate = sampleRate * channelCount * bitsPerSample / 8;

        return wavFileHeader(audioLength, totalDataLen, sampleRate, channelCount, byteRate, bitsPerSample);
    }

    private static byte[] wavFileHeader(long totalAudioLen, long totalDataLen, long longSampleRate, int channels,
                                        long byteRate, byte bitsPerSample) {
        int audioFormat = 1;
        int offset = 0;
        byte[] header = new byte[44];

        header[offset++] = 'R'; // RIFF/WAVE header
        header[offset++] = 'I';
        header[offset++] = 'F';
        header[offset++] = 'F';
        header[offset++] = (byte) (totalDataLen & 0xff);
        header[offset++] = (byte) ((totalDataLen >> 8) & 0xff);
        header[offset++] = (byte) ((totalDataLen >> 16) & 0xff);
        header[offset++] = (byte) ((totalDataLen >> 24) & 0xff);
        header[offset++] = 'W';
        header[offset++] = 'A';
        header[offset++] = 'V';
        header[offset++] = 'E';
        header[offset++] = 'f'; // 'fmt ' chunk
        header[offset++] = 'm';
        header[offset++] = 't';
        header[offset++] = ' ';
        header[offset++] = 16; // 4 bytes: size of 'fmt ' chunk
        header[offset++] = 0;
        header[offset++] = 0;
        header[offset++] = 0;
        header[offset++] = (byte) audioFormat; // format = 1 (PCM)
        header[offset++] = 0;
        // Channels and bits per sample fill only the low byte of their 2-byte fields; the high
        // byte is written as 0.
        header[offset++] = (byte) channels;
        header[offset++] = 0;
        header[offset++] = (byte) (longSampleRate & 0xff);
        header[offset++] = (byte) ((longSampleRate >> 8) & 0xff);
        header[offset++] = (byte) ((longSampleRate >> 16) & 0xff);
        header[offset++] = (byte) ((longSampleRate >> 24) & 0xff);
        header[offset++] = (byte) (byteRate & 0xff);
        header[offset++] = (byte) ((byteRate >> 8) & 0xff);
        header[offset++] = (byte) ((byteRate >> 16) & 0xff);
        header[offset++] = (byte) ((byteRate >> 24) & 0xff);
        // Bytes per frame across all channels, e.g. 2 channels of 16-bit samples give 2*2 = 4.
        header[offset++] = (byte) (channels * (bitsPerSample / 8)); // block align
        header[offset++] = 0;
        header[offset++] = bitsPerSample; // bits per sample
        header[offset++] = 0;
        header[offset++] = 'd';
        header[offset++] = 'a';
        header[offset++] = 't';
        header[offset++] = 'a';
        header[offset++] = (byte) (totalAudioLen & 0xff);
        header[offset++] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[offset++] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[offset] = (byte) ((totalAudioLen >> 24) & 0xff);

        return header;
    }

}
