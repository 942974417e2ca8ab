/*
 * Lets the user pick the format for saved recordings (WAV or MP3) and the text-to-speech language,
 * storing both through Prefs and showing the current choice in text views. A TextToSpeech engine
 * starts in onCreate; once it initialises, a worker thread builds a sorted list of its locales
 * with a leading null entry, then builds the language picker on the UI thread. Two flags track
 * loading so the language button shows the picker, shows a loading dialog that the loader replaces
 * with the picker, or reports an error. The engine is stopped and shut down in onDestroy.
 */
package studio.solrivel.voicechanger.activities;

import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.dialog.LoadingDialog;
import studio.solrivel.voicechanger.dialog.PickerDialog;
import studio.solrivel.voicechanger.util.Prefs;
import studio.solrivel.voicechanger.util.Util;

public class SettingsActivity extends AppCompatActivity {
    private PickerDialog formatDialog;
    private TextView savedRecordingsFormatText;
    private LoadingDialog loadingDialog;
    private TextView textToSpeechLanguageText;
    private TextToSpeech textToSpeech;

    private PickerDialog languagePickerDialog;
    /**
     * availableLocalesLoading turns false only when initialisation fails; availableLocalesLoaded
     * turns true once the picker exists.
     */
    private boolean availableLocalesLoading = true, availableLocalesLoaded = false;
    /**
     * Index 0 holds null, so positions in this list and in pickerList match the picker's
     * positions.
     */
    private final List<Locale> availableLocalesList = new ArrayList<>();
    private final ArrayList<String> pickerList = new ArrayList<>();
    /**
     * MAX_VALUE means no match yet; 0 means no saved language, which selects the null entry.
     */
    private int selectedLanguageId = Integer.MAX_VALUE;
    private Locale selectedLanguage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        selectedLanguage = Prefs.getTextToSpeechLanguage(this);
        if (selectedLanguage == null)
            selectedLanguageId = 0;

        textToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                new Thread(() -> {
                    // Runs on a worker thread because querying available languages can be slow.
                    // The engine gives null once it is shut down, as when the user leaves at once.
                    Set<Locale> availableLanguages = textToSpeech.getAvailableLanguages();
                    if (availableLanguages != null)
                        availableLocalesList.addAll(availableLanguages);

                    // Sorts by display language, then country, so English (Australia) comes before
                    // English (United Kingdom).
                    Collections.sort(availableLocalesList, (o1, o2) -> {
                        int compare = o1.getDisplayLanguage().compareTo(o2.getDisplayLanguage());
                        return compare == 0 ? o1.getDisplayCountry().compareTo(o2.getDisplayCountry()) : compare;
                    });

                    // Inserted after sorting so the null entry stays first.
                    availableLocalesList.add(0, null);

                    int i = 0;
                    for (Locale locale : availableLocalesList) {
                        pickerList.add(Util.getDisplayLocale(locale));

                        // Once a match sets selectedLanguageId to i, later indices are larger and
                        // fail the check, so the first match wins; with a saved en_US at index 5,
                        // index 6 no longer compares.
                        if (selectedLanguageId != 0 && selectedLanguageId > i)
                            if (locale != null && selectedLanguage.getLanguage().equals(locale.getLanguage()) && selectedLanguage.getCountry().equals(locale.getCountry()))
                                selectedLanguageId = i;
                        i++;
                    }

                    runOnUiThread(() -> {
                        languagePickerDialog = new PickerDialog(this, pickerList, selectedLanguageId, position -> {
                            selectedLanguageId = position;
                            Prefs.setTextToSpeechLanguage(this, availableLocalesList.get(position));
                            setLanguage(availableLocalesList.get(position));
                        });

                        Window window = languagePickerDialog.getWindow();
                        if (window != null) {
                            // Limits the picker to half the screen height.
                            window.getAttributes().height = (int)(Util.getDeviceMetrics(this).heightPixels * 0.5);
                        }

                        availableLocalesLoaded = true;

                        // If the user tapped while loading, the loading dialog is replaced by the
                        // picker.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            showLanguages();
                        }
                    });
                }).start();
            } else {
                // Later taps on the language button now show the error instead of the loading
                // dialog.
                availableLocalesLoading = false;

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    Util.alert(this, R.string.error_loading_languages);
                }
            }
        });

        // Created after the engine, which is why the init callback checks it for null.
        loadingDialog = new LoadingDialog(this);

        savedRecordingsFormatText = findViewById(R.id.saved_recordings_format_value_text);
        textToSpeechLanguageText = findViewById(R.id.text_to_speech_language__value_text);

        findViewById(R.id.saved_recordings_format_button).setOnClickListener(v -> formatDialog.show());
        findViewById(R.id.text_to_speech_language_button).setOnClickListener(v -> {
            if (availableLocalesLoaded)
                showLanguages();
            else if (availableLocalesLoading)
                loadingDialog.show();
            else
                Util.alert(this, R.string.error_loading_languages);
        });

        List<String> formats = new ArrayList<>();
        formats.add(getString(R.string.wav));
        formats.add(getString(R.string.mp3));

        // Position 0 is WAV and 1 is MP3, the same mapping setFormat uses.
        formatDialog = new PickerDialog(this, formats, Prefs.getSaveFileType(this), position -> {
            Prefs.setSaveFileType(this, position);
            setFormat(position);
        });

        setFormat(Prefs.getSaveFileType(this));
        // Shows the saved language at once, before the engine finishes loading.
        setLanguage(Prefs.getTextToSpeechLanguage(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != android.R.id.home)
            return super.onOptionsItemSelected(item);

        onBackPressed();
        return true;
    }

    private void showLanguages() {
        languagePickerDialog.show();
        // Posted so the selection is applied on a later turn of the main loop, after show()
        // returns.
        new Handler().post(() -> languagePickerDialog.setListViewSelection(selectedLanguageId));
    }

    private void setFormat(int type) {
        savedRecordingsFormatText.setText(type == 0 ? R.string.wav : R.string.mp3);
    }

    private void setLanguage(Locale language) {
        textToSpeechLanguageText.setText(Util.getDisplayLocale(language));
    }

    @Override
    protected void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        super.onDestroy();
    }
}
