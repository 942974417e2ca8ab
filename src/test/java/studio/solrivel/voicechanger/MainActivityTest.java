/*
 * Robolectric tests of MainActivity: recording from a faked microphone, importing audio through a
 * faked extractor and decoder, text to speech, the options dialog, the menu and the rate dialog.
 * Each path that yields a sound writes it to the current record file and then starts
 * EffectsActivity, which nextStarted reads back as a class name. The record file is a WAV with a
 * 44-byte header; the tests read the bytes past that header or check its duration with wavSeconds.
 * Work on the app's threads is awaited with waitFor, or with sleeps and looper idles where a
 * cancel needs time to land.
 */
package studio.solrivel.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.solrivel.voicechanger.TestSupport.chooseOption;
import static studio.solrivel.voicechanger.TestSupport.dialogMessage;
import static studio.solrivel.voicechanger.TestSupport.messageShowsWhole;
import static studio.solrivel.voicechanger.TestSupport.waitFor;
import static studio.solrivel.voicechanger.TestSupport.wavSeconds;
import static studio.solrivel.voicechanger.TestSupport.writeWav;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import studio.solrivel.voicechanger.activities.EffectsActivity;
import studio.solrivel.voicechanger.activities.MainActivity;
import studio.solrivel.voicechanger.activities.RecordingsActivity;
import studio.solrivel.voicechanger.activities.SettingsActivity;
import studio.solrivel.voicechanger.util.Config;
import studio.solrivel.voicechanger.util.Prefs;
import studio.solrivel.voicechanger.view.RecordingAnimationView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private File recordFile;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The file that recording, import and text to speech write, and that option 3 deletes.
        recordFile = Config.getCurrentRecordFile(activity);
    }

    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start,
        // and it gives null when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Picks an audio file for the import: a track that a decoder, slow by the given ms a buffer of whole frames, copies. */
    private void importAudio(byte[] pcm, int channels, long msPerBuffer) throws Exception {
        // The shown code never writes song.mp3; the shadow extractor serves the track registered
        // for this data source.
        Uri uri = Uri.fromFile(new File(activity.getCacheDir(), "song.mp3"));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, uri, null),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, channels), pcm);
        // Input and output buffers are 1020 bytes, which holds whole frames for 1, 2 or 3 channels
        // of 16-bit samples: 1020 / 6 = 170 frames of three channels.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(1020, 1020, (in, out) -> {
            // The decoder copies its input, so the decoded PCM is exactly the bytes given.
            out.put(in);
            try {
                // A delay per buffer slows the import, so it can be cancelled while it runs.
                Thread.sleep(msPerBuffer);
            } catch (InterruptedException ignored) {
            }
        }));
        activity.findViewById(R.id.options_button).performClick();
        // Option 0 imports: the activity asks for a file with ACTION_GET_CONTENT, and the picked
        // URI comes back as its result.
        chooseOption(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void recordsAWavAndOpensTheEffects() throws Exception {
        // Granted so that the record button starts recording instead of asking for the permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                // Every read fills the buffer with a constant and takes as long as real audio
                // would: 88200 bytes a second is 44100 mono 16-bit samples, so 8820 bytes sleep
                // 100 ms.
                Arrays.fill(buffer, offset, offset + size, (byte) 40);
                try {
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        activity.findViewById(R.id.record_button).performClick();
        // Records for about half a second.
        Thread.sleep(500);
        activity.findViewById(R.id.stop_button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(EffectsActivity.class.getName(), nextStarted());
        // Half a second at 88200 bytes a second, after the 44-byte header, is well over the
        // quarter second required here.
        assertTrue(recordFile.length() > 44 + 88200 / 4);
        // The header's data size divided by its byte rate must equal the bytes after the header at
        // 88200 a second, so the header agrees with the file.
        assertEquals((recordFile.length() - 44) / 88200.0, wavSeconds(recordFile), 0.0001);
    }

    @Test
    public void aNewRecordingAfterAPausedOneIsNotPaused() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordingAnimationView animation = activity.findViewById(R.id.recording_animation);
        activity.findViewById(R.id.record_button).performClick();
        // Pause, stop and record again: the second recording must start with its animation
        // running.
        activity.findViewById(R.id.pause_button).performClick();
        activity.findViewById(R.id.stop_button).performClick();
        activity.findViewById(R.id.record_button).performClick();

        assertFalse(animation.isPaused());
        // Stops the second recording, so it does not go on after the test.
        activity.findViewById(R.id.stop_button).performClick();
    }

    @Test
    public void recordingWithoutThePermissionAsksForIt() {
        // No permission was granted here, so the tap asks for RECORD_AUDIO and nothing else.
        activity.findViewById(R.id.record_button).performClick();

        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void importsAudioIntoTheRecordFileAndOpensTheEffects() throws Exception {
        // 8000 bytes of mono PCM, all 7.
        byte[] pcm = new byte[8000];
        Arrays.fill(pcm, (byte) 7);
        importAudio(pcm, 1, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(EffectsActivity.class.getName(), nextStarted());
        byte[] wav = Files.readAllBytes(recordFile.toPath());
        // Everything after the header is the decoded PCM, byte for byte.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void importsMoreThanTwoChannelsAsMono() throws Exception {
        // Three channels of 16-bit samples make 6 bytes a frame, so 12000 bytes are 2000 frames.
        byte[] pcm = new byte[6 * 2000];
        Arrays.fill(pcm, (byte) 7);
        importAudio(pcm, 3, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The record file keeps one 16-bit sample per frame, so 2000 frames give 4000 bytes after
        // the header.
        assertEquals(44 + 4000, recordFile.length());
        // Its header gives 2000 frames at 44100 Hz, about 0.045 seconds.
        assertEquals(2000 / 44100.0, wavSeconds(recordFile), 0.0001);
    }

    @Test
    public void aCancelledImportOpensNothing() throws Exception {
        // 20480 bytes pass in 1020-byte buffers of 50 ms each, about 21 buffers or a second, so
        // the cancel lands in the middle of the import.
        importAudio(new byte[20 * 1024], 1, 50);
        // The latest dialog is the import's progress dialog.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Longer than the whole import would take, so a late start of EffectsActivity or a
        // leftover file would show.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(nextStarted());
        // After the cancelled import no record file exists.
        assertFalse(recordFile.exists());
    }

    @Test
    public void textToSpeechIgnoresAnEmptyTextAndSynthesizesInTheChosenLanguage() {
        // Saves French as the chosen language and makes the shadow engine report it as available.
        Prefs.setTextToSpeechLanguage(activity, Locale.FRANCE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        activity.findViewById(R.id.options_button).performClick();
        // Option 1 opens the text dialog.
        chooseOption(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no text the dialog stays open and no engine is created.
        dialog.findViewById(R.id.create_voice_button).performClick();
        assertTrue(dialog.isShowing());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        ((EditText) dialog.findViewById(R.id.entered_text)).setText("hello");
        dialog.findViewById(R.id.create_voice_button).performClick();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The synthesis result is set before onInit, so it is ready when the app synthesizes after
        // a successful init.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Runs the work posted on the main looper, which starts EffectsActivity.
        shadowOf(Looper.getMainLooper()).idle();

        // The engine got the chosen language, the typed text, and the record file as its output.
        assertEquals(Locale.FRANCE, engine.getCurrentLanguage());
        assertEquals("hello", engine.getLastSynthesizeToFileText());
        assertEquals(recordFile, engine.getLastSynthesizeToFile());
        assertEquals(EffectsActivity.class.getName(), nextStarted());
    }

    @Test
    public void usesAndDeletesTheCurrentSound() throws Exception {
        // A short sound, so that option 2 has a file to use.
        writeWav(recordFile, 0.1);
        activity.findViewById(R.id.options_button).performClick();
        // Option 2 opens the effects on the current sound at once, with no import.
        chooseOption(2);
        assertEquals(EffectsActivity.class.getName(), nextStarted());

        activity.findViewById(R.id.options_button).performClick();
        // Option 3 deletes the current sound right away.
        chooseOption(3);
        assertFalse(recordFile.exists());
    }

    @Test
    public void theMenuOpensRecordingsAndSettings() {
        // Each menu item starts its own activity.
        shadowOf(activity).clickMenuItem(R.id.action_recordings);
        assertEquals(RecordingsActivity.class.getName(), nextStarted());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted());
    }

    @Test
    public void theRateDialogShowsOnlyWhenPrefsSaySo() {
        // The first MainActivity shows no rate dialog and the second does, so whether it shows
        // depends on state kept between launches.
        assertNull(dialogMessage());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.rate_dialog_text2), dialogMessage());
        // The dialog is tall enough for every line of its text.
        assertTrue(messageShowsWhole());
        // OK opens the store page once.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK starts one ACTION_VIEW intent and nothing more.
        assertEquals(Intent.ACTION_VIEW, shadowOf(second).getNextStartedActivity().getAction());
        assertNull(shadowOf(second).getNextStartedActivity());

        // After OK, a further launch shows no rate dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialogMessage());
    }
}
