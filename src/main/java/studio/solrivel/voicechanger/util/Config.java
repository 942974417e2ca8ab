/*
 * Holds app-wide constants and helpers: audio and file-name constants, free-space thresholds,
 * storage directory lookups that create folders on demand, a fixed amplitude curve and the ordered
 * list of voice effects. The directory helpers build on each other, so getRingtoneDirectory also
 * makes sure the app directory exists.
 */
package studio.solrivel.voicechanger.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.model.Effect;

public class Config {

    /**
     * Sample rate in hertz for recordings, the common 44.1 kHz rate.
     */
    public static final int RECORDING_SAMPLE_RATE = 44100;

    public static final String SHARED_RECORDING_FILE_NAME = "recording";
    public static final String PHONE_RINGTONE_FILE_NAME = "ringtone";
    public static final String ALARM_RINGTONE_FILE_NAME = "alarm_sound";
    public static final String NOTIFICATION_RINGTONE_FILE_NAME = "notification_sound";

    public static final int MINIMUM_FREE_SPACE = 500000;
    public static final int MINIMUM_FREE_SPACE_FOR_RECORDING = 500000;


    /**
     * Points to record.wav in the app's internal files directory; the file is not created or
     * checked here.
     */
    public static File getCurrentRecordFile(Context context) {
        return new File(context.getFilesDir(), "record.wav");
    }

    public static File getAppDirectory(Context context) {
        File directory;
        // From Android 10 (API 29, Q) on, the folder lives under the app-specific external files
        // directory, which needs no storage permission; earlier versions use a folder at the root
        // of shared external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            directory = new File(context.getExternalFilesDir(null), "VoiceChangerOPS");
        } else {
            directory = new File(Environment.getExternalStorageDirectory(), "VoiceChangerOPS");
        }
        // The result of mkdirs is ignored, so the returned File may name a folder that could not
        // be created.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static File getRingtoneDirectory(Context context){
        // Nested as data inside the app directory; getAppDirectory creates that parent first if
        // needed.
        File ringtoneDirectory = new File(getAppDirectory(context), "data");
        if (!ringtoneDirectory.exists()) {
            ringtoneDirectory.mkdirs();
        }
        return ringtoneDirectory;
    }

    public static final int AMPLITUDE_ANIMATION_LENGTH = 100;

    /**
     * Public, static and not final, so any caller can change these values for every other user of
     * the array.
     */
    public static float[] defaultAmplitudes = {3.7f, 5.8f, 3.7f, 9.4f, 12.6f, 15.5f, 11.0f, 4.2f, 8.5f, 10.0f, 5.0f, 10.4f, 22.5f, 31.8f, 26.2f, 27.8f, 11.4f, 15.7f, 24.3f, 31.8f, 21.0f, 27.7f, 40.0f, 27.8f, 18.2f, 15.7f, 8.2f, 20.0f, 27.7f, 22.9f, 17.3f, 7.1f, 5.7f, 7.1f, 4.0f, 2.4f, 1.5f, 1.5f, 1.5f, 3.2f, 5.3f, 12.5f, 14.4f, 21.9f, 31.8f, 21.9f, 16.5f, 25.1f, 19.2f, 12.5f, 22.9f, 17.3f, 9.1f, 5.7f, 3.9f, 2.3f, 5.3f, 7.6f, 5.3f, 10.4f, 9.0f, 4.7f, 11.4f, 15.9f, 13.0f, 9.8f, 4.0f, 3.4f, 4.1f, 2.2f, 1.2f, 1.0f, 1.0f, 1.0f, 1.8f, 3.1f, 7.1f, 8.2f, 12.5f, 18.2f, 12.5f, 9.6f, 14.4f, 11.0f, 7.1f, 13.1f, 9.8f, 4.2f, 3.4f, 2.4f, 1.3f};

    /**
     * Builds a fresh list on each call, so the playing and progress fields of one caller's Effect
     * objects never affect another's. List order differs from id order: position 3 holds id 16 and
     * position 6 holds id 11.
     */
    public static ArrayList<Effect> getEffectsList() {
        ArrayList<Effect> ret = new ArrayList<>();
        ret.add(new Effect(0, R.string.effect_normal, R.drawable.effect_0));
        ret.add(new Effect(1, R.string.effect_helium, R.drawable.effect_1));
        ret.add(new Effect(2, R.string.effect_hexafluoride, R.drawable.effect_2));
        ret.add(new Effect(16, R.string.effect_robot, R.drawable.effect_16));
        ret.add(new Effect(17, R.string.effect_big_robot, R.drawable.effect_17));
        ret.add(new Effect(19, R.string.effect_tunnel, R.drawable.effect_19));
        ret.add(new Effect(11, R.string.effect_sleepy, R.drawable.effect_26));
        ret.add(new Effect(3, R.string.effect_fan, R.drawable.effect_3));
        ret.add(new Effect(4, R.string.effect_valley, R.drawable.effect_4));
        ret.add(new Effect(5, R.string.effect_underwater, R.drawable.effect_5));
        ret.add(new Effect(6, R.string.effect_child, R.drawable.effect_6));
        ret.add(new Effect(7, R.string.effect_megaphone, R.drawable.effect_7));
        ret.add(new Effect(15, R.string.effect_swirl, R.drawable.effect_15));
        ret.add(new Effect(21, R.string.effect_death, R.drawable.effect_21));
        ret.add(new Effect(8, R.string.effect_telephone, R.drawable.effect_8));
        ret.add(new Effect(25, R.string.effect_cyborg, R.drawable.effect_25));
        ret.add(new Effect(20, R.string.effect_low_battery, R.drawable.effect_20));
        ret.add(new Effect(10, R.string.effect_chipmunk, R.drawable.effect_10));
        ret.add(new Effect(18, R.string.effect_megatron, R.drawable.effect_18));
        ret.add(new Effect(9, R.string.effect_cave, R.drawable.effect_9));
        ret.add(new Effect(22, R.string.effect_alien, R.drawable.effect_22));
        ret.add(new Effect(23, R.string.effect_small_alien, R.drawable.effect_23));
        ret.add(new Effect(24, R.string.effect_devil, R.drawable.effect_24));
        ret.add(new Effect(12, R.string.effect_bee, R.drawable.effect_12));
        ret.add(new Effect(14, R.string.effect_zombie, R.drawable.effect_14));
        ret.add(new Effect(13, R.string.effect_nervous, R.drawable.effect_13));
        return ret;
    }
}
