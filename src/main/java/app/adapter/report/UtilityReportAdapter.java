/*
 * Lists utility payments, one row per map, showing payee, transfer type, mobile number, date,
 * status, debited amount and final amount. The constructor stores the list in a static field that
 * every instance shares. RecyclerView creates rows in onCreateViewHolder and fills each in
 * onBindViewHolder, where the DATE_TIME seconds value goes through formatDate.
 */
package app.adapter.report;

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

public class UtilityReportAdapter extends RecyclerView.Adapter<UtilityReportAdapter.UtilityReportHolder> {

    /**
     * Must be non-null before RecyclerView asks for items, as getItemCount returns its size.
     */
    public static ArrayList<HashMap<String, String>> items;

    public class UtilityReportHolder extends RecyclerView.ViewHolder {

        TextView payee,type,mobileNumber,date,amount,debit,status;

         public UtilityReportHolder(View itemView) {
            super(itemView);

            payee = itemView.findViewById(R.id.payment_to);
            date = itemView.findViewById(R.id.date);
            type = itemView.findViewById(R.id.type);
            amount = itemView.findViewById(R.id.amount);
            mobileNumber = itemView.findViewById(R.id.mob_no);
            status = itemView.findViewById(R.id.status);
            debit = itemView.findViewById(R.id.debit);
            amount = itemView.findViewById(R.id.final_amount);
        }
    }

    public UtilityReportAdapter(Context context, ArrayList<HashMap<String, String>> itemList) {

        items = itemList;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Multiplies the seconds string by 1000, so "120" becomes 120000 ms. It formats the result in
     * the default time zone as dd-MM-yy HH:mm plus a space. Null or non-numeric input throws
     * NumberFormatException.
     */
    public String formatDate(CharSequence timeStamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) timeStamp)* 1000L);
        String date = DateFormat.format("dd-MM-yy HH:mm ", cal).toString();
        return date;
    }

    @Override
    public void onBindViewHolder(UtilityReportHolder holder, final int position) {

        holder.payee.setText(items.get(position).get("PAYMENT_TO"));
        holder.type.setText(items.get(position).get("TRANSFERTYPE"));
        holder.mobileNumber.setText(items.get(position).get("MOBILE_NUMBER"));
        holder.date.setText(formatDate(items.get(position).get("DATE_TIME")));
        // STATUS is shown as plain text with no colour change, unlike the account report rows.
        holder.status.setText(items.get(position).get("STATUS"));
        // Both amounts get the rupee sign prefix, and a missing key shows as null after it.
        holder.debit.setText("\u20B9 "+items.get(position).get("DEBIT"));
        holder.amount.setText("\u20B9 "+items.get(position).get("FINAL_AMOUNT"));

    }

    @Override
    public UtilityReportHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.utility_acc_report_customlist, parent, false);
        return new UtilityReportHolder(layoutView);
    }
}
