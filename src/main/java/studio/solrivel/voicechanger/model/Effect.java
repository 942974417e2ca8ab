/*
 * Holds one voice effect: a numeric id, string and drawable resource ids for its label and icon,
 * and mutable playback state, a playing flag and a progress value, that starts at false and zero.
 */
package studio.solrivel.voicechanger.model;

public class Effect {

    /**
     * The effect number, which need not match the effect's position in a list.
     */
    private int id;
    private int name;
    private int image;
    private boolean isPlaying;
    private double progress;

    public Effect(int id, int name, int image){
        this.id = id;
        this.name = name;
        this.image = image;
        this.isPlaying = false;
        this.progress = 0;
    }

    public int getId() {
        return id;
    }

    public int getImage() {
        return image;
    }

    public int getName() {
        return name;
    }

    public double getProgress() {
        return progress;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
