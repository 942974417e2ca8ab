/*
 * A screen that lists voice effects for the current recording and saves the chosen effect in one
 * of five ways: save to the app directory (option 0), share (1), or set as ringtone, notification
 * or alarm sound (2 to 4). The adapter's callback stores the effect id, the name resource and the
 * option in fields, and save() reads them. Because of this, a request survives the
 * storage-permission and system-settings detours and is retried unchanged. Saving runs on
 * background threads: the effect is rendered into a wav file, which is then either kept or
 * converted to mp3 and deleted. The result is then scanned, shared or registered with the media
 * store.
 */
package studio.solrivel.voicechanger.activities;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import studio.solrivel.voicechanger.App;
import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.adapters.EffectsAdapter;
import studio.solrivel.voicechanger.dialog.LoadingDialog;
import studio.solrivel.voicechanger.util.Config;
import studio.solrivel.voicechanger.util.Prefs;
import studio.solrivel.voicechanger.util.Util;

public class EffectsActivity extends AppCompatActivity {
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 210;
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 211;

    private App app;
    /**
     * The mp3 produced by the conversion step, used for sharing and for the media store row.
     */
    private File lastMp3File;
    /**
     * Path of the file being written: first the wav, then the mp3 once conversion begins, so a
     * cancel deletes whichever file is in progress.
     */
    private String lastSavePath;
    private LoadingDialog savingDialog;
    /**
     * Effect id, name string resource and save option from the last request; save() reads these
     * instead of taking arguments.
     */
    private int lastSaveId;
    private int lastSaveName;
    private int lastSaveOption;
    /**
     * Written on the worker thread and read on the UI thread to choose the result message.
     */
    private boolean isSetSoundSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effects);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);


        app = (App) getApplication();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Makes the hardware volume keys change the media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ListView listView = findViewById(R.id.effects_list);
        EffectsAdapter effectsAdapter = new EffectsAdapter(this, app, (id, name, saveOption) -> {
            lastSaveId = id;
            lastSaveName = name;
            lastSaveOption = saveOption;
            // From Android 10 (Q) on, the storage permission is not requested. On older versions,
            // saving waits for the grant, and onRequestPermissionsResult calls save() again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                save();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        });
        listView.setAdapter(effectsAdapter);

        savingDialog = new LoadingDialog(this);
        // Cancelling mid-save calls app.stop and removes the file at lastSavePath, which is the
        // wav or the mp3 depending on the stage reached.
        savingDialog.setOnCancelListener(dialog -> {
            app.stop();
            Util.deleteFile(lastSavePath);
        });

        // Each time this activity is created, an interstitial is shown if one is loaded, and
        // another load is started.
        App.showInterstitialAd(this);
        Prefs.registerLaunch(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // Options 2 to 4 change system sound settings, which on Android 6 (M) and later needs the
        // write-settings grant. The user is sent to the system screen, and onActivityResult calls
        // save() again with the stored fields.
        if (lastSaveOption > 1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
            return;
        }

        // The plain save option says saving; sharing and the sound-setting options say loading.
        if (lastSaveOption == 0) {
            savingDialog.setMessageText(R.string.saving);
        } else {
            savingDialog.setMessageText(R.string.loading);
        }
        savingDialog.show();

        new Thread(() -> {
            // lastSaveName is a string resource id, and its text becomes the file name.
            String title = getString(lastSaveName);

            File wavFile = new File(Config.getAppDirectory(EffectsActivity.this).getAbsolutePath(), title + ".wav");

            File mp3File;
            switch (lastSaveOption) {
                case 0:
                    mp3File = new File(Config.getAppDirectory(EffectsActivity.this).getAbsolutePath(), title + ".mp3");
                    int duplicatedFileCount = 2;
                    // Picks the first name that is free for both extensions together. For title T,
                    // if T.wav or T.mp3 exists it tries T_2.wav and T_2.mp3, then T_3, and so on,
                    // so the wav and its later mp3 share one name.
                    while (wavFile.exists() || mp3File.exists()) {
                        wavFile = new File(Config.getAppDirectory(EffectsActivity.this).getAbsolutePath(), title + "_" + duplicatedFileCount + ".wav");
                        mp3File = new File(Config.getAppDirectory(EffectsActivity.this).getAbsolutePath(), title + "_" + duplicatedFileCount + ".mp3");
                        duplicatedFileCount++;
                    }
                    break;
                case 1:
                    // Options 1 to 4 each write to one fixed file name in the ringtone directory,
                    // replacing the previous file, so no numbering is needed.
                    wavFile = new File(Config.getRingtoneDirectory(EffectsActivity.this).getAbsolutePath(), Config.SHARED_RECORDING_FILE_NAME + ".wav");
                    break;
                case 2:
                    wavFile = new File(Config.getRingtoneDirectory(EffectsActivity.this).getAbsolutePath(), Config.PHONE_RINGTONE_FILE_NAME + ".wav");
                    break;
                case 3:
                    wavFile = new File(Config.getRingtoneDirectory(EffectsActivity.this).getAbsolutePath(), Config.NOTIFICATION_RINGTONE_FILE_NAME + ".wav");
                    break;
                case 4:
                    wavFile = new File(Config.getRingtoneDirectory(EffectsActivity.this).getAbsolutePath(), Config.ALARM_RINGTONE_FILE_NAME + ".wav");
                    break;
            }

            File currentRecordFile = Config.getCurrentRecordFile(EffectsActivity.this);

            // The estimated output must fit in free space minus a 1,000,000-byte margin. The
            // estimate is the recording's size, multiplied by 1.2 when the save file type is not
            // 0. Example: a 5,000,000-byte recording with type 1 needs 6,000,000 bytes, so the
            // save goes ahead only with at least 7,000,000 bytes free.
            long currentUsableSpace = Config.getAppDirectory(EffectsActivity.this).getFreeSpace() - 1000000L;
            int saveFileType = Prefs.getSaveFileType(EffectsActivity.this);
            float saveFileSize = currentRecordFile.length() * (saveFileType == 0 ? 1.0f : 1.2f);

            if (saveFileSize > currentUsableSpace) {
                savingDialog.dismiss();
                runOnUiThread(() -> Util.alert(EffectsActivity.this, R.string.low_memory));
                return;
            }

            // Set before rendering starts, so a cancel during the native save deletes the partial
            // wav.
            lastSavePath = wavFile.getAbsolutePath();

            // The effect is rendered from the current recording into the wav file. Progress is
            // ignored, and all follow-up work happens in onFinish.
            app.save(currentRecordFile.getAbsolutePath(), lastSavePath, lastSaveId, new App.FmodListener() {
                @Override
                public void updateProgress(double progress, int effectId) {

                }

                @Override
                public void onFinish(int effectId) {
                    // The wav is kept as the final file only when the save type is 0 and the
                    // option is plain save. Sharing and every sound-setting option always go
                    // through mp3 conversion.
                    if (Prefs.getSaveFileType(EffectsActivity.this) == 0 && lastSaveOption == 0) {
                        runOnUiThread(() -> {
                            savingDialog.dismiss();
                            Util.alertWithAd(EffectsActivity.this, R.string.recording_saved);
                            MediaScannerConnection.scanFile(EffectsActivity.this,
                                    new String[]{lastSavePath},
                                    null, null
                            );
                        });
                    } else {
                        new Thread(() -> {
                            File wavFile = new File(lastSavePath);
                            // The mp3 takes the wav's directory and name with .mp3 in place of
                            // .wav. lastSavePath moves to it, so a cancel from here on deletes the
                            // mp3.
                            lastMp3File = new File(wavFile.getParent(), wavFile.getName().replace(".wav", ".mp3"));
                            lastSavePath = lastMp3File.getAbsolutePath();
                            app.wavToMp3(wavFile.getAbsolutePath(), lastMp3File.getAbsolutePath(), new App.FmodListener() {
                                @Override
                                public void updateProgress(double progress, int effectId) {

                                }

                                @Override
                                public void onFinish(int effectId) {
                                    runOnUiThread(() -> {
                                        savingDialog.dismiss();
                                        if (lastSaveOption == 0) {
                                            Util.alertWithAd(EffectsActivity.this, R.string.recording_saved);
                                            MediaScannerConnection.scanFile(EffectsActivity.this,
                                                    new String[]{lastSavePath},
                                                    null, null
                                            );
                                        }
                                        if (lastSaveOption == 1) {
                                            Util.shareSound(EffectsActivity.this, lastMp3File);
                                        }
                                    });

                                    // Options 2 to 4 register the mp3 in the media store with all
                                    // four sound flags cleared, then set only the flag for the
                                    // chosen use. type starts as ringtone, which is what option 2
                                    // needs.
                                    if (lastSaveOption > 1) {
                                        ContentValues content = new ContentValues();
                                        content.put(MediaStore.MediaColumns.DATA,
                                                lastMp3File.getAbsolutePath());
                                        content.put(MediaStore.MediaColumns.TITLE,
                                                "Voice Changer "+getString(lastSaveName));
                                        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                        content.put(MediaStore.MediaColumns.SIZE, lastMp3File.length());
                                        content.put(MediaStore.Audio.AudioColumns.ARTIST, "Voice Changer");
                                        content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                        content.put(MediaStore.Audio.Media.IS_ALARM, false);
                                        content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                        int type = RingtoneManager.TYPE_RINGTONE;
                                        if (lastSaveOption == 2) {
                                            content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                        } else if (lastSaveOption == 3) {
                                            content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                            type = RingtoneManager.TYPE_NOTIFICATION;
                                        } else if (lastSaveOption == 4) {
                                            content.put(MediaStore.Audio.Media.IS_ALARM, true);
                                            type = RingtoneManager.TYPE_ALARM;
                                        }

                                        try {
                                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(lastMp3File.getAbsolutePath());
                                            Uri newUri = getContentResolver().insert(uri, content);
                                            // A null insert result falls back to updating the row
                                            // whose DATA column equals the mp3 path, then querying
                                            // it back to build a URI from its _ID. If no such row
                                            // is found, newUri stays null and the save counts as
                                            // failed.
                                            if (newUri == null) {
                                                getContentResolver().update(
                                                        uri,
                                                        content,
                                                        MediaStore.MediaColumns.DATA + "=?",
                                                        new String[]{lastMp3File.getAbsolutePath()}
                                                );
                                                Cursor cursor = getContentResolver().query(
                                                        uri,
                                                        null,
                                                        MediaStore.MediaColumns.DATA + "=?",
                                                        new String[]{lastMp3File.getAbsolutePath()},
                                                        null);
                                                if (cursor != null && cursor.getCount() > 0) {
                                                    cursor.moveToNext();
                                                    newUri = ContentUris.withAppendedId(uri, cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                                                }
                                                if (cursor != null) cursor.close();
                                            }
                                            // Without a row for the file there is no sound to set,
                                            // and the default stays as it is.
                                            if (newUri != null) RingtoneManager.setActualDefaultRingtoneUri(
                                                    EffectsActivity.this,
                                                    type,
                                                    newUri
                                            );
                                            // Any exception from the media store or the ringtone
                                            // call also counts as failure.
                                            isSetSoundSuccess = newUri != null;
                                        } catch (Throwable e) {
                                            isSetSoundSuccess = false;
                                        }
                                        // The message follows the option: 2 gives ringtone, 3
                                        // gives notification, and any other value (here 4) gives
                                        // alarm.
                                        runOnUiThread(() -> {
                                            savingDialog.dismiss();
                                            if (isSetSoundSuccess) {
                                                Util.alert(EffectsActivity.this, lastSaveOption == 2
                                                        ? R.string.ringtone_has_been_set
                                                        : lastSaveOption == 3
                                                        ? R.string.notification_sound_has_been_set
                                                        : R.string.alarm_sound_has_been_set);
                                            } else {
                                                Util.alert(EffectsActivity.this, lastSaveOption == 2
                                                        ? R.string.error_setting_ringtone
                                                        : lastSaveOption == 3
                                                        ? R.string.error_setting_notification_sound
                                                        : R.string.error_setting_alarm_sound);
                                            }
                                        });
                                    }
                                }
                            });
                            // Removes the intermediate wav once wavToMp3 has been called; the
                            // branch that keeps the wav never reaches this line.
                            Util.deleteFile(wavFile.getAbsolutePath());
                        }).start();
                    }
                }
            });
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Calls app.stop, as the dialog's cancel does, when the screen is destroyed.
        app.stop();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // A denied or cancelled request, which can arrive with an empty result array,
                // simply drops the save.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    save();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the return from the write-settings screen is handled. If the permission is now
        // granted, the stored request is retried; otherwise the user is told it is not allowed.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                save();
            } else {
                Util.alert(this, R.string.modify_system_settings_not_allowed);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
