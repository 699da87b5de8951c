package tw.com.ralvotra.minnajapan;

/**
 * Switches read by the code to choose between its normal and its test behaviour.
 */
public class TestModeConstants
{
	/**
	 * false: the video list is in download mode, each unit row offers Download or Delete.
	 * true: the rows only show the store's prices and a press starts a purchase; no download or
	 * delete can be reached.
	 */
	public static final boolean TEST_INAPP = false;
}
