/*
 * Draws a live bar waveform of recording levels that scrolls from right to left, and shows a
 * placeholder pattern when no recording is drawn. startAnimating resets state and starts a redraw
 * loop, setStartTime fixes the time origin once, and addAmplitude files each level into a slot one
 * recording buffer long. Each onDraw turns elapsed time minus paused time into the newest slot
 * index and draws totalColumns bars back from it. It also reports the length to the listener and
 * invalidates again while animating and not paused. pauseAnimating and resumeAnimating freeze the
 * clock and add the paused span to pauseTotalTime.
 */
package studio.solrivel.voicechanger.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.core.content.ContextCompat;

import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.util.Config;
import studio.solrivel.voicechanger.util.Util;

public class RecordingAnimationView extends View {

    private Paint mPaint;

    private long recordingStartTime;
    private long animatingStartTime;
    private float bufferTime;
    private boolean animating = false;
    private boolean paused = false;
    private long pauseStartTime;
    private long pauseTotalTime;
    private int baseColor;
    /**
     * Levels keyed by slot index; once it fills, addAmplitude trims it back to 299 entries after
     * each call.
     */
    private SparseArray<Amplitude> amplitudes = new SparseArray<>();
    private int lastAmplitudesIndex = 0;
    /**
     * One value per column; 120 slots cover totalColumns, which init caps at 110. During live
     * drawing each bar's height is copied here, so after stopping, the bars shown are those of the
     * last live frame.
     */
    private float[] placeholderAmplitudes = new float[120];
    private int startOffset;
    private int columnWidth;
    private int totalColumns;
    private float amplitudeOffset = 0;
    private RecordingAnimationListener recordingAnimationListener;

    public RecordingAnimationView(Context context) {
        super(context);
        init(context, null);
    }

    public RecordingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecordingAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Duration of one recording buffer in milliseconds (44.1 kHz, mono, 16 bit)
        bufferTime = AudioRecord.getMinBufferSize(Config.RECORDING_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 500f / Config.RECORDING_SAMPLE_RATE;
        // Init paint
        mPaint = new Paint();
        baseColor = ContextCompat.getColor(context, R.color.colorAccent);
        mPaint.setColor(baseColor);
        mPaint.setStyle(Paint.Style.FILL);
        // Screen width
        int viewWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        columnWidth = getColumnWidth(viewWidth);
        // Center view on half screen width
        totalColumns = Math.min(Math.round(viewWidth * 0.4f / columnWidth), 110);
        startOffset = (viewWidth / 2) - (totalColumns * columnWidth);
        // Set default amplitudes
        setDefaultAmplitudes();
    }

    public void startAnimating(RecordingAnimationListener recordingAnimationListener) {
        animating = true;
        paused = false;
        // 0 means no start time yet, so setStartTime will accept the next value and onDraw shows
        // the fading placeholder until then.
        recordingStartTime = 0;
        pauseTotalTime = 0;
        animatingStartTime = System.currentTimeMillis();
        amplitudes.clear();
        lastAmplitudesIndex = 0;
        this.recordingAnimationListener = recordingAnimationListener;
        invalidate();
    }

    public void stopAnimating() {
        // Does not invalidate; the next frame draws the placeholder heights unfaded and does not
        // request another frame.
        animating = false;
    }

    public void pauseAnimating() {
        paused = true;
        pauseStartTime = System.currentTimeMillis();
    }

    public void resumeAnimating() {
        paused = false;
        // invalidate restarts the redraw loop, which onDraw stops while paused.
        pauseTotalTime += System.currentTimeMillis() - pauseStartTime;
        invalidate();
    }

