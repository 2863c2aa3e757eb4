/*
 * Shows the home screen: a ViewFlipper of stored notices, and four tiles that open the revert,
 * transfer report, send balance and member list screens through the Dashboard activity's
 * showFragmentWithBackStack. The notices come from a JSON array saved under "holiday_array". Each
 * entry's timestamp is formatted by formatDate and placed above its message in a TextView that is
 * added to the flipper.
 */
package app.complain;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.database.FontUtil;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class DashboardFragment extends Fragment
{
    View rootView;
    ViewFlipper viewFlipper;
    RelativeLayout revertLayout,transferReportLayout,sendBalanceLayout,userListLayout;
    Dashboard dashboard;
    SharedPreferences preferences;
    /**
     * Parsed again from preferences on each onCreateView.
     */
    JSONArray holidayArray;
    public DashboardFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(R.layout.dashboard_other_new, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewflipper);
        revertLayout=(RelativeLayout)rootView.findViewById(R.id.revert);
        transferReportLayout=(RelativeLayout)rootView.findViewById(R.id.transfer_report);
        sendBalanceLayout=(RelativeLayout)rootView.findViewById(R.id.send_balance);
        userListLayout=(RelativeLayout)rootView.findViewById(R.id.user_list);

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText(getResources().getText(R.string.app_name));
        dashboard.headingText.setTextSize(14);


        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);

        try
        {
            // With no stored value the default "[]" gives an empty flipper. A malformed value is
            // caught here and adds nothing.
            holidayArray=new JSONArray(preferences.getString("holiday_array","[]"));

            for (int j = 0; j < holidayArray.length(); j++)
            {
                // Each entry needs a "dateTime" string of seconds and a "message". A missing key
                // throws JSONException, which stops the loop but keeps the views already added.
                String description=formatDate(holidayArray.getJSONObject(j).getString("dateTime").toString())+"\n\n"+holidayArray.getJSONObject(j).getString("message").toString();

                SpannableString spannable=  new SpannableString(description);
                // The first 11 characters are enlarged 1.7 times. With a three-letter month, the
                // MMM-dd-yyyy date is exactly 11 characters, so the date grows and the weekday
                // keeps the normal size.
                spannable.setSpan(new RelativeSizeSpan(1.7f), 0,11, 0); // set the size
                TextView tv= new TextView(getContext());
                tv.setTextColor(Color.WHITE);
                tv.setText(spannable);   // set the text in to textview
                tv.setTextSize(17);
                tv.setTypeface(Typeface.DEFAULT);
                viewFlipper.addView(tv);

            }
        }
        catch (JSONException e){e.printStackTrace();}

        // Each tile casts the activity to Dashboard at click time and pushes a new fragment onto
        // the back stack.
        revertLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment fragmentToShow = new RevertBalanceFragment();
                ((Dashboard) getActivity()).showFragmentWithBackStack(fragmentToShow);
            }
        });

        transferReportLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment fragmentToShow = new TransferReportFragment();
                ((Dashboard) getActivity()).showFragmentWithBackStack(fragmentToShow);
            }
        });


        sendBalanceLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment fragmentToShow = new BalanceTransferFragment();
                ((Dashboard) getActivity()).showFragmentWithBackStack(fragmentToShow);
            }
        });



        userListLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment fragmentToShow = new MemberListFragment();
                ((Dashboard) getActivity()).showFragmentWithBackStack(fragmentToShow);
            }
        });





        return rootView;
    }

    // Formats a Unix timestamp in seconds as a date with the weekday
    public String formatDate(CharSequence c) {
        final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // The seconds are multiplied by 1000 to get milliseconds, so "86400" becomes 86400000. The
        // cast needs c to be a String.
        cal.setTimeInMillis(Long.parseLong((String) c)*1000);
        // The output is the date, a comma, the full weekday name and a trailing space.
        return DateFormat.format("MMM-dd-yyyy, EEEE ", cal)
                .toString();
    }
}
