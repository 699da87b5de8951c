/*
 * Holds one vocabulary row: its name, audio span and display texts.
 */
package tw.com.ralvotra.minnajapan;

public class VocInfo {
	public String vocName;
	public int beginningAudioTime;
	public int endingAudioTime;
	public String kanzi;
	public String tone;
	public String translation;
}
