/*
 * Displays one help image chosen by a page number passed in the fragment's arguments. The number
 * is read on every onCreateView, and pages 1 to 8 map to a help drawable.
 */
package tw.com.ralvotra.minnajapan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class HelpFragment extends Fragment {

    /**
     * Bundle key under which callers store the page number with setArguments.
     */
    public static final String HELP_PAGE_NO_KEY = "HelpPageNo";

    private int mPageNo;

    /**
     * Page 0 matches no case below, so by default the layout's image is left unchanged.
     */
    public HelpFragment() {
        mPageNo = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = this.getArguments();
        // With no arguments, or with the key absent, mPageNo keeps its previous value; on a first
        // call that is 0.
        if(bundle != null)
        {
            mPageNo = bundle.getInt(HELP_PAGE_NO_KEY, 0);
        }

        View rootView = inflater.inflate(R.layout.fragment_help_page, container, false);


        ImageView imageViewForPage = (ImageView)rootView.findViewById(R.id.image_help_page);
        if(imageViewForPage != null)
        {
            // Page numbers outside 1 to 8 leave the ImageView as it was inflated.
            switch(mPageNo )
            {
                case 1:
                    imageViewForPage.setImageResource(R.drawable.help_1);
                    break;
                case 2:
                    imageViewForPage.setImageResource(R.drawable.help_2);
                    break;
                case 3:
                    imageViewForPage.setImageResource(R.drawable.help_3);
                    break;
                case 4:
                    imageViewForPage.setImageResource(R.drawable.help_4);
                    break;
                case 5:
                    imageViewForPage.setImageResource(R.drawable.help_5);
                    break;
                case 6:
                    imageViewForPage.setImageResource(R.drawable.help_6);
                    break;
                case 7:
                    imageViewForPage.setImageResource(R.drawable.help_7);
                    break;
                case 8:
                    imageViewForPage.setImageResource(R.drawable.help_8);
                    break;
                default:
                    break;
            }
        }


        return rootView;
    }
}
