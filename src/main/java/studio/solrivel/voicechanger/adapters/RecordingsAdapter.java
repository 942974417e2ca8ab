/*
 * Shows recordings as rows with name, creation time, a play/stop button and a more button, playing
 * one recording at a time through App. The list is empty until setRecordings supplies one. A play
 * click stops App, moves the playing flag from lastPlaying to the clicked row and starts App.play
 * on a new thread, using the negated row position as its id. The listener turns that id back into
 * a position to update progress and clear the flag. Seek bar drags pause and seek App, the more
 * button forwards a recording's path and chosen option to RecordingsAdapterListener, and the
 * context must be a RecordingsActivity.
 */
package studio.solrivel.voicechanger.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import studio.solrivel.voicechanger.App;
import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.activities.RecordingsActivity;
import studio.solrivel.voicechanger.dialog.OptionsDialog;
import studio.solrivel.voicechanger.model.Recording;

public class RecordingsAdapter extends BaseAdapter {

    /**
     * Month abbreviation, day of month and 12-hour time with AM/PM marker; Locale.US keeps English
     * month names and markers on every device.
     */
    private static final String dateFormat = "MMM d, h:mm a";
    private List<Recording> recordings;
    private final LayoutInflater mInflater;
    private Context context;
    private App app;
    /**
     * Index of the row most recently started. It starts at 0, each new play clears this row first,
     * and progress updates from playback are written to it.
     */
    private int lastPlaying;
    /**
     * Set during a user drag on a seek bar; it gates seeking and keeps playback updates off the
     * bar.
     */
    private boolean changingProgress;
    private SeekBar currentPlayingSeek;
    private RecordingsAdapterListener recordingsAdapterListener;
    private SimpleDateFormat simpleDateFormat;

    public RecordingsAdapter(Context context, App app, RecordingsAdapterListener recordingsAdapterListener) {
        this.recordings = new ArrayList<>();
        this.lastPlaying = 0;
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.app = app;
        this.recordingsAdapterListener = recordingsAdapterListener;
        this.simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
    }

    @Override
    public int getCount() {
        return recordings.size();
    }

    @Override
    public Recording getItem(int position) {
        return recordings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return recordings.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recording_item, parent, false);
        }
        final Recording recording = getItem(position);
        TextView name = convertView.findViewById(R.id.recording_name);
        TextView date = convertView.findViewById(R.id.recording_date);
        ImageView playButton = convertView.findViewById(R.id.recording_play_button);
        ImageView moreButton = convertView.findViewById(R.id.recording_more_button);
        SeekBar seekBar = convertView.findViewById(R.id.recording_seek);
        name.setText(recording.getName());
        date.setText(simpleDateFormat.format(new Date(recording.getCreated())));
        // Rows are recycled, so both branches set each view's visibility; progress 0.4 shows as
        // bar value 400.
        if (recording.isPlaying()) {
            currentPlayingSeek = seekBar;
            seekBar.setProgress((int) (recording.getProgress() * 1000.0));
            seekBar.setVisibility(View.VISIBLE);
            name.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            playButton.setImageResource(R.drawable.ic_stop_white_24dp);
        } else {
            seekBar.setVisibility(View.GONE);
            name.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            recording.setProgress(0.0);
        }
        // The seek bar tag here is the row position, compared with the position recovered from the
        // negated id.
        seekBar.setTag(position);
        playButton.setTag(position);
        moreButton.setTag(position);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; bar value 400 becomes position 0.4.
                if (changingProgress) {
                    app.setPosition(progress / 1000F);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing before setting the flag, and clearing it before resuming, keeps playback
                // updates off the bar for the whole drag.
                app.setPaused(true);
                changingProgress = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changingProgress = false;
                app.setPaused(false);
            }
        });
        playButton.setOnClickListener(view -> {
            // Any click stops App first. Tapping the playing row only clears its flags, while
            // tapping another clears the lastPlaying row and marks this one.
            app.stop();
            int id = (int) view.getTag();
            Recording currentRecording = recordings.get(id);
            if (currentRecording.isPlaying()) {
                currentRecording.setPlaying(false);
                currentRecording.setProgress(0.0);
            } else {
                recordings.get(lastPlaying).setPlaying(false);
                recordings.get(lastPlaying).setProgress(0.0);
                currentRecording.setPlaying(true);
                lastPlaying = id;
                new Thread(() -> {
                    // The row position is passed negated as the id, e.g. row 3 goes out as -3 and
                    // the callbacks negate it back to 3; row 0 stays 0.
                    app.play(currentRecording.getPath(), -id, new App.FmodListener() {
                        @Override
                        public void updateProgress(double progress, int negatedPosition) {
                            // Progress goes to the lastPlaying row, not to the row decoded from
                            // the id. The bar only moves when its tag equals the decoded position
                            // and no drag is in progress.
                            recordings.get(lastPlaying).setProgress(progress);
                            if (currentPlayingSeek != null && -negatedPosition == (int) currentPlayingSeek.getTag()) {
                                runOnUiThread(() -> {
                                    if (!changingProgress) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            currentPlayingSeek.setProgress((int) (progress * 1000.0), true);
                                        } else {
                                            currentPlayingSeek.setProgress((int) (progress * 1000.0));
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFinish(int negatedPosition) {
                            // The decoded position indexes the list directly, then a redraw on the
                            // UI thread shows the row as stopped.
                            recordings.get(-negatedPosition).setPlaying(false);
                            runOnUiThread(RecordingsAdapter.this::notifyDataSetChanged);
                        }
                    });
                }).start();
            }
            notifyDataSetChanged();
        });
        moreButton.setOnClickListener(view -> {
            int id = (int) moreButton.getTag();
            // Type 3 builds share, ringtone, rename and delete options, and the lastPlaying row's
            // flags are cleared first. For type 5, the position of the delete-recording entry in
            // that list, lastPlaying also returns to 0.
            OptionsDialog dialog = new OptionsDialog(context, 3, type -> {
                recordings.get(lastPlaying).setPlaying(false);
                recordings.get(lastPlaying).setProgress(0.0);
                if (type == 5) {
                    lastPlaying = 0;
                }
                notifyDataSetChanged();
                if (recordingsAdapterListener != null) {
                    // The path is read from the row whose position was captured when the dialog
                    // opened.
                    recordingsAdapterListener.onSave(recordings.get(id).getPath(), type);
                }
            });
            dialog.show();
        });
        return convertView;
    }

    /**
     * Keeps the given list itself rather than a copy and redraws; lastPlaying is left as it was.
     */
    public void setRecordings(List<Recording> recordings) {
        this.recordings = recordings;
        notifyDataSetChanged();
    }

    /**
     * Requires the context to be a RecordingsActivity; any other context fails on the cast.
     */
    private void runOnUiThread(Runnable runnable) {
        ((RecordingsActivity) context).runOnUiThread(runnable);
    }

    public interface RecordingsAdapterListener {
        void onSave(String path, int type);
    }
}
