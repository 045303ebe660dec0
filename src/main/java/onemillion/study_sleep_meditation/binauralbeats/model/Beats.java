/*
 * Plain holder for one beat's record: audio URL, details, frequency, image URL and name, all kept
 * as strings and set or read through accessors with no checks.
 */
package onemillion.study_sleep_meditation.binauralbeats.model;

public class Beats {

    private String audioUrl;
    private String details;
    /**
     * Kept as a String, not a number, so a value such as "10" passes through unchanged.
     */
    private String hz;
    private String imgUrl;
    private String name;

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getHz() {
        return hz;
    }

    public void setHz(String hz) {
        this.hz = hz;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
