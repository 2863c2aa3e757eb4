/*
 * Builds a dashboard panel that pages through holidays. It reads a JSON array stored under
 * "holiday_array" in the "Mypreference" preferences and turns each entry's epoch-seconds
 * "dateTime" and its "message" into a styled TextView added to the ViewFlipper. formatHolidayDate
 * produces the date label, whose leading part is enlarged. The host must be a Dashboard, whose
 * heading is reset to the app name.
 */
package app.dashboard.info;

import android.support.v4.app.Fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.database.FontUtil;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class HolidayFragment extends Fragment {
    View rootView;
    Dashboard dashboard;
    ViewFlipper holidayFlipper;
    SharedPreferences preferences;
    JSONArray holidays;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dashboard_other_api, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        //Here Fetching Holidays list from dashboard sharedpreferences
        holidayFlipper = (ViewFlipper) rootView.findViewById(R.id.viewflipper);

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText(getResources().getText(R.string.app_name));
        dashboard.headingText.setTextSize(14);

        preferences = getContext().getSharedPreferences("Mypreference",getContext().MODE_PRIVATE);

        try {
            // The "[]" default means a missing key yields an empty array, so the loop runs zero
            // times and the flipper gets no children.
            holidays = new JSONArray(preferences.getString("holiday_array","[]"));
            for (int i =0;i<holidays.length();i++){
                // The text is the formatted date, two line breaks, then the message. getString
                // throws JSONException when either key is absent; that ends the loop, but views
                // already added stay in the flipper.
                String dateandTime = formatHolidayDate(holidays.getJSONObject(i).getString("dateTime").toString())+"\n"+"\n"+holidays.getJSONObject(i).getString("message").toString();
                SpannableString spannableString = new SpannableString(dateandTime);
                // enlarge the "MMM-dd-yyyy" date part
                spannableString.setSpan(new RelativeSizeSpan(1.7f), 0, 11, 0);
                TextView textView = new TextView(getContext());
                textView.setTextColor(Color.WHITE);
                textView.setText(spannableString);
                textView.setTextSize(17);
                textView.setTypeface(Typeface.DEFAULT);
                holidayFlipper.addView(textView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }
    /**
     * Expects a String of whole seconds, because both the cast and Long.parseLong need it;
     * multiplying by 1000 turns it into milliseconds, so "60" becomes 60000. The pattern gives
     * month-day-year, a comma and the weekday name. With a three-letter month, the first 11
     * characters are exactly the "MMM-dd-yyyy" part enlarged above.
     */
    public String formatHolidayDate(CharSequence dateTime) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) dateTime) * 1000);
        String formattedDate = DateFormat.format("MMM-dd-yyyy, EEEE ", cal).toString();
        return formattedDate;
    }
}
