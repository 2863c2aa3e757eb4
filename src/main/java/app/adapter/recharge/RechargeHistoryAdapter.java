/*
 * Shows recharge history rows with number, operator, amount, operator reference, time and date, a
 * status icon and a details button. Each map supplies string fields. addDate holds seconds since
 * the epoch and is formatted twice, once as a clock time and once as a date. The details button
 * opens a ComplainFragment for that row's rechargeId through the Dashboard activity, which must be
 * the context. Its visibility follows RechargeHistoryFragment's static selected tab when the row
 * is bound.
 */
package app.adapter.recharge;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

import app.melterix.recharge.fragment.ComplainFragment;
import app.melterix.recharge.fragment.RechargeHistoryFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class RechargeHistoryAdapter extends RecyclerView.Adapter<RechargeHistoryAdapter.RechargeHistoryViewHolder> {
    /**
     * Static, so every instance shares one list; a new adapter replaces the rows that earlier
     * adapters read on tap.
     */
    public static ArrayList<HashMap<String, String>> histories;
    /**
     * Cast to Dashboard when the details button is tapped, so taps only work when that activity
     * hosts the list.
     */
    Context context;

    public class RechargeHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView numberView;
        TextView operatorView;
        TextView operatorIdView;
        ImageView statusIcon;
        TextView amountView;
        TextView timeView;
        TextView dateView;
        /**
         * A TextView that acts as the button opening the complaint screen.
         */
        TextView detailsButton;

        public RechargeHistoryViewHolder(View view) {
            super(view);

            numberView = (TextView) view.findViewById(R.id.number);
            operatorView = (TextView) view.findViewById(R.id.operator);
            operatorIdView = (TextView) view.findViewById(R.id.oid);
            statusIcon = (ImageView) view.findViewById(R.id.status);
            amountView = (TextView) view.findViewById(R.id.amount);
            timeView = (TextView) view.findViewById(R.id.time);
            dateView = (TextView) view.findViewById(R.id.date);
            detailsButton = (TextView) view.findViewById(R.id.Btn);

        }
    }

    public RechargeHistoryAdapter(Context context, ArrayList<HashMap<String, String>> histories) {
        this.context = context;
        this.histories = histories;
    }

    @Override
    public int getItemCount() {
        return histories.size();
    }

    /**
     * Same conversion as formatTime: the seconds string is multiplied by 1000 into milliseconds in
     * the device's default time zone. The date text keeps its trailing space, and a null or
     * non-numeric value throws.
     */
    public String formatDate(CharSequence date) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(Long.parseLong((String) date) * 1000);
        String finalDate = android.text.format.DateFormat.format("dd-MM-yyyy ", calendar).toString();

        return finalDate;
    }

    /**
     * Gives the clock time in twelve-hour form with an AM/PM marker; a time of 14:05 yields 02:05
     * followed by the marker.
     */
    public String formatTime(CharSequence date) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(Long.parseLong((String) date) * 1000);
        String finalDate = android.text.format.DateFormat.format("hh:mm a", calendar).toString();

        return finalDate;
    }

    @Override
    public RechargeHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recharge_history_customlist, parent, false);
        RechargeHistoryViewHolder viewHolder = new RechargeHistoryViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RechargeHistoryViewHolder viewHolder, final int position) {
        // Text fields are copied unchanged; only the amount gets the rupee sign, with no space.
        viewHolder.numberView.setText(histories.get(position).get("mobileNumber"));
        viewHolder.operatorView.setText(histories.get(position).get("operatorName"));
        viewHolder.amountView.setText("\u20B9" + histories.get(position).get("rechargeAmount"));
        viewHolder.operatorIdView.setText(histories.get(position).get("operatorNumber"));
        // Time and date both come from addDate, which must be present and numeric or parsing
        // throws.
        viewHolder.timeView.setText(formatTime(histories.get(position).get("addDate")));
        viewHolder.dateView.setText(formatDate(histories.get(position).get("addDate")));

        // Only "Pending", "Success" and "Failure" set an icon; other statuses clear the one a
        // recycled holder may show. A missing "status" throws.
        if (histories.get(position).get("status").contentEquals("Pending")) {
            viewHolder.statusIcon.setImageResource(R.drawable.ic_status_pending);
        } else if (histories.get(position).get("status").contentEquals("Success")) {
            viewHolder.statusIcon.setImageResource(R.drawable.ic_status_active);
        } else if (histories.get(position).get("status").contentEquals("Failure")) {
            viewHolder.statusIcon.setImageResource(R.drawable.ic_status_cancel);
        } else {
            viewHolder.statusIcon.setImageDrawable(null);
        }

        // Reads the fragment's static tab, so visibility depends on the tab selected when the row
        // is bound. Other tabs show the button again, as the holder may have hidden it before.
        if (RechargeHistoryFragment.selectedTab.contentEquals("utility")) {
            viewHolder.detailsButton.setVisibility(View.GONE);
        } else {
            viewHolder.detailsButton.setVisibility(View.VISIBLE);
        }

        // Each bind replaces the listener, which keeps the bound position and reads the list again
        // when tapped. A recycled holder therefore always opens the row it currently shows.
        viewHolder.detailsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A missing rechargeId puts null in the bundle.
                String rechargeId = histories.get(position).get("rechargeId");
                Bundle bundle = new Bundle();
                // Passed to the new fragment as its arguments under the recharge_id key.
                bundle.putString("recharge_id", rechargeId);
                ComplainFragment complainFragment = new ComplainFragment();
                complainFragment.setArguments(bundle);
                ((Dashboard) context).showFragmentWithBackStack(complainFragment);
            }
        });
    }

}
