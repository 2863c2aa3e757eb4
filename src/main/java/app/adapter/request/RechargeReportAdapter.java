/*
 * Shows recharge records in a RecyclerView, one row per map in items. onCreateViewHolder inflates
 * a row, and the holder looks up its views once. onBindViewHolder then copies the row's map values
 * into those views. Along the way it turns the addDate seconds value into a date and a 12-hour
 * time through formatDate and formatTime, and turns the status text into an icon.
 */
package app.adapter.request;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.melterix.recharge.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class RechargeReportAdapter extends RecyclerView.Adapter<RechargeReportAdapter.RechargeReportViewHolder>  {

    /**
     * Held by reference, not copied. After the caller changes this list it must tell the adapter
     * through a RecyclerView notify call, or the shown rows and the count fall out of step.
     */
    public ArrayList<HashMap<String, String>> items;

    public RechargeReportAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.items=items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Reads the value as whole seconds since the epoch and scales it to milliseconds. "86400"
     * gives 86,400,000 ms, which prints as "02-01-1970 " in a UTC time zone, trailing space
     * included. A null or non-numeric value throws NumberFormatException.
     */
    public String formatDate(CharSequence date) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) date) * 1000L);
        String newDate = DateFormat.format("dd-MM-yyyy ", cal).toString();
        return newDate;
    }
    /**
     * Scales seconds to milliseconds as formatDate does, then prints on a 12-hour clock with an
     * AM/PM marker; "3600" gives 01:00 AM in a UTC time zone.
     */
    public String formatTime(CharSequence time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) time) * 1000L);
        String newTime = DateFormat.format("hh:mm a", cal).toString();
        return newTime;
    }
    @Override
    public void onBindViewHolder(RechargeReportViewHolder holder, final int position) {
        // Each value is read from the row's map, and a missing key gives null, which setText shows
        // as empty. A missing addDate instead makes the formatters throw.
        holder.numberView.setText(items.get(position).get("mobileNumber"));
        holder.operatorView.setText(items.get(position).get("operatorName"));
        holder.amountView.setText("₹"+items.get(position).get("rechargeAmount"));
        holder.oidView.setText(items.get(position).get("operatorNumber"));
        holder.timeView.setText(formatTime(items.get(position).get("addDate")));
        holder.dateView.setText(formatDate(items.get(position).get("addDate")));
        holder.nameView.setText(items.get(position).get("companyName"));
        holder.mobileView.setText(items.get(position).get("mobileNumber"));
        // A missing status throws here. A status other than these three clears the image, so a
        // recycled holder drops the icon from its previous row.
        if (items.get(position).get("status").contentEquals("Pending")) {
            holder.statusView.setImageResource(R.drawable.ic_status_pending);
        }
        else if(items.get(position).get("status").contentEquals("Success")) {
            holder.statusView.setImageResource(R.drawable.ic_status_active);

        }
        else if(items.get(position).get("status").contentEquals("Failure")) {
            holder.statusView.setImageResource(R.drawable.ic_status_cancel);
        }
        else {
            holder.statusView.setImageDrawable(null);
        }

    }

    public class RechargeReportViewHolder extends RecyclerView.ViewHolder {

        TextView nameView,operatorView,oidView,numberView,amountView,timeView,dateView,mobileView;
        ImageView statusView;

        public RechargeReportViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            numberView = (TextView) view.findViewById(R.id.number);
            operatorView = (TextView) view.findViewById(R.id.operator);
            oidView = (TextView) view.findViewById(R.id.oid);
            statusView = (ImageView) view.findViewById(R.id.status);
            amountView = (TextView) view.findViewById(R.id.amount);
            timeView=(TextView) view.findViewById(R.id.time);
            dateView=(TextView) view.findViewById(R.id.date);
            mobileView= (TextView) view.findViewById(R.id.number);

        }

    }




    @Override
    public RechargeReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.member_recharge_report_custom, parent, false);
        return new RechargeReportViewHolder(v);
    }
}
