/*
 * Checked exception for input that is not a Mebook, or for requested data that can't be produced.
 */
package tw.com.ralvotra.utility;

public class MebookException extends Exception {
    private static final long serialVersionUID = 3839266426180484420L;

	public MebookException() { }
	
	public MebookException(String desc) {
		super(desc);
	}
}
