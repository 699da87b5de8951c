package tw.com.ralvotra.minnajapan;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Lets the user choose where the downloaded videos are kept: the device's app storage (index 0)
 * or the removable card (index 1), as StorageHelper stores it.
 */
public class StorageOptionsFragment extends Fragment {
	
	private RadioButton mRadioCard;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_storage_options, container, false);
		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup_storage);
		this.mRadioCard = (RadioButton) rootView.findViewById(R.id.radio_storage_card);
		
		// The stored choice is shown even when the card is gone; StorageHelper then falls back to
		// the device storage until the card is back.
		if (StorageHelper.getAppStorageIndex(getActivity()) > 0)
			radioGroup.check(R.id.radio_storage_card);
		else
			radioGroup.check(R.id.radio_storage_device);
		
		// Set after the initial check, so only the user's choice is stored.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (R.id.radio_storage_card == checkedId)
					StorageHelper.setAppStorageIndex(getActivity(), 1);
				else if (R.id.radio_storage_device == checkedId)
					StorageHelper.setAppStorageIndex(getActivity(), 0);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		// The card can be inserted or removed while this screen is hidden, so its availability is
		// checked again each time the screen shows.
		super.onResume();
		this.mRadioCard.setEnabled(StorageHelper.isSecondaryStorageAvailable(getActivity()));
	}
}
