/*
 * Shows the datacard recharge layout inside the Dashboard, setting the default serif font and the
 * Dashboard's heading text and size, with no further behavior.
 */
package app.melterix.recharge.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.database.FontUtil;

public class DatacardFragment extends Fragment
{
    View rootView;
    Dashboard dashboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_datacard, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        // The cast requires the host activity to be Dashboard, whose shared heading view is
        // relabelled each time this view is created.
        dashboard = ((Dashboard)getActivity());
        dashboard.headingText.setText("Datacard Recharge");
        dashboard.headingText.setTextSize(16.0F);
        return rootView;
    }
}
