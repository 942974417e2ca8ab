/*
 * Robolectric tests of RecordingsActivity, which lists the files of the app folder: the empty
 * state, newest-first order without the ringtone folder, playback, share and set-as through MP3,
 * refusing other types, rename and delete. recording writes a half-second WAV with a given
 * modification time. open builds a new activity and waits until its list has loaded, so files must
 * exist before open, and a change made outside the activity needs another open. choose taps an
 * option of a row's more button, which chooseOption picks by index in the dialog.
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
import static studio.solrivel.voicechanger.TestSupport.forgetFileProviderRoots;
import static studio.solrivel.voicechanger.TestSupport.messageShowsWhole;
import static studio.solrivel.voicechanger.TestSupport.setCanWriteSettings;
import static studio.solrivel.voicechanger.TestSupport.waitFor;
import static studio.solrivel.voicechanger.TestSupport.writeWav;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import studio.solrivel.voicechanger.activities.RecordingsActivity;
import studio.solrivel.voicechanger.adapters.RecordingsAdapter;
import studio.solrivel.voicechanger.util.Config;

@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {
    /**
     * Taken from the application when the test object is built, before any activity exists; it is
     * the same folder that the activity lists.
     */
    private final File dir = Config.getAppDirectory(RuntimeEnvironment.getApplication());
    private RecordingsActivity activity;
    private ListView list;
    private RecordingsAdapter adapter;

    private File recording(String name, long modified) throws IOException {
        File file = writeWav(new File(dir, name), 0.5);
        // The modification time sets the order: 1_500_000_000_000 ms sorts before
        // 1_000_000_000_000.
        file.setLastModified(modified);
        return file;
    }

    private void open() {
        activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        list = activity.findViewById(R.id.recordings_list);
        adapter = (RecordingsAdapter) list.getAdapter();
        // The adapter holds the files only once the progress view hides.
        waitFor(() -> activity.findViewById(R.id.recordings_progress).getVisibility() == View.GONE);
    }

    private String[] names() {
        // Names in row order, for comparing with an expected array.
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = adapter.getItem(i).getName();
        }
        return names;
    }

    private void choose(int position, int option) {
        // Option indices used here: 0 shares, 1 sets the ringtone, 2 sets the notification sound,
        // 4 renames and 5 deletes.
        adapter.getView(position, null, list).findViewById(R.id.recording_more_button).performClick();
        chooseOption(option);
    }

    private void rename(String name) {
        // The latest dialog is the rename dialog that option 4 opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_name_text)).setText(name);
        dialog.findViewById(R.id.rename_button).performClick();
    }

    @Test
    public void showsTheNoItemsTextWhenEmpty() {
        open();
        // With no files the adapter is empty and the no-items text shows.
        assertEquals(0, adapter.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_no_items).getVisibility());
    }

    @Test
    public void listsNewestFirstWithoutTheRingtoneFolderAndPlays() throws IOException {
        recording("old.wav", 1_000_000_000_000L);
        recording("new.wav", 1_500_000_000_000L);
        // A file in the ringtone folder, which the list must leave out.
        writeWav(new File(Config.getRingtoneDirectory(RuntimeEnvironment.getApplication()), "ringtone.wav"), 0.1);
        open();
        // The newer file comes first.
        assertArrayEquals(new String[]{"new.wav", "old.wav"}, names());
        assertEquals(View.GONE, activity.findViewById(R.id.recording_no_items).getVisibility());

        // Plays old.wav; its progress passes 0.2, and playback then ends by itself at the end of
        // the half-second file.
        adapter.getView(1, null, list).findViewById(R.id.recording_play_button).performClick();
        waitFor(() -> adapter.getItem(1).getProgress() > 0.2);
        waitFor(() -> !adapter.getItem(1).isPlaying());
    }

    @Test
    public void sharesAndSetsAsThroughWavToMp3() throws IOException {
        Robolectric.setupContentProvider(TestSupport.MediaProvider.class, "media");
        // Setting a sound needs both the right to write settings and a media store to insert into.
        setCanWriteSettings(RuntimeEnvironment.getApplication(), true);
        recording("voice.wav", 1_000_000_000_000L);
        open();
        // Cleared so that FileProvider resolves the folders of this test.
        forgetFileProviderRoots();
        // Option 0 converts voice.wav to recording.mp3 in the ringtone folder and shares it
        // through a chooser.
        choose(0, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // The shared MP3 is now the source: wavToMp3 reads MP3 as well.
        new File(Config.getRingtoneDirectory(activity), "recording.mp3").renameTo(new File(dir, "voice.mp3"));
        // With the WAV gone, voice.mp3 is the only row, at position 0.
        new File(dir, "voice.wav").delete();
        // Reopened so that the list shows the MP3.
        open();
        // Option 2 converts the MP3 source into notification_sound.mp3 and sets it as the
        // notification sound.
        choose(0, 2);
        waitFor(() -> activity.getString(R.string.notification_sound_has_been_set).equals(dialogMessage()));
        assertTrue(new File(Config.getRingtoneDirectory(activity), "notification_sound.mp3").length() > 0);
        assertTrue(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND).contains("media"));
    }

    @Test
    public void aSoundThatTheMediaStoreDoesNotTakeIsNotSet() throws IOException {
        // This store refuses the insert, so option 1 cannot set the ringtone.
        Robolectric.setupContentProvider(TestSupport.RefusingMediaProvider.class, "media");
        setCanWriteSettings(RuntimeEnvironment.getApplication(), true);
        recording("voice.wav", 1_000_000_000_000L);
        open();
        choose(0, 1);
        waitFor(() -> activity.getString(R.string.error_setting_ringtone).equals(dialogMessage()));
        // The ringtone setting stays unset after the error.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void refusesAFileThatIsNeitherWavNorMp3() throws IOException {
        // A .txt file that holds WAV data, so the refusal goes by its name, not its content.
        recording("notes.txt", 1_000_000_000_000L);
        open();
        choose(0, 0);
        // The message shows at once, with no wait, and its text fits whole.
        assertEquals(activity.getString(R.string.unsupported_file_type), dialogMessage());
        assertTrue(messageShowsWhole());
    }

    @Test
    public void renamesUnlessTheNameIsTakenOrEmpty() throws IOException {
        recording("a.wav", 1_000_000_000_000L);
        recording("b.wav", 1_500_000_000_000L);
        open();
        // Position 1 is a.wav, the older file; option 4 opens the rename dialog.
        choose(1, 4);
        // An empty name is not taken, and the dialog stays open.
        rename("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The new name is checked with the .wav extension, so "b" clashes with b.wav and the app
        // answers with a message.
        rename("b");
        assertEquals(activity.getString(R.string.file_already_exists), dialogMessage());

        // Opens the rename dialog again for a.wav.
        choose(1, 4);
        rename("c");
        // a.wav is now c.wav, listed after the newer b.wav.
        assertArrayEquals(new String[]{"b.wav", "c.wav"}, names());
    }

    @Test
    public void deletesARecording() throws IOException {
        File file = recording("a.wav", 1_000_000_000_000L);
        open();
        // Option 5 deletes at once: the file is gone, and its row with it.
        choose(0, 5);
        assertFalse(file.exists());
        assertEquals(0, adapter.getCount());
    }
}
