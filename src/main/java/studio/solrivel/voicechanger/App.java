/*
 * An Application object that loads three native libraries when the class loads and exposes native
 * play, pause, save, stop, seek and wav-to-mp3 calls. Progress from that work is relayed to a
 * single stored listener. It also holds process-wide interstitial ad state: ads are initialized
 * from an activity, at most one loaded ad is kept, and a static flag turns both loading and
 * showing off.
 */
package studio.solrivel.voicechanger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class App extends Application {

    static {
        // Loaded once when the class initializes, before any native method below can be called.
        System.loadLibrary("fmod");
        System.loadLibrary("mp3lame");
        System.loadLibrary("fmod_helper");
    }
    private static boolean removedAds;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Only one listener is kept. Each play, save or wavToMp3 overload that takes a listener
     * replaces it, so callbacks from an earlier operation reach the newest listener.
     */
    private FmodListener fmodListener;

    public interface FmodListener {
        void updateProgress(double progress, int effectId);

        void onFinish(int effectId);
    }

    public native void play(String path, int effectId);

    public native void setPaused(boolean paused);

    public native void save(String source, String dest, int effectId);

    public native void stop();

    public native void setPosition(double position);

    public native void wavToMp3(String wavPath, String mp3Path);

    public void play(String path, int effectId, FmodListener fmodListener) {
        this.fmodListener = fmodListener;
        play(path, effectId);
    }

    public void save(String source, String dest, int effectId, FmodListener fmodListener) {
        this.fmodListener = fmodListener;
        save(source, dest, effectId);
    }

    public void wavToMp3(String wavPath, String mp3Path, FmodListener fmodListener) {
        this.fmodListener = fmodListener;
        wavToMp3(wavPath, mp3Path);
    }

    /**
     * A progress value of exactly 2 marks completion and goes to onFinish; any other value is
     * passed on as progress. Nothing is reported while no listener has been set.
     */
    public void updateProgress(double progress, int effectId) {
        if (fmodListener != null) {
            if (progress == 2) {
                fmodListener.onFinish(effectId);
            } else {
                fmodListener.updateProgress(progress, effectId);
            }
        }
    }
    private static InterstitialAd mInterstitialAd;

    public static void initAds(final Activity activity) {
        // The first ad load waits until SDK initialization has finished.
        MobileAds.initialize(activity, initializationStatus -> loadInterstitialAd(activity));
    }

    private static void loadInterstitialAd(Context context) {
        if (getRemovedAds()) return;
        InterstitialAd.load(context, context.getString(R.string.interstitial_ad_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Stored only on a successful load; a failed load leaves the field unchanged.
                mInterstitialAd = interstitialAd;
            }
        });
    }

    public static void showInterstitialAd(Activity activity) {
        if (getRemovedAds()) return;
        if (mInterstitialAd != null) {
            mInterstitialAd.show(activity);
            // Cleared after showing so the same ad is never shown twice. A fresh load starts right
            // after, and also when no ad was ready.
            mInterstitialAd = null;
        }
        loadInterstitialAd(activity);
    }

    public static boolean getRemovedAds() {
        return removedAds;
    }

    public static void setRemovedAds(boolean removedAds) {
        App.removedAds = removedAds;
    }
}
