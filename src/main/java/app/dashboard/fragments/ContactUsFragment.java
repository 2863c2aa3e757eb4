/*
 * Displays a static contact page. It inflates the contactus_new layout, applies the default serif
 * font override, and sets the host Dashboard's heading to "Contact Us" at size 16. It loads no
 * data and handles no input.
 */
package app.dashboard.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.database.FontUtil;

public class ContactUsFragment extends Fragment {

    View rootView;
    Dashboard dashboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contactus_new, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Contact Us");
        dashboard.headingText.setTextSize(16);

        return rootView;
    }

}
