/*
 * Drives App's audio calls on real files under Robolectric: each test writes a WAV with
 * TestSupport, calls play, save or wavToMp3, and checks what the FmodListener recorded. play
 * blocks its caller until the sound ends, so stop, setPaused and setPosition are called from the
 * test thread while a second thread plays.
 */
package studio.solrivel.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static studio.solrivel.voicechanger.TestSupport.mp3Seconds;
import static studio.solrivel.voicechanger.TestSupport.wavSeconds;
import static studio.solrivel.voicechanger.TestSupport.writeWav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The native audio library, called as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, as the listener may be called from the playing thread while the test
     * thread reads them.
     */
    private final List<Double> progress = new CopyOnWriteArrayList<>();
    private final List<Integer> finished = new CopyOnWriteArrayList<>();
    private final App.FmodListener listener = new App.FmodListener() {
        @Override
        public void updateProgress(double value, int effectId) {
            progress.add(value);
        }

        @Override
        public void onFinish(int effectId) {
            finished.add(effectId);
        }
    };

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    private Thread playInBackground(File sound) {
        // Effect id 1, the id the tests that use this expect in finished.
        Thread thread = new Thread(() -> app.play(sound.getAbsolutePath(), 1, listener));
        thread.start();
        return thread;
    }

    private double last() {
        return progress.isEmpty() ? 0 : progress.get(progress.size() - 1);
    }

    @Test
    public void playReportsRisingProgressThenFinishes() throws Exception {
        File sound = writeWav(file("a.wav"), 0.5);
        long start = System.currentTimeMillis();
        app.play(sound.getAbsolutePath(), 10, listener);

        // A half-second file must take at least 450 ms, so play runs at real speed and returns
        // only at the end.
        assertTrue("plays in real time", System.currentTimeMillis() - start >= 450);
        assertTrue(progress.size() >= 5);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        // The last reported progress is a fraction of the length, above 0.7 and at most 1.
        assertTrue(last() > 0.7 && last() <= 1);
        assertEquals(List.of(10), finished);
    }

    @Test
    public void stopEndsPlayEarly() throws Exception {
        Thread thread = playInBackground(writeWav(file("a.wav"), 5));
        Thread.sleep(300);
        app.stop();
        thread.join(1000);

        // After 300 ms of a 5 s file, progress near 0.06 must stay under 0.2, and stop must have
        // ended play within the one-second join.
        assertTrue(!thread.isAlive() && last() < 0.2);
        assertEquals(List.of(1), finished);
    }

    @Test
    public void setPausedHoldsThePositionAndSetPositionSeeks() throws Exception {
        Thread thread = playInBackground(writeWav(file("a.wav"), 3));
        Thread.sleep(300);
        app.setPaused(true);
        Thread.sleep(100);
        double paused = last();
        Thread.sleep(400);
        // Progress sampled 100 ms after pausing must not move over the next 400 ms.
        assertEquals(paused, last(), 0.001);

        app.setPaused(false);
        // Seeking to 0.9 of 3 s leaves about 0.3 s, well inside the 1 s join.
        app.setPosition(0.9);
        thread.join(1000);
        assertTrue(!thread.isAlive() && last() >= 0.9);
        assertEquals(List.of(1), finished);
    }

    @Test
    public void saveRendersAWavAsLongAsItsSource() throws Exception {
        File source = writeWav(file("a.wav"), 1.5), dest = file("b.wav");
        app.save(source.getAbsolutePath(), dest.getAbsolutePath(), 16, listener);

        assertEquals(1.5, wavSeconds(dest), 0.001);
        // Equal byte lengths as well as equal durations.
        assertEquals(source.length(), dest.length());
        assertEquals(List.of(16), finished);
    }

    @Test
    public void wavToMp3EncodesFromAWavAndFromAnMp3() throws Exception {
        File wav = writeWav(file("a.wav"), 2), mp3 = file("a.mp3"), again = file("b.mp3");
        app.wavToMp3(wav.getAbsolutePath(), mp3.getAbsolutePath(), listener);
        app.wavToMp3(mp3.getAbsolutePath(), again.getAbsolutePath(), listener);

        assertEquals(2, mp3Seconds(mp3), 0.1);
        // The second encoding, made from the mp3, is held to 0.15 s; the first, from the WAV, to
        // 0.1 s.
        assertEquals(2, mp3Seconds(again), 0.15);
        // wavToMp3 reports effect id 0 for each conversion.
        assertEquals(List.of(0, 0), finished);
    }
}