    public void addAmplitude(float ampl) {
        // Slot the current time falls into, e.g. 130 ms of unpaused recording with 40 ms buffers
        // is slot 3.
        int idx = (int) Math.floor(((System.currentTimeMillis() - recordingStartTime) - pauseTotalTime) / bufferTime);
        // Levels arriving faster than slots advance are dropped. Each kept level goes to the next
        // consecutive index, not to idx, so skipped slots leave no gaps.
        if (lastAmplitudesIndex > idx)
            return;

        float value = ampl;
        // Levels are clamped to 90 and shifted down by 45, so anything at or below 45 later draws
        // as the minimum bar.
        if (ampl > 90) {
            value = 90;
        }

        amplitudes.put(lastAmplitudesIndex, new Amplitude(value - 45f));
        lastAmplitudesIndex++;
        // Once 300 entries exist, the oldest index is removed, e.g. after indices 0..299 index 0
        // goes.
        if (amplitudes.size() >= 300) {
            amplitudes.remove(lastAmplitudesIndex - 300);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int baseLine = getHeight() / 2;
        long nowTime = System.currentTimeMillis();
        float scaleValue;
        int amplIndex = 0;
        if (recordingStartTime != 0 && animating) {
            if (paused) {
                // Freezing the clock at the pause start keeps the bars and the reported length
                // still while paused.
                nowTime = pauseStartTime;
            }
            long recordingTime = nowTime - recordingStartTime - pauseTotalTime;
            amplIndex = (int) Math.floor(recordingTime / bufferTime);
            if (recordingAnimationListener != null) {
                recordingAnimationListener.onRecordingLengthUpdate(recordingTime);
            }
            // Fraction of the current slot already elapsed; it shifts every bar smoothly left
            // between slot changes.
            amplitudeOffset = (recordingTime % bufferTime) / bufferTime;
        }

        for (int i = 0; i < totalColumns; i++) {
            if (recordingStartTime != 0 && animating) {
                // Column 0 is the rightmost and shows the newest slot; higher columns step back in
                // time.
                Amplitude amplitude = amplitudes.get(amplIndex - i);
                placeholderAmplitudes[i] = 0;
                if (amplitude == null || amplitude.getValue() <= 0) {
                    scaleValue = 0;
                } else {
                    scaleValue = amplitude.getValue() * getAmplitudeMultiplier(i, totalColumns, nowTime, amplitude);
                    placeholderAmplitudes[i] = scaleValue;
                }
            } else {
                // Placeholder heights are used before setStartTime has been called or after
                // stopping; only while animating are they faded.
                scaleValue = placeholderAmplitudes[i];
                if (animating) {
                    // Fade out the placeholder during the first 100 ms
                    scaleValue = scaleValue * Math.max(((float) (animatingStartTime + Config.AMPLITUDE_ANIMATION_LENGTH - nowTime)) / Config.AMPLITUDE_ANIMATION_LENGTH, 0f);
                }
            }

            // Height grows with the level, e.g. a stored 45 at full multiplier gives a half-height
            // of 15 column widths. The floor of half a column keeps every bar at least a square.
            float top = scaleValue * columnWidth / 3f;
            mPaint.setAlpha(getColumnAlpha(i, totalColumns));
            if (top < columnWidth / 2f) {
                top = columnWidth / 2f;
            }
            // The right edge sits 2*columnWidth*(i+amplitudeOffset)+startOffset from the view's
            // right edge, and the bar extends one columnWidth to the left of it.
            canvas.drawRect(getWidth() - (columnWidth + (i + amplitudeOffset) * columnWidth * 2 + startOffset),
                    baseLine - top,
                    getWidth() - ((columnWidth * (i + amplitudeOffset) * 2) + startOffset),
                    baseLine + top,
                    mPaint);
        }
        super.onDraw(canvas);
        if (animating && !paused) {
            invalidate();
        }
    }

    /**
     * Targets 1/150 of the width, clamped between 2 dp (rounded up) and 3 dp (rounded down).
     */
    private int getColumnWidth(int viewWidth) {
        int columnWidth = Math.round(viewWidth / 150f);
        int minWidth = (int) Math.ceil(Util.dpToPx(2));
        int maxWidth = (int) Math.floor(Util.dpToPx(3));
        if (columnWidth < minWidth) {
            columnWidth = minWidth;
        } else if (columnWidth > maxWidth) {
            columnWidth = maxWidth;
        }
        return columnWidth;
    }

    /**
     * Uses the largest of the 36, 56, 71 or 91 preset lengths that fits, centered and written in
     * reverse order. For example, 62 columns use 56 values at indices 3..58, and fewer than 36
     * columns leave all zeros.
     */
    public void setDefaultAmplitudes() {
        int usedLen = 0;
        if (totalColumns >= 36) {
            usedLen = 36;
        }
        if (totalColumns >= 56) {
            usedLen = 56;
        }
        if (totalColumns >= 71) {
            usedLen = 71;
        }
        if (totalColumns >= 91) {
            usedLen = 91;
        }

        // fill the total columns with 0
        for (int i = 0; i < totalColumns; i++) {
            placeholderAmplitudes[i] = 0;
        }

        // fill the centered columns with the default values
        for (int i = 0; i < usedLen; i++) {
            placeholderAmplitudes[(int) Math.floor((totalColumns - usedLen) / 2f) + i] = Config.defaultAmplitudes[usedLen - i - 1];
        }
    }

    /**
     * The four oldest, leftmost columns get fixed damping factors that taper the left edge. Every
     * other bar grows from 0 to full height over its first 50 ms, e.g. 25 ms old gives 0.5.
     */
    private float getAmplitudeMultiplier(int position, int total, long nowTime, Amplitude amplitude) {
        if (position == total - 1) {
            return 0.05f;
        } else if (position == total - 2) {
            return 0.4f;
        } else if (position == total - 3) {
            return 0.7f;
        } else if (position == total - 4) {
            return 0.9f;
        } else {
            return Math.min(nowTime - amplitude.getCreatedAt(), 50f) / 50f;
        }
    }

    /**
     * Alpha falls symmetrically toward both ends, from 255 in the middle to 180 at the outermost
     * columns.
     */
    private int getColumnAlpha(int position, int total) {
        if (position == 0 || position == total - 1) {
            return 180;  // first and last
        } else if (position == 1 || position == total - 2) {
            return 210;
        } else if (position == 2 || position == total - 3) {
            return 230;
        } else if (position == 3 || position == total - 4) {
            return 245;
        } else {
            return 255;  // The rest
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setStartTime(long startTime) {
        // Only the first value after startAnimating is kept, since later calls see a non-zero
        // start time.
        if (recordingStartTime == 0) {
            recordingStartTime = startTime;
        }
    }

    public interface RecordingAnimationListener {
        void onRecordingLengthUpdate(long recordingTime);
    }

    /**
     * Records its creation time so getAmplitudeMultiplier can animate a new bar's growth.
     */
    private class Amplitude {
        private float value;
        private long createdAt;

        public Amplitude(float value) {
            this.value = value;
            this.createdAt = System.currentTimeMillis();
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public float getValue() {
            return value;
        }
    }

}
