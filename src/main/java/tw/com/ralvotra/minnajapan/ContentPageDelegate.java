/*
 * A single callback for asking that audio play between two given times.
 */
package tw.com.ralvotra.minnajapan;

public interface ContentPageDelegate {
    public void playIntervalAudio(int startTime, int endTime);
}
