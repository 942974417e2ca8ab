/*
 * Decodes the first audio track of a Uri on a background thread into a mono PCM file with a WAV
 * header, reporting progress and a result code to a listener on the main thread. doInBackground
 * feeds compressed samples from MediaExtractor into a MediaCodec decoder, drains decoded buffers,
 * averages multi-channel frames down to one channel and writes them after a 44-byte placeholder.
 * The canceled flag, set through setCanceled, stops the loop and suppresses the final callback,
 * and the LOW_MEMORY string carries the size-limit case from doInBackground to onPostExecute.
 */
package studio.solrivel.voicechanger.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

public class AudioLoader extends AsyncTask<AudioLoader.AsyncArgument, Integer, String> {

    /**
     * Bundles the Context used to resolve and open the Uri with the Uri itself, since AsyncTask
     * passes a single argument type.
     */
    public static class AsyncArgument {
        private final Context context;
        private final Uri uri;

        public AsyncArgument(Context context, Uri uri){
            this.context = context;
            this.uri = uri;
        }

        public Context getContext() {
            return context;
        }

        Uri getUri() {
            return uri;
        }
    }

    /**
     * Both callbacks run on the main thread; onUpdate receives a percentage.
     */
    public interface AudioLoaderListener {
        void onFinish(String filename, int code);
        void onUpdate(int update);
    }

    /**
     * Written by setCanceled on another thread and read by the worker on each loop pass; volatile
     * makes the change visible to it.
     */
    private volatile boolean canceled = false;

    private static final String TAG = "AudioLoader";

    /**
     * Format key read from the decoder output when present to learn the sample width; without it
     * 16 bits are assumed.
     */
    public static final String MEDIA_FORMAT_BITS_PER_SAMPLE = "bits-per-sample";

    /**
     * Returned in place of a path when the input limit is exceeded.
     */
    private static final String LOW_MEMORY = "low_memory";
    private final long maxFileSize;
    private final AudioLoaderListener audioLoaderListener;
    private final File outputFile;

    public AudioLoader(File outputFile, long maxFileSize, AudioLoaderListener audioLoaderListener) {
        this.outputFile = outputFile;
        this.maxFileSize = maxFileSize;
        this.audioLoaderListener = audioLoaderListener;
    }

