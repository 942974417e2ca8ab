package studio.solrivel.voicechanger.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.dialog.MessageDialog;

public class Util {

    /**
     * A null path, or one that names no file, is ignored.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public static void alert(Context context, int message) {
        MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setMessage(message);
        messageDialog.show();
    }

    /**
     * Like alert, but an interstitial ad follows when the message is closed.
     */
    public static void alertWithAd(Activity activity, int message) {
        MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.setMessage(message);
        messageDialog.showAdOnDismiss(activity);
        messageDialog.show();
    }

    /**
     * Offers the file to other apps through the FileProvider declared in the manifest.
     */
    public static void shareSound(Activity activity, File file) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/mpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Null stands for the engine's default language.
     */
    public static String getDisplayLocale(Locale locale) {
        return locale == null ? "Default" : locale.getDisplayName();
    }

    public static DisplayMetrics getDeviceMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Overwrites the first 44 bytes of the file with a WAV header that matches its length.
     */
    public static void writeWavHeader(File file, MediaFormat format) throws IOException {
        byte[] header = Wav.wavFileHeader(file, format);
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
            randomAccessFile.seek(0);
            randomAccessFile.write(header);
        }
    }

    public static class FileUtil {

        /**
         * The file path behind a file: or content: uri, or null when there is none.
         */
        public static String getPath(Context context, Uri uri) {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return uri.getPath();
            }
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                String[] projection = {MediaStore.MediaColumns.DATA};
                try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }
}
