/*
 * Lists the audio files in the app directory, leaving out anything whose path contains the
 * ringtone directory, newest first, and acts on the option a list row reports: share, set as
 * ringtone, notification or alarm sound, rename or delete. Loading runs on a worker thread and
 * hands the sorted list to the adapter on the UI thread. The adapter callback stores the chosen
 * path, base name and option in fields that save(), the rename dialog and the cancel listener read
 * later, so each action depends on that callback running first. Saving passes the source and a
 * fixed target path to app.wavToMp3 on worker threads; for options 1 to 3 it then registers the
 * result with MediaStore and makes it the system default, which on Android M and later first needs
 * the write-settings permission.
 */
package studio.solrivel.voicechanger.activities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import studio.solrivel.voicechanger.App;
import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.adapters.RecordingsAdapter;
import studio.solrivel.voicechanger.dialog.LoadingDialog;
import studio.solrivel.voicechanger.dialog.RenameDialog;
import studio.solrivel.voicechanger.model.Recording;
import studio.solrivel.voicechanger.util.Config;
import studio.solrivel.voicechanger.util.Util;

public class RecordingsActivity extends AppCompatActivity {
    private App app;
    private RecordingsAdapter recordingsAdapter;
    private ProgressBar progressBar;
    private TextView noItemsText;
    /**
     * Absolute path used as a substring filter in loadRecordings, so the files written by save()
     * never appear in the list.
     */
    private String ringtoneDirectory;
    /**
     * Written on the conversion thread and read only inside the UI runnable posted after it.
     */
    private boolean isSetSoundSuccess;
    private RenameDialog renameDialog;
    private LoadingDialog savingDialog;
    /**
     * lastSavePath is the target of the current save, which the cancel listener deletes; the other
     * two come from the row last acted on.
     */
    private String lastSavePath, lastSaveName, lastSourcePath;
    private File lastMp3File;
    /**
     * 0 shares the file, 1 sets the ringtone, 2 the notification sound and 3 the alarm sound.
     */
    private int lastSaveOption;
    /**
     * Request code matched in onActivityResult to resume a save after the system settings screen.
     */
    private final static int CODE_WRITE_SETTINGS_PERMISSION = 211;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        app = (App) getApplication();
        ringtoneDirectory = Config.getRingtoneDirectory(this).getAbsolutePath();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Options below 4 save, 4 renames and 5 deletes; all of them first record the row's path
        // and base name.
        recordingsAdapter = new RecordingsAdapter(this, app, (path, option) -> {
            lastSourcePath = path;
            // The regex strips only the last extension, so "take.1.wav" becomes "take.1"; a name
            // with no dot stays whole.
            lastSaveName = new File(path).getName().replaceFirst("[.][^.]+$", "");

            if (option < 4) {

                lastSaveOption = option;
                save();

            } else {
                if (option == 4)
                    renameDialog.show(lastSaveName);

                if (option == 5) {
                    Util.deleteFile(path);
                    loadRecordings();
                    // Scanning the deleted path lets the media store drop its entry.
                    MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
                }
            }
        });

        progressBar = findViewById(R.id.recordings_progress);
        noItemsText = findViewById(R.id.recording_no_items);

        ListView listView = findViewById(R.id.recordings_list);
        listView.setAdapter(recordingsAdapter);

        savingDialog = new LoadingDialog(this);
        // Cancelling the save calls app.stop() and deletes the partly written target at
        // lastSavePath.
        savingDialog.setOnCancelListener(dialog -> {
            app.stop();
            Util.deleteFile(lastSavePath);
        });

        renameDialog = new RenameDialog(this, filename -> {
            String ext = lastSourcePath.substring(lastSourcePath.lastIndexOf("."));
            File oldFile = new File(lastSourcePath);
            // String.replace swaps the old file name inside the full path, so /dir/a.wav with the
            // name b becomes /dir/b.wav, keeping the original extension.
            File newFile = new File(lastSourcePath.replace(oldFile.getName(), filename + ext));

            // An existing target is reported instead of being overwritten.
            if (newFile.exists())
                Util.alert(this, R.string.file_already_exists);
            else
                if (oldFile.renameTo(newFile)) {
                    loadRecordings();
                    // Both paths are scanned so the media store adds the new name and drops the
                    // old one.
                    MediaScannerConnection.scanFile(this, new String[]{
                            newFile.getAbsolutePath(),
                            lastSourcePath
                    }, null, null);
                }

        });

