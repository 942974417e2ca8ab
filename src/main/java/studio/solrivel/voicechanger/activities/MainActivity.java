/*
 * Recording runs on two threads: startRecording, on the UI thread, opens an AudioRecord and starts
 * a worker that writes PCM until stopRecording or onDestroy clears the volatile recording flag.
 * The worker then patches the WAV header and opens the effects back on the UI thread, and while
 * the pause flag is set it drops what it reads. Import goes through an AudioLoader behind the
 * loading dialog and text goes through TextToSpeech; both target the file Config names as the
 * current record, the same file recording writes.
 */
package studio.solrivel.voicechanger.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import studio.solrivel.voicechanger.App;
import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.dialog.EnterTextDialog;
import studio.solrivel.voicechanger.dialog.LoadingDialog;
import studio.solrivel.voicechanger.dialog.MessageDialog;
import studio.solrivel.voicechanger.dialog.OptionsDialog;
import studio.solrivel.voicechanger.util.AudioLoader;
import studio.solrivel.voicechanger.util.Config;
import studio.solrivel.voicechanger.util.Prefs;
import studio.solrivel.voicechanger.util.Util;
import studio.solrivel.voicechanger.view.RecordingAnimationView;

/**
 * The start of the app: records a voice, or imports or synthesizes one, into the current record
 * file and opens the effects for it.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request codes: the first is matched in onRequestPermissionsResult to retry a recording, the
     * second in onActivityResult to load the picked audio.
     */
    private static final int REQUEST_RECORD_AUDIO = 200;
    private static final int REQUEST_IMPORT_AUDIO = 201;

    private RecordingAnimationView recordingAnimationView;
    private TextView recordingTimeText;
    private Button recordButton, pauseButton, stopButton;
    private LoadingDialog loadingDialog;
    private AudioLoader audioLoader;
    /**
     * At most one engine lives here: synthesize shuts the old one down before creating another,
     * and onDestroy shuts down the last.
     */
    private TextToSpeech textToSpeech;
    private AudioRecord audioRecord;
    /**
     * Volatile because the UI thread writes them and the recording thread reads them on every loop
     * pass.
     */
    private volatile boolean recording, recordingPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        App.initAds(this);

        // The rate prompt never shows on the first launch, and later only when Prefs says so.
        if (!Prefs.isFirstLaunch(this) && Prefs.showPromotion(this)) {
            MessageDialog rateDialog = new MessageDialog(this);
            rateDialog.isRateDialog(this);
            rateDialog.show();
        }

        recordingAnimationView = findViewById(R.id.recording_animation);
        recordingTimeText = findViewById(R.id.recording_time_text);
        recordButton = findViewById(R.id.record_button);
        pauseButton = findViewById(R.id.pause_button);
        stopButton = findViewById(R.id.stop_button);

        recordButton.setOnClickListener(v -> startRecording());
        pauseButton.setOnClickListener(v -> pauseRecording());
        stopButton.setOnClickListener(v -> stopRecording());
        findViewById(R.id.options_button).setOnClickListener(v -> showOptions());

        loadingDialog = new LoadingDialog(this);
        // Cancelling an import stops the loader, which then reports nothing.
        loadingDialog.setOnCancelListener(dialog -> {
            if (audioLoader != null) {
                audioLoader.setCanceled();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_recordings) {
            startActivity(new Intent(this, RecordingsActivity.class));
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startRecording() {
        // Without the permission nothing is recorded now; a grant comes back through
        // onRequestPermissionsResult, which calls this method again, and a denial ends there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        File recordFile = Config.getCurrentRecordFile(this);
        // The space check runs before the recorder or the file is touched, so a refusal leaves any
        // earlier recording in place.
        if (recordFile.getParentFile().getFreeSpace() < Config.MINIMUM_FREE_SPACE_FOR_RECORDING) {
            Util.alert(this, R.string.low_memory);
            return;
        }

        // RecordingAnimationView's bufferTime counts on buffers of the minimum size.
        int bufferSize = AudioRecord.getMinBufferSize(Config.RECORDING_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Mono 16-bit PCM at the configured rate, which is what the header written after recording
        // declares with its one channel.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, Config.RECORDING_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        recording = true;
        recordingPaused = false;
        recordButton.setEnabled(false);
        pauseButton.setEnabled(true);
        stopButton.setEnabled(true);
        // The callback gets elapsed milliseconds: 75500 gives 75500 / 60000 = 1 and 75 % 60 = 15,
        // shown as 01:15; minutes are not wrapped, so an hour reads 60:00.
        recordingAnimationView.startAnimating(recordingTime -> recordingTimeText.setText(
                String.format(Locale.US, "%02d:%02d", recordingTime / 60000, recordingTime / 1000 % 60)));

        // Blocking reads and file writes stay off the UI thread; the worker uses audioRecord from
        // here until it releases it.
        new Thread(() -> record(recordFile, bufferSize)).start();
    }

    /**
     * Writes the PCM behind 44 bytes that the WAV header fills once recording ends, then opens the
     * effects.
     */
    private void record(File recordFile, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        try (FileOutputStream outputStream = new FileOutputStream(recordFile)) {
            // Zero bytes hold the place of the header, so the PCM starts at byte 44 as in a WAV
            // file.
            outputStream.write(new byte[44]);
            while (recording) {
                // The read still runs while paused, so the recorder keeps being drained; results
                // of zero or below, meaning nothing read or an error, are skipped.
                int read = audioRecord.read(buffer, 0, bufferSize);
                // Buffers read while paused are dropped.
                if (read <= 0 || recordingPaused) {
                    continue;
                }
                recordingAnimationView.setStartTime(System.currentTimeMillis());
                recordingAnimationView.addAmplitude(getLevel(buffer, read));
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached both when the loop ends and when a write fails, so the recorder is stopped and
        // released either way.
        audioRecord.stop();
        audioRecord.release();
        try {
            // writeWavHeader sizes the header from the file's length, so it must run after the
            // last write; its rate and one channel match the recorder's settings.
            Util.writeWavHeader(recordFile, MediaFormat.createAudioFormat("audio/raw", Config.RECORDING_SAMPLE_RATE, 1));
        } catch (IOException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> {
            // onDestroy also ends recording, so the worker can finish after the activity is gone;
            // this check keeps it from opening the effects then.
            if (!isDestroyed()) {
                openEffects();
            }
        });
    }

    /**
     * The level of 16-bit little-endian samples in dB of their RMS: 0 for silence, about 90 at full
     * scale.
     */
    private static float getLevel(byte[] buffer, int length) {
        double sum = 0;
        // Steps over whole two-byte samples only: with length 5 the pairs at 0 and 2 are used and
        // byte 4 is left out.
        for (int i = 0; i + 1 < length; i += 2) {
            // The low byte is masked to 0..255 and the high byte sign-extended: bytes 0x00, 0x80
            // give -32768 and 0xFF, 0x7F give 32767.
            short sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
            // The square is taken in int, which holds it even for -32768, since 1,073,741,824 is
            // below the int limit.
            sum += sample * sample;
        }
        // Dividing by at least 1 keeps a read of 0 or 1 byte from dividing by zero; the sum is
        // then 0 and so is the RMS.
        double rms = Math.sqrt(sum / Math.max(length / 2, 1));
        // An RMS below 1 is raised to 1, so silence gives log10(1) = 0 dB; a full-scale RMS of
        // 32767 gives about 20 × 4.52 = 90.3 dB.
        return (float) (20 * Math.log10(Math.max(rms, 1)));
    }

    private void pauseRecording() {
        // One button both pauses and resumes; the worker reads the flag on its next buffer.
        recordingPaused = !recordingPaused;
        if (recordingPaused) {
            recordingAnimationView.pauseAnimating();
            pauseButton.setText(R.string.resume);
        } else {
            recordingAnimationView.resumeAnimating();
            pauseButton.setText(R.string.pause);
        }
    }

    private void stopRecording() {
        // Only the flag is cleared here; the worker finishes the file and opens the effects, while
        // the controls reset now for the next recording.
        recording = false;
        recordingAnimationView.stopAnimating();
        recordButton.setEnabled(true);
        pauseButton.setEnabled(false);
        pauseButton.setText(R.string.pause);
        stopButton.setEnabled(false);
    }

    private void showOptions() {
        File recordFile = Config.getCurrentRecordFile(this);
        // Type 0 lists import, text to speech, use current and delete current; type 1 the first
        // two.
        new OptionsDialog(this, recordFile.exists() ? 0 : 1, option -> {
            switch (option) {
                case 0:
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                    startActivityForResult(intent, REQUEST_IMPORT_AUDIO);
                    break;
                case 1:
                    new EnterTextDialog(this, this::synthesize).show();
                    break;
                case 2:
                    openEffects();
                    break;
                case 3:
                    Util.deleteFile(recordFile.getAbsolutePath());
                    break;
            }
        }).show();
    }

    private void synthesize(String text) {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        // The listener runs once the engine is ready; any status other than SUCCESS alerts and
        // synthesizes nothing.
        textToSpeech = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.SUCCESS) {
                Util.alert(this, R.string.error_text_to_speech);
                return;
            }
            Locale language = Prefs.getTextToSpeechLanguage(this);
            if (language != null) {
                textToSpeech.setLanguage(language);
            }
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    // Utterance callbacks do not arrive on the UI thread, so both outcomes hop
                    // back to it before starting an activity or showing a dialog.
                    runOnUiThread(MainActivity.this::openEffects);
                }

                @Override
                public void onError(String utteranceId) {
                    runOnUiThread(() -> Util.alert(MainActivity.this, R.string.error_text_to_speech));
                }
            });
            // Targets the same current record file a recording writes; the utterance id is the one
            // passed back to the callbacks.
            textToSpeech.synthesizeToFile(text, null, Config.getCurrentRecordFile(this), "voice");
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or a result without a uri leaves everything as
        // it was.
        if (requestCode != REQUEST_IMPORT_AUDIO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        File recordFile = Config.getCurrentRecordFile(this);
        loadingDialog.setMessageText(R.string.loading);
        loadingDialog.show();
        audioLoader = new AudioLoader(recordFile, recordFile.getParentFile().getFreeSpace() - Config.MINIMUM_FREE_SPACE,
                new AudioLoader.AudioLoaderListener() {
                    @Override
                    public void onFinish(String filename, int code) {
                        loadingDialog.dismiss();
                        // Code 1 is checked first, so it shows the low-space message even when a
                        // filename comes with it.
                        if (code == 1) {
                            Util.alert(MainActivity.this, R.string.low_memory);
                        } else if (filename == null) {
                            Util.alert(MainActivity.this, R.string.error_importing_audio);
                        } else {
                            openEffects();
                        }
                    }

                    @Override
                    public void onUpdate(int update) {
                    }
                });
        audioLoader.execute(new AudioLoader.AsyncArgument(this, data.getData()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as after an interrupted request, counts as not granted.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    private void openEffects() {
        startActivity(new Intent(this, EffectsActivity.class));
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag ends the worker's loop, which then stops and releases the recorder.
        recording = false;
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }
}
