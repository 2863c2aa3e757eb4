package app.melterix.recharge.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.database.FontUtil;

/**
 * Shows the datacard layout and sets the dashboard heading. It has no input handling or network
 * calls of its own.
 */
public class DatacardFragment extends a.a.d.a.h
{
    View rootView;
    Dashboard dashboard;

    @Override
    public View X(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_datacard, container, false);
        FontUtil.setDefaultFont(m(), "SERIF", "fonts/Arial Narrow.ttf");

        dashboard = ((Dashboard)f());
        dashboard.headingText.setText("Datacard Recharge");
        dashboard.headingText.setTextSize(16.0F);
        return rootView;
    }
}
