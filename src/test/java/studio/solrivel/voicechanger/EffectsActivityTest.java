/*
 * Robolectric tests of EffectsActivity's list of effects: playing a row, saving it as MP3 and then
 * WAV, sharing through a chooser, setting the ringtone or notification sound, and cancelling a
 * long save. setUp builds the activity and then writes a half-second 440 Hz tone to the current
 * record file, the sound that the tests here play or save. Most tests open a row's more button,
 * tap an option of the dialog by index, and then poll with waitFor. waitFor keeps running the main
 * looper, so the activity's background work can post its result dialog.
 */
package studio.solrivel.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.solrivel.voicechanger.TestSupport.chooseOption;
import static studio.solrivel.voicechanger.TestSupport.dialogMessage;
import static studio.solrivel.voicechanger.TestSupport.forgetFileProviderRoots;
import static studio.solrivel.voicechanger.TestSupport.setCanWriteSettings;
import static studio.solrivel.voicechanger.TestSupport.waitFor;
import static studio.solrivel.voicechanger.TestSupport.writeWav;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import studio.solrivel.voicechanger.activities.EffectsActivity;
import studio.solrivel.voicechanger.adapters.EffectsAdapter;
import studio.solrivel.voicechanger.util.Config;
import studio.solrivel.voicechanger.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class EffectsActivityTest {
    private EffectsActivity activity;
    private ListView list;
    private EffectsAdapter adapter;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(EffectsActivity.class).setup().get();
        writeWav(Config.getCurrentRecordFile(activity), 0.5);
        list = activity.findViewById(R.id.effects_list);
        adapter = (EffectsAdapter) list.getAdapter();
    }

    /**
     * Builds a fresh view for the position from the adapter, apart from the rows the list shows;
     * its buttons act on that position's item, as the tests rely on.
     */
    private View row(int position) {
        return adapter.getView(position, null, list);
    }

    private SeekBar seek(int position) {
        // getChildAt counts only the rows on screen, so the position is offset by the first
        // visible one; for a row scrolled out of view it gives null and this throws.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.effect_seek);
    }

    /** Chooses an option of the more button of the effect at that position (1 is Helium). */
    private void choose(int position, int option) {
        // In these tests option 0 saves, 1 shares, 2 sets the ringtone and 3 the notification
        // sound.
        row(position).findViewById(R.id.effect_more_button).performClick();
        chooseOption(option);
    }

    @Test
    public void listsThe26EffectsAndPlaysOne() {
        assertEquals(26, adapter.getCount());

        // The row that the list shows for Helium.
        list.getChildAt(1).findViewById(R.id.effect_play_button).performClick();
        // Playback shows the row's seek bar, and progress past 200 shows the bar moving while the
        // half-second tone plays.
        waitFor(() -> seek(1).getVisibility() == View.VISIBLE && seek(1).getProgress() > 200);

        // At the end of the tone the seek bar hides again, and the item reports that it no longer
        // plays.
        waitFor(() -> seek(1).getVisibility() == View.GONE);
        assertFalse(adapter.getItem(1).isPlaying());
    }

    @Test
    public void savesAsMp3ThenWavWithASuffix() {
        File dir = Config.getAppDirectory(activity);
        // With the default save type the file is Helium.mp3; listing every name that starts with
        // Helium proves that no other file, such as a WAV, was left beside it.
        choose(1, 0);
        waitFor(() -> activity.getString(R.string.recording_saved).equals(dialogMessage()));
        assertEquals(Arrays.asList("Helium.mp3"), Arrays.asList(dir.list((d, name) -> name.startsWith("Helium"))));

        // Dismissed so that the next dialogMessage reads the new dialog, not the first; save type
        // 0 is WAV, as the settings picker shows.
        ShadowDialog.getLatestDialog().dismiss();
        Prefs.setSaveFileType(activity, 0);
        choose(1, 0);
        waitFor(() -> activity.getString(R.string.recording_saved).equals(dialogMessage()));
        // Helium is taken by Helium.mp3, so the WAV gets the _2 suffix even though its extension
        // differs.
        assertTrue(new File(dir, "Helium_2.wav").exists());
    }

    @Test
    public void sharesTheMp3ThroughAChooser() {
        // Cleared so that FileProvider resolves the folders of this test.
        forgetFileProviderRoots();
        choose(1, 1);
        // The MP3 is made in the background, so the chooser starts only later.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared stream is a content URI of the app's own provider, and the MP3 behind it is
        // written as recording.mp3 in the ringtone folder.
        assertEquals("studio.solrivel.voicechanger.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue(new File(Config.getRingtoneDirectory(activity), "recording.mp3").length() > 0);
    }

    @Test
    public void setsTheRingtoneOnceWritingSettingsIsAllowed() {
        // Registers the fake media store under the "media" authority, so each insert gets a new
        // row id.
        Robolectric.setupContentProvider(TestSupport.MediaProvider.class, "media");
        // Without the right to write settings, option 2 opens the system screen that grants it
        // instead of setting anything.
        setCanWriteSettings(activity, false);
        choose(1, 2);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setCanWriteSettings(activity, true);
        // The result code passed is 0, so what lets the ringtone be set is the right that is now
        // granted, not the code.
        shadowOf(activity).receiveResult(settings, 0, null);
        waitFor(() -> activity.getString(R.string.ringtone_has_been_set).equals(dialogMessage()));
        // The ringtone setting now holds a URI of the media authority.
        assertTrue(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE).contains("media"));
    }

    @Test
    public void aSoundThatTheMediaStoreDoesNotTakeIsNotSet() {
        // This store returns null from insert, so the sound gets no media row.
        Robolectric.setupContentProvider(TestSupport.RefusingMediaProvider.class, "media");
        setCanWriteSettings(activity, true);
        choose(1, 3);
        waitFor(() -> activity.getString(R.string.error_setting_notification_sound).equals(dialogMessage()));
        // After the error the notification sound setting stays unset.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void cancellingASaveStopsItAndDeletesThePartialFile() throws Exception {
        // Sixty seconds of tone make the save long enough to cancel while it runs.
        writeWav(Config.getCurrentRecordFile(activity), 60);
        choose(1, 0);
        // Right after the tap, the latest dialog is the one that shows the save's progress.
        Dialog saving = ShadowDialog.getLatestDialog();
        File dir = Config.getAppDirectory(activity);
        // Cancelled while the rendered WAV is encoded to MP3.
        waitFor(() -> new File(dir, "Helium.mp3").exists());

        // Cancel, run its listener on the main looper, give the worker thread time to stop and
        // delete, then run anything it posted.
        saving.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // No Helium file, whole or partial, is left, and no message dialog shows.
        assertEquals(0, dir.list((d, name) -> name.startsWith("Helium")).length);
        assertNull(dialogMessage());
    }
}