    @Override
    protected String doInBackground(AsyncArgument... args) {
        AsyncArgument argument = null;
        // A missing argument, a null argument or a null Uri all return null, which onPostExecute
        // reports as a null filename with code 0.
        if (args.length > 0) {
            argument = args[0];
        }
        if (argument == null) return null;
        final Uri uri = argument.getUri();

        if (uri == null) return null;

        MediaExtractor extractor = new MediaExtractor();
        MediaFormat format;
        MediaCodec codec = null;
        BufferedOutputStream bos = null;
        String mime;
        int channelCount = 1;
        int bitsPerSample = 16;
        boolean isFinished = false;
        // Source size in bytes, used only as the divisor for progress.
        long length = 1000000;
        long currentLength = 0;
        try {
            // requireNonNull turns a null path into an exception, which the empty catch swallows,
            // keeping the default.
            length = new File(Objects.requireNonNull(Util.FileUtil.getPath(argument.getContext(), uri))).length();
        } catch (Exception ignored) {}
        // fall back to the default size when the file size can't be read
        if (length <= 0) {
            length = 1000000;
        }

        try {
            extractor.setDataSource(argument.getContext(), uri, null);
            // Only the first track whose MIME type starts with audio/ is decoded, because the
            // method returns from inside this loop; a source with no audio track falls through and
            // returns null.
            for (int i=0; i<extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    codec.start();
                    ByteBuffer[] inputBuffers = codec.getInputBuffers();
                    ByteBuffer[] outputBuffers = codec.getOutputBuffers();

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                    // Room for the WAV header that writeWavHeader puts over the first 44 bytes.
                    bos.write(new byte[44]);
                    // Each pass may queue one input buffer and drain one output buffer; input
                    // stops once end of stream is queued, but the loop keeps draining until the
                    // decoder reports end of stream.
                    while (!canceled) {
                        if (!isFinished) {
                            // Waits up to 10,000 microseconds for a free input buffer; a negative
                            // index means none was free, and this pass only drains output.
                            int inputBufferIndex = codec.dequeueInputBuffer(10000);
                            if (inputBufferIndex >= 0) {
                                ByteBuffer buffer = inputBuffers[inputBufferIndex];
                                int sampleSize = extractor.readSampleData(buffer, 0);
                                if (sampleSize < 0) {
                                    codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    isFinished = true;
                                } else {
                                    currentLength += sampleSize;
                                    // Aborts once the compressed bytes read pass maxFileSize, and
                                    // removes the partial file.
                                    if (currentLength > maxFileSize) {
                                        bos.close();
                                        outputFile.delete();
                                        return LOW_MEMORY;
                                    }
                                    codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                                    extractor.advance();
                                    // Percentage of source bytes consumed: with length 2,000,000
                                    // and 500,000 bytes read so far this reports 25.
                                    publishProgress((int) (100 * currentLength / length));
                                }
                            }
                        }

                        int outputBufferIndex = codec.dequeueOutputBuffer(info, 10000);
                        switch (outputBufferIndex) {
                            // Decoded audio can differ from the track format, so the channel count
                            // and sample width used for downmixing come from here; before this
                            // event 1 channel and 16 bits are assumed.
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                MediaFormat newFormat = codec.getOutputFormat();
                                channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                if (newFormat.containsKey(MEDIA_FORMAT_BITS_PER_SAMPLE)) {
                                    bitsPerSample = newFormat.getInteger(MEDIA_FORMAT_BITS_PER_SAMPLE);
                                }
                                Log.d(TAG, "New format " + newFormat);
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                Log.d(TAG, "dequeueOutputBuffer timed out!");
                                break;
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                // The array must be fetched again after this signal, or later
                                // indices would point into outdated buffers.
                                outputBuffers = codec.getOutputBuffers();
                                break;
                            default:
                                ByteBuffer outBuffer = outputBuffers[outputBufferIndex];
                                byte[] outData = new byte[info.size];
                                // get() advances the buffer's position, so it is put back to leave
                                // the codec's buffer as it was.
                                int initialPosition = outBuffer.position();
                                outBuffer.get(outData);
                                ((Buffer) outBuffer).position(initialPosition);

                                if (channelCount > 1) {
                                    // Stereo path: each output sample is the mean of the left and
                                    // right samples, halving the byte count.
                                    if (channelCount == 2) {
                                        int outLength = outData.length / 2;
                                        byte[] outputData = new byte[outLength];
                                        if (bitsPerSample == 8) {
                                            for (int j=0; j<outLength; j++) {
                                                outputData[j] = (byte) ((outData[j*2] + outData[j*2 +1]) / channelCount);
                                            }
                                        } else {
                                            // 16-bit samples are read little-endian: 8 input bytes
                                            // are 4 shorts, that is 2 frames, which become 2 mono
                                            // shorts written as 4 bytes, matching outLength of 8 /
                                            // 2.
                                            short[] shortArray = new short[outData.length / 2];
                                            ByteBuffer.wrap(outData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);
                                            int scaledDownLength = shortArray.length / 2;
                                            short[] scaledDown = new short[scaledDownLength];

                                            for (int j=0; j<scaledDownLength; j++) {
                                                // The two shorts are added as ints, so the sum
                                                // cannot overflow before the division; the result is
                                                // written low byte first.
                                                scaledDown[j] = (short) ((shortArray[j*2] + shortArray[j*2 + 1]) / channelCount);
                                                outputData[j*2] = (byte) (scaledDown[j] & 0xFF);
                                                outputData[j*2+1] = (byte) (scaledDown[j] >> 8 & 0xFF);
                                            }
                                        }
                                        bos.write(outputData, 0, outLength);
                                    }
                                    else {
                                        // Same averaging for more than two channels: with 6
                                        // channels of 16-bit audio, 24 bytes hold 12 shorts, that
                                        // is 2 frames, giving 2 shorts and 4 bytes, which is 24 /
                                        // 6.
                                        int outLength = outData.length / channelCount;
                                        byte[] outputData = new byte[outLength];
                                        if (bitsPerSample == 8) {
                                            for (int j=0; j< outLength; j++) {
                                                int scaledDown = 0;
                                                for (int k=0; k< channelCount; k++) {
                                                    scaledDown += outData[j * channelCount + k];
                                                }
                                                outputData[j] = (byte) (scaledDown / channelCount);
                                            }
                                        } else {
                                            short[] shortArray = new short[outData.length / 2];
                                            ByteBuffer.wrap(outData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);
                                            int scaledDownLength = shortArray.length / channelCount;
                                            short[] scaledDown = new short[scaledDownLength];

                                            for (int j=0; j<scaledDownLength; j++) {
                                                int avg = 0;
                                                for (int k=0; k<channelCount; k++) {
                                                    avg += shortArray[j * channelCount + k];
                                                }
                                                scaledDown[j] = (short) (avg / channelCount);
                                                outputData[j*2] = (byte) (scaledDown[j] & 0xFF);
                                                outputData[j*2+1] = (byte) (scaledDown[j] >> 8 & 0xFF);
                                            }
                                        }

                                        bos.write(outputData, 0, outLength);
                                    }
                                } else {
                                    bos.write(outData, 0, info.size);
                                }
                                // Hands the buffer back to the decoder so it can be refilled;
                                // without this the decoder would run out of output buffers.
                                codec.releaseOutputBuffer(outputBufferIndex, true);
                                break;
                        }

                        // Stops once the last dequeued buffer's flags equal end of stream, after
                        // reporting 100 percent.
                        if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            publishProgress(100);
                            break;
                        }
                    }
                    // The stream is closed before the header is written because writeWavHeader is
                    // given the File, not this stream.
                    bos.flush();
                    bos.close();
                    // The header comes from the decoder's final format. Two or more channels are
                    // relabelled as one to match the averaged data.
                    MediaFormat finalFormat = codec.getOutputFormat();
                    if (channelCount > 1) {
                        finalFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
                    }
                    Log.d(TAG, "New format " + finalFormat);
                    Util.writeWavHeader(outputFile, finalFormat);

                    // A canceled run deletes its output and returns null; if the delete fails the
                    // path is still returned, though onPostExecute makes no callback for canceled
                    // runs.
                    if (canceled) {
                        if (outputFile.delete()) {
                            return null;
                        }
                    }
                    return outputFile.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The partial file that a failed decode wrote is closed and removed.
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ignored) {}
                outputFile.delete();
            }
        } finally {
            // The decoder and the extractor hold native resources, whatever the outcome.
            if (codec != null) codec.release();
            extractor.release();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String filename) {
        // Canceled runs get no onFinish call; otherwise LOW_MEMORY maps to a null name with code
        // 1, and any other result, null included, is passed on with code 0.
        if (audioLoaderListener != null && !canceled) {
            if (LOW_MEMORY.equals(filename)) {
                audioLoaderListener.onFinish(null, 1);
            } else {
                audioLoaderListener.onFinish(filename, 0);
            }
        }
        super.onPostExecute(filename);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Forwards only the first published value, a percentage from doInBackground.
        if (audioLoaderListener != null && values.length > 0) {
            audioLoaderListener.onUpdate(values[0]);
        }
        super.onProgressUpdate(values);
    }

    /**
     * Only sets the flag: the loop exits at its next check, the header is still written, the file
     * is then deleted, and finally releases the codec and extractor.
     */
    public void setCanceled() {
        this.canceled = true;
    }
}
