/*
 * Shows balance transfer records in a RecyclerView, one row per map in items. Each row shows the
 * company name, the addDate seconds value as a date and a 12-hour time, the mobile number, and the
 * transfer amount after a rupee sign and a space.
 */
package app.adapter.request;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.melterix.recharge.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class TransferReportAdapter extends RecyclerView.Adapter<TransferReportAdapter.TransferReportViewHolder>  {

    /**
     * Static, so every instance shares one list, and building a new adapter replaces the list that
     * all existing instances read.
     */
    public static ArrayList<HashMap<String, String>> items;

    public TransferReportAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.items=items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Takes addDate as seconds since the epoch; "0" becomes "01-01-1970 " in a UTC time zone. Null
     * or non-numeric input throws NumberFormatException.
     */
    public String formatDate(CharSequence date) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) date) * 1000L);
        String newDate = DateFormat.format("dd-MM-yyyy ", cal).toString();
        return newDate;
    }
    /**
     * Uses the same scaling from seconds to milliseconds on a 12-hour clock; "45000" gives 12:30
     * PM in a UTC time zone.
     */
    public String formatTime(CharSequence time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) time) * 1000L);
        String newTime = DateFormat.format("hh:mm a", cal).toString();
        return newTime;
    }
    @Override
    public void onBindViewHolder(TransferReportViewHolder holder, final int position) {
        // Missing map keys show as empty text, except addDate, which makes both formatters throw.
        holder.nameView.setText(items.get(position).get("companyName"));
        holder.dateView.setText(formatDate(items.get(position).get("addDate")));
        holder.timeView.setText(formatTime(items.get(position).get("addDate")));
        holder.mobileView.setText(items.get(position).get("mobileNumber"));
        holder.amountView.setText("₹ "+items.get(position).get("transferAmount"));

    }

    public class TransferReportViewHolder extends RecyclerView.ViewHolder {

        TextView nameView,amountView,timeView,mobileView,dateView;

        public TransferReportViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            dateView = (TextView) view.findViewById(R.id.date);
            mobileView = (TextView) view.findViewById(R.id.mob_no);
            timeView = (TextView) view.findViewById(R.id.time);
            amountView = (TextView) view.findViewById(R.id.amount);

        }

    }




    @Override
    public TransferReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transfer_report, parent, false);
        return new TransferReportViewHolder(v);
    }
}
