/*
 * Keeps app settings and counters in one private SharedPreferences file, which getSharedPrefs
 * always opens through the application context. isFirstLaunch records the install version code
 * once, and registerLaunch keeps a running launch count. showPromotion keeps its own call counter
 * to space out promotion prompts. Every write goes through apply(), so it is saved asynchronously,
 * while later reads in the same process already see the new value.
 */
package studio.solrivel.voicechanger.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import studio.solrivel.voicechanger.BuildConfig;

public class Prefs {

    private static final String MY_PREFS_FILE = "my_prefs_file";
    private static final String FIRST_LAUNCH_KEY = "first_launch_key";
    private static final String LAUNCH_COUNT_KEY = "launch_count_key";
    private static final String INSTALL_VERSION_CODE = "install_version_code_key";
    private static final String PROMOTION_CALL_KEY = "promotion_call_key";
    private static final String SAVE_FILE_TYPE_KEY = "save_file_type_key";
    private static final String TEXT_TO_SPEECH_LANGUAGE = "text_to_speech_language_key";

    /**
     * This returns true only on the first call for this prefs file, and that call also stores
     * this build's version code as the install version code.
     */
    public static boolean isFirstLaunch(Context context) {
        boolean firstLaunch = getSharedPrefs(context).getBoolean(FIRST_LAUNCH_KEY, true);
        if (firstLaunch) {
            getSharedPrefs(context).edit().putBoolean(FIRST_LAUNCH_KEY, false).putInt(INSTALL_VERSION_CODE, BuildConfig.VERSION_CODE).apply();
        }
        return firstLaunch;
    }

    /**
     * Returns the count after incrementing, so the first call ever returns 1; getLaunchCount reads
     * the same stored value without changing it.
     */
    public static int registerLaunch(Context context) {
        int launchCount = getSharedPrefs(context).getInt(LAUNCH_COUNT_KEY, 0);
        launchCount++;
        getSharedPrefs(context).edit().putInt(LAUNCH_COUNT_KEY, launchCount).apply();
        return launchCount;
    }

    public static int getLaunchCount(Context context) {
        return getSharedPrefs(context).getInt(LAUNCH_COUNT_KEY, 0);
    }

    /**
     * Falls back to this build's version code when isFirstLaunch has not yet stored one.
     */
    public static int getInstallVersionCode(Context context) {
        return getSharedPrefs(context).getInt(INSTALL_VERSION_CODE, BuildConfig.VERSION_CODE);
    }

    public static void setSaveFileType(Context context, int type) {
        getSharedPrefs(context).edit().putInt(SAVE_FILE_TYPE_KEY, type).apply();
    }

    /**
     * Returns 1 until setSaveFileType has stored a value.
     */
    public static int getSaveFileType(Context context) {
        return getSharedPrefs(context).getInt(SAVE_FILE_TYPE_KEY, 1);
    }

    /**
     * Stores the locale as "language,country,variant", e.g. Locale("en","US","") becomes "en,US,";
     * a null locale stores null, which SharedPreferences treats as removing the key, so the getter
     * then returns null.
     */
    public static void setTextToSpeechLanguage(Context context, Locale locale) {
        String localeStr = null;
        if (locale != null) {
            localeStr = locale.getLanguage() + "," + locale.getCountry() + "," + locale.getVariant();
        }
        getSharedPrefs(context).edit().putString(TEXT_TO_SPEECH_LANGUAGE, localeStr).apply();
    }

    public static Locale getTextToSpeechLanguage(Context context) {
        String language = getSharedPrefs(context).getString(TEXT_TO_SPEECH_LANGUAGE, null);
        if (language != null) {
            // The -1 limit keeps trailing empty fields, so "en,US," still splits into three parts
            // and parts[2] exists.
            String[] parts = language.split(",", -1);
            return new Locale(parts[0], parts[1], parts[2]);
        }
        return null;
    }

    /**
     * The decision uses the count from before this call, so the first call sees 0 and returns true
     * and the second sees 1 and returns false; the counts that return true thin out from every
     * second, to every third, to every fourth.
     */
    public static boolean showPromotion(Context context) {
        // Load how many times this check was made.
        int accumulatedCount = getSharedPrefs(context).getInt(PROMOTION_CALL_KEY, 0);
        // Increase the counter
        getSharedPrefs(context).edit().putInt(PROMOTION_CALL_KEY, accumulatedCount + 1).apply();

        if (accumulatedCount < 5) {
            return accumulatedCount % 2 == 0; // 0, 2, 4
        } else if (accumulatedCount < 10) {
            return accumulatedCount % 3 == 0; // 6, 9
        } else {
            return accumulatedCount % 4 == 0; // 12, 16, ...
        }
    }

    /**
     * Using the application context gives the same preferences file whichever Activity or Service
     * context is passed in.
     */
    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(MY_PREFS_FILE, Context.MODE_PRIVATE);
    }
}
