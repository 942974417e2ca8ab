/*
 * Robolectric tests of SettingsActivity's pickers for the save format and the text-to-speech
 * language. setUp keeps the TextToSpeech engine that the activity made when it started, and the
 * language tests report its init by calling its OnInitListener by hand. connectEngine fills the
 * engine's private connection through reflection, so its languages come from a stub service. pick
 * taps a row of the picker dialog and returns the list.
 */
package studio.solrivel.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.solrivel.voicechanger.TestSupport.dialogMessage;
import static studio.solrivel.voicechanger.TestSupport.waitFor;

import android.app.Dialog;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import studio.solrivel.voicechanger.activities.SettingsActivity;
import studio.solrivel.voicechanger.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;
    private TextToSpeech engine;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The last engine made, which is the one the activity created during setup.
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row of the picker dialog that shows now, and returns the picker's rows. */
    private ListView pick(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_picker_list);
        // Builds a fresh row view and clicks it, so the row's own click handling runs rather than
        // the list's item click.
        list.getAdapter().getView(position, null, list).performClick();
        return list;
    }

    /** Connects the engine, as the system would, to a service that speaks these languages. */
    private void connectEngine(Locale... locales) throws Exception {
        // DirectConnection is a private inner class, so it is built by reflection with the engine
        // as its outer instance.
        Object connection = ReflectionHelpers.callConstructor(Class.forName("android.speech.tts.TextToSpeech$DirectConnection"),
                ReflectionHelpers.ClassParameter.from(TextToSpeech.class, engine));
        // Marked as established, so the engine treats it as connected.
        ReflectionHelpers.setField(connection, "mEstablished", true);
        // A stub service whose only answer is one Voice per locale, with 300 for quality and
        // latency, no network and no features.
        ReflectionHelpers.setField(connection, "mService", new ITextToSpeechService.Default() {
            @Override
            public List<Voice> getVoices() {
                return java.util.Arrays.stream(locales).map(l -> new Voice(l.toString(), l, 300, 300, false, null)).toList();
            }
        });
        // Installed as the engine's connection, so asking the engine for voices reaches the stub.
        ReflectionHelpers.setField(engine, "mServiceConnection", connection);
    }

    @Test
    public void theFormatPickerSavesAndShowsTheFormat() {
        // MP3 shows before any choice.
        assertEquals("MP3", text(R.id.saved_recordings_format_value_text));
        activity.findViewById(R.id.saved_recordings_format_button).performClick();
        // Row 0 saves type 0, shown as WAV.
        pick(0);

        assertEquals(0, Prefs.getSaveFileType(activity));
        assertEquals("WAV", text(R.id.saved_recordings_format_value_text));
    }

    @Test
    public void theLanguagePickerWaitsForTheEngineAndSavesTheChoice() throws Exception {
        activity.findViewById(R.id.text_to_speech_language_button).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Before the engine is ready, the button shows a waiting dialog.
        assertTrue(waiting.isShowing());

        connectEngine(Locale.FRANCE, Locale.US);
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The picker replaces the waiting dialog once init succeeds.
        waitFor(() -> ShadowDialog.getLatestDialog() != waiting);
        // Rows are Default and then the languages: here English (United States) at 1 and French
        // (France) at 2, though France was passed first.
        ListView list = pick(2);

        assertEquals("Default", list.getAdapter().getItem(0));
        assertEquals("English (United States)", list.getAdapter().getItem(1));
        // Picking French saves its locale and shows its display name.
        assertEquals(Locale.FRANCE, Prefs.getTextToSpeechLanguage(activity));
        assertEquals("French (France)", text(R.id.text_to_speech_language__value_text));
    }

    @Test
    public void anEngineThatGivesNoLanguagesStillOffersTheDefault() {
        activity.findViewById(R.id.text_to_speech_language_button).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Not bound, as once it is shut down, the engine gives null for its languages.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The picker still opens after init succeeds.
        waitFor(() -> ShadowDialog.getLatestDialog() != waiting);

        // Only the Default row is left.
        assertEquals(1, pick(0).getCount());
    }

    @Test
    public void anEngineFailureShowsTheError() {
        activity.findViewById(R.id.text_to_speech_language_button).performClick();
        // An engine that fails to init gives the error message instead of a picker.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.ERROR);

        assertEquals(activity.getString(R.string.error_loading_languages), dialogMessage());
    }
}
