package studio.solrivel.voicechanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.function.BooleanSupplier;

import studio.solrivel.voicechanger.util.Util;

/** Helpers of the tests: sound files, waiting on the app's threads, reading its dialogs. */
public final class TestSupport {

    /** A mono 16-bit 44.1 kHz WAV of a 440 Hz tone, its header written by the app's own code. */
    public static File writeWav(File file, double seconds) throws IOException {
        int frames = (int) (seconds * 44100);
        ByteBuffer pcm = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.position(44);
        for (int i = 0; i < frames; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm.array());
        }
        Util.writeWavHeader(file, MediaFormat.createAudioFormat("audio/raw", 44100, 1));
        return file;
    }

    /** The seconds of sound that a WAV file's header gives. */
    public static double wavSeconds(File file) throws IOException {
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            wav.readFully(header);
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            return (double) b.getInt(40) / b.getInt(28);
        }
    }

    /** The seconds of an MP3 file: its frames of 1152 samples, found through their headers. */
    public static double mp3Seconds(File file) throws IOException {
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        int[] bitrates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] rates = {44100, 48000, 32000};
        int frames = 0, rate = 44100;
        for (int i = 0; i + 4 <= data.length; ) {
            int bitrate = (data[i + 2] >> 4) & 15, rateIndex = (data[i + 2] >> 2) & 3;
            // MPEG-1 layer III frames only; anything else is skipped a byte at a time.
            if ((data[i] & 0xFF) != 0xFF || (data[i + 1] & 0xFE) != 0xFA || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
                i++;
                continue;
            }
            rate = rates[rateIndex];
            i += 144000 * bitrates[bitrate] / rate + ((data[i + 2] >> 1) & 1);
            frames++;
        }
        return frames * 1152.0 / rate;
    }

    /** Lays the activity's window out at 480 x 800 and writes a picture of it to target/name. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the main looper until the condition holds, while the app's threads go on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the latest MessageDialog, or null when the latest dialog is another. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.message_text);
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }

    /** Whether the latest MessageDialog, laid out, is as tall as all the lines of its text. */
    public static boolean messageShowsWhole() {
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message_text);
        return message.getLayout().getHeight() + message.getTotalPaddingTop() + message.getTotalPaddingBottom() <= message.getHeight();
    }

    /** Taps a row of the options dialog that shows now. */
    public static void chooseOption(int option) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options_list);
        list.performItemClick(null, option, 0);
    }

    /** Each test has new folders, but FileProvider keeps the roots of the first one it served. */
    public static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Grants or denies this app the right to modify system settings. */
    public static void setCanWriteSettings(Context context, boolean canWrite) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's media store, as far as setting a system sound needs it: audio rows by id. */
    public static class MediaProvider extends ContentProvider {
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A media store that takes no new row and has none for the file. */
    public static class RefusingMediaProvider extends MediaProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }
}
