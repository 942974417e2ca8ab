/*
 * Describes one saved recording by id, name, creation value and file path, all fixed at
 * construction, plus a playing flag and a progress value that callers change during playback and
 * that start at false and zero.
 */
package studio.solrivel.voicechanger.model;

public class Recording {

    private int id;
    private String name;
    /**
     * Stored as a long and never converted here; its unit is set by whoever builds the object.
     */
    private long created;
    private String path;
    private boolean isPlaying;
    private double progress;

    public Recording(int id, String name, long created, String path) {
        this.id = id;
        this.name = name;
        this.created = created;
        this.path = path;
        this.isPlaying = false;
        this.progress = 0;
    }

    public long getCreated() {
        return created;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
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