        // Asks for the keyboard to be visible whenever the rename dialog opens.
        Window window = renameDialog.getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The first listing runs off the UI thread; later calls from delete and rename run on the
        // UI thread, where runOnUiThread executes at once.
        new Thread(this::loadRecordings).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != android.R.id.home)
            return super.onOptionsItemSelected(item);

        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        app.stop();
        super.onDestroy();
    }

    private void loadRecordings() {
        ArrayList<Recording> recordings = new ArrayList<>();
        // The filter compares path strings, so any file under the ringtone directory is skipped.
        File[] files = Config.getAppDirectory(this).listFiles(file -> !file.getAbsolutePath().contains(ringtoneDirectory));

        for (int i = 0; i < files.length; i++) {
            File recording = files[i];
            // The id is the file's position in the directory listing, taken before sorting.
            recordings.add(new Recording(i, recording.getName(), recording.lastModified(), recording.getAbsolutePath()));
        }

        Collections.sort(recordings, (o1, o2) -> {
            // Returning the sign rather than casting the long difference keeps large gaps correct:
            // a 3,000,000,000 ms difference cast to int would turn negative and reverse the order.
            long diff = o2.getCreated() - o1.getCreated();
            return diff < 0 ? -1 : diff > 0 ? 1 : 0;
        });

        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);

            if (recordings.size() == 0)
                noItemsText.setVisibility(View.VISIBLE);
            else
                noItemsText.setVisibility(View.GONE);

            recordingsAdapter.setRecordings(recordings);
        });
    }

    private void save() {
        // ext keeps the dot, so "voice.wav" gives ".wav"; only WAV and MP3 sources are accepted.
        String ext = lastSourcePath.substring(lastSourcePath.lastIndexOf("."));
        if (!ext.contains(".wav") && !ext.contains(".mp3")) {
            runOnUiThread(() -> Util.alert(this, R.string.unsupported_file_type));
            return;
        }

        // Sharing needs no permission, but setting a default sound does; the user is sent to the
        // system screen and onActivityResult calls save() again with the same fields.
        if (lastSaveOption > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(RecordingsActivity.this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
            return;
        }

        savingDialog.setMessageText(R.string.loading);
        savingDialog.show();

        new Thread(() -> {
            File dir = Config.getAppDirectory(this);
            File file = new File(dir.getAbsolutePath(), lastSaveName + ".mp3");

            // Each option writes to one fixed name in the ringtone directory, so repeated saves of
            // the same kind reuse a single path.
            switch (lastSaveOption) {
                case 0: file = new File(Config.getRingtoneDirectory(this).getAbsolutePath(), Config.SHARED_RECORDING_FILE_NAME + ".mp3"); break;
                case 1: file = new File(Config.getRingtoneDirectory(this).getAbsolutePath(), Config.PHONE_RINGTONE_FILE_NAME + ".mp3"); break;
                case 2: file = new File(Config.getRingtoneDirectory(this).getAbsolutePath(), Config.NOTIFICATION_RINGTONE_FILE_NAME + ".mp3"); break;
                case 3: file = new File(Config.getRingtoneDirectory(this).getAbsolutePath(), Config.ALARM_RINGTONE_FILE_NAME + ".mp3"); break;
            }

            // Keeps a 1,000,000 byte margin and uses the source length as the size bound: with
            // 5,000,000 bytes free the limit is 4,000,000, so a 4,500,000 byte source is refused.
            long maxSize = Config.getAppDirectory(this).getFreeSpace() - 1000000L;
            long fileSize = new File(lastSourcePath).length();

            if (fileSize > maxSize) {
                savingDialog.dismiss();
                runOnUiThread(() -> Util.alert(this, R.string.low_memory));
                return;
            }

            // Stored in a field so the cancel listener can delete this target.
            lastSavePath = file.getAbsolutePath();
            new Thread(() -> {
                lastMp3File = new File(lastSavePath);
                // Progress updates are ignored; all follow-up work happens in onFinish.
                app.wavToMp3(lastSourcePath, lastSavePath, new App.FmodListener() {
                    @Override
                    public void updateProgress(double progress, int effectId) { /* Empty */ }

                    @Override
                    public void onFinish(int effectId) {
                        runOnUiThread(() -> {
                            savingDialog.dismiss();

                            // For option 0 the converted file is handed straight to the share flow
                            // and nothing is registered.
                            if (lastSaveOption == 0) Util.shareSound(RecordingsActivity.this, lastMp3File);
                        });

                        if (lastSaveOption > 0) {
                            ContentValues values = new ContentValues();
                            // The DATA column carries the file path, which the update and query
                            // below also match on.
                            values.put(MediaStore.MediaColumns.DATA, lastMp3File.getAbsolutePath());
                            values.put(MediaStore.MediaColumns.TITLE, "Voice Changer " + lastSaveName);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                            values.put(MediaStore.MediaColumns.SIZE, lastMp3File.length());
                            values.put(MediaStore.Audio.AudioColumns.ARTIST, "Voice Changer");
                            // All four flags start false so that only the one chosen below ends up
                            // true.
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                            // Ringtone is the default type, which is what option 1 needs.
                            int type = RingtoneManager.TYPE_RINGTONE;

                            switch (lastSaveOption) {
                                case 1: values.put(MediaStore.Audio.Media.IS_RINGTONE, true); break;
                                case 2: values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true); type = RingtoneManager.TYPE_NOTIFICATION; break;
                                case 3: values.put(MediaStore.Audio.Media.IS_ALARM, true); type = RingtoneManager.TYPE_ALARM; break;
                            }

                            try {
                                Uri uri = MediaStore.Audio.Media.getContentUriForPath(lastMp3File.getAbsolutePath());
                                Uri newUri = getContentResolver().insert(uri, values);

                                // When insert gives no Uri, the row with the same DATA path is
                                // updated and its _ID is looked up to build the Uri instead.
                                if (newUri == null) {
                                    getContentResolver().update(uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{lastMp3File.getAbsolutePath()});
                                    Cursor c = getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + "=?", new String[]{lastMp3File.getAbsolutePath()}, null);
                                    if (c != null && c.getCount() > 0) {
                                        c.moveToNext();
                                        int res = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                                        newUri = ContentUris.withAppendedId(uri, res);
                                    }
                                    if (c != null) c.close();
                                }

                                // Without a row for the file there is no sound to set, and the
                                // default stays as it is.
                                if (newUri != null) RingtoneManager.setActualDefaultRingtoneUri(RecordingsActivity.this, type, newUri);
                                // Read after the post below to choose between the success and
                                // error message.
                                isSetSoundSuccess = newUri != null;
                            } catch (Throwable ignored) {
                                isSetSoundSuccess = false;
                            }

                            runOnUiThread(() -> {
                                savingDialog.dismiss();

                                // Option 3 falls through to the last choice of each ternary,
                                // giving the alarm messages.
                                if (isSetSoundSuccess)
                                    Util.alert(RecordingsActivity.this,
                                            lastSaveOption == 1 ? R.string.ringtone_has_been_set :
                                                    lastSaveOption == 2 ? R.string.notification_sound_has_been_set : R.string.alarm_sound_has_been_set);
                                else

                                    Util.alert(RecordingsActivity.this,
                                            lastSaveOption == 1 ? R.string.error_setting_ringtone :
                                                    lastSaveOption == 2 ? R.string.error_setting_notification_sound : R.string.error_setting_alarm_sound);
                            });
                        }
                    }
                });
            }).start();
        }).start();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the return from the write-settings screen is handled here; save() reruns with the
        // remembered path, name and option.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (Settings.System.canWrite(this))
                save();
            else
                Util.alert(this, R.string.modify_system_settings_not_allowed);

        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
