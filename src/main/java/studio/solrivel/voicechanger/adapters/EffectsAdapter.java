/*
 * Binds the effects list from Config to rows, and plays the current recording through one effect
 * at a time. Each row shows an icon and name, a play/stop button and a more button. A play click
 * stops App playback, moves the playing flag from the last row to this one and starts App.play on
 * a new thread. Its listener writes progress back into the Effect objects and onto the seek bar,
 * while notifyDataSetChanged redraws rows from those flags. Dragging the seek bar pauses and seeks
 * App, the more button passes an options choice to EffectsAdapterListener, and the context must be
 * an EffectsActivity.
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

import java.util.List;

import studio.solrivel.voicechanger.App;
import studio.solrivel.voicechanger.R;
import studio.solrivel.voicechanger.activities.EffectsActivity;
import studio.solrivel.voicechanger.dialog.OptionsDialog;
import studio.solrivel.voicechanger.model.Effect;
import studio.solrivel.voicechanger.util.Config;

public class EffectsAdapter extends BaseAdapter {

    private final List<Effect> effects;
    private final LayoutInflater mInflater;
    private Context context;
    private App app;
    /**
     * Index of the row most recently started. It begins at 0, so the first play just clears row
     * 0's flags, and each later play clears this row before marking the new one.
     */
    private int lastPlaying;
    /**
     * True while the user drags a seek bar. Only then do seek bar changes move App's position, and
     * during that time playback updates leave the bar alone.
     */
    private boolean changingProgress;
    /**
     * Seek bar of the row drawn as playing in the latest getView pass; its tag holds the effect id
     * that updateProgress matches against.
     */
    private SeekBar currentPlayingSeek;
    private EffectsAdapterListener effectsAdapterListener;

    public EffectsAdapter(Context context, App app, EffectsAdapterListener effectsAdapterListener) {
        this.effects = Config.getEffectsList();
        this.lastPlaying = 0;
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.app = app;
        this.effectsAdapterListener = effectsAdapterListener;
    }

    @Override
    public int getCount() {
        return effects.size();
    }

    @Override
    public Effect getItem(int position) {
        return effects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return effects.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.effect_item, parent, false);
        }
        final Effect effect = getItem(position);
        ImageView effectIcon = convertView.findViewById(R.id.effect_icon);
        TextView effectName = convertView.findViewById(R.id.effect_name);
        ImageView playButton = convertView.findViewById(R.id.effect_play_button);
        ImageView moreButton = convertView.findViewById(R.id.effect_more_button);
        ImageView moreButtonCircle = convertView.findViewById(R.id.effect_more_button_circle);
        SeekBar seekBar = convertView.findViewById(R.id.effect_seek);
        effectIcon.setImageResource(effect.getImage());
        effectName.setText(effect.getName());
        // Rows are recycled, so both branches set every view's visibility. Progress is a fraction
        // scaled by 1000 for the bar, e.g. 0.25 becomes 250.
        if (effect.isPlaying()) {
            currentPlayingSeek = seekBar;
            seekBar.setProgress((int) (effect.getProgress() * 1000.0));
            seekBar.setVisibility(View.VISIBLE);
            effectName.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            moreButtonCircle.setVisibility(View.GONE);
            playButton.setImageResource(R.drawable.ic_stop_white_24dp);
        } else {
            seekBar.setVisibility(View.GONE);
            effectName.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            moreButtonCircle.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            // A row drawn as stopped forgets its progress, so a later play starts its bar at 0.
            effect.setProgress(0.0);
        }
        // The seek bar carries the effect id, which is matched against the id App reports; the
        // buttons carry the list position used to index effects.
        seekBar.setTag(effect.getId());
        playButton.setTag(position);
        moreButton.setTag(position);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; bar moves made by updateProgress also arrive here but are
                // ignored. Bar value 250 maps back to position 0.25.
                if (changingProgress) {
                    app.setPosition(progress / 1000F);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses before the flag is set, and the flag is cleared before playback
                // resumes, so no update moves the bar mid-drag.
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
            // Any click first stops App playback. Tapping the playing row just clears its flags;
            // tapping another row clears the lastPlaying row and marks this one.
            app.stop();
            int id = (int) view.getTag();
            Effect currentEffect = effects.get(id);
            if (currentEffect.isPlaying()) {
                currentEffect.setPlaying(false);
                currentEffect.setProgress(0.0);
            } else {
                effects.get(lastPlaying).setPlaying(false);
                effects.get(lastPlaying).setProgress(0.0);
                currentEffect.setPlaying(true);
                lastPlaying = id;
                // App.play runs on its own thread so the click handler returns at once; the
                // listener's view changes are posted through runOnUiThread.
                new Thread(() -> {
                    app.play(Config.getCurrentRecordFile(context).getAbsolutePath(), currentEffect.getId(), new App.FmodListener() {
                        @Override
                        public void updateProgress(double progress, int effectId) {
                            // Progress is stored even when no bar matches, so the row shows it the
                            // next time it is drawn.
                            getEffectById(effectId).setProgress(progress);
                            if (currentPlayingSeek != null && effectId == (int) currentPlayingSeek.getTag()) {
                                runOnUiThread(() -> {
                                    if (!changingProgress) {
                                        // From API 24 the bar animates to the new value.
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
                        public void onFinish(int effectId) {
                            // Clearing the flag and redrawing brings back the name, more button
                            // and play icon for the finished row.
                            getEffectById(effectId).setPlaying(false);
                            runOnUiThread(EffectsAdapter.this::notifyDataSetChanged);
                        }
                    });
                }).start();
            }
            // Redraw so every row's icon and seek bar follow the updated playing flags.
            notifyDataSetChanged();
        });
        moreButton.setOnClickListener(view -> {
            int id = (int) moreButton.getTag();
            // Type 2 builds the save, share and ringtone options. Whatever is chosen, the
            // lastPlaying row's flags are cleared before the effect's id, name resource and choice
            // go to the listener.
            OptionsDialog dialog = new OptionsDialog(context, 2, type -> {
                effects.get(lastPlaying).setPlaying(false);
                effects.get(lastPlaying).setProgress(0.0);
                notifyDataSetChanged();
                if (effectsAdapterListener != null) {
                    effectsAdapterListener.onSave(effects.get(id).getId(), effects.get(id).getName(), type);
                }
            });
            dialog.show();
        });
        return convertView;
    }

    /**
     * Casts context to EffectsActivity; an adapter built with any other context fails here.
     */
    private void runOnUiThread(Runnable runnable) {
        ((EffectsActivity) context).runOnUiThread(runnable);
    }

    /**
     * Linear scan by id; when no effect matches, the first effect in the list is returned instead
     * of null.
     */
    private Effect getEffectById(int id) {
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getId() == id) {
                return effects.get(i);
            }
        }
        return effects.get(0);
    }

    public interface EffectsAdapterListener {
        void onSave(int effectId, int effectName, int type);
    }
}
