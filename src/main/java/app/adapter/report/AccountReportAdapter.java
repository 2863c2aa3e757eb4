/*
 * Shows account transactions as rows, one per map of string fields. The constructor stores the
 * list in a static field, so every instance of this class reads the list passed in most recently.
 * RecyclerView sizes the list through getItemCount and builds rows in onCreateViewHolder.
 * onBindViewHolder then fills each row from the map at its position and turns the DATE_TIME
 * seconds value into text through formatDate.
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

public class AccountReportAdapter extends RecyclerView.Adapter<AccountReportAdapter.AccountReportHolder> {

    /**
     * Static and shared by all instances; it must be non-null before RecyclerView asks for items,
     * since getItemCount returns its size.
     */
    public static ArrayList<HashMap<String, String>> items;
    Context context;

    public class AccountReportHolder extends RecyclerView.ViewHolder {

        TextView payee,type,date,amount,debit,credit,status;

         public AccountReportHolder(View itemView) {
            super(itemView);

            payee = itemView.findViewById(R.id.payment_to);
            date = itemView.findViewById(R.id.date);
            type = itemView.findViewById(R.id.type);
            amount = itemView.findViewById(R.id.amount);
            credit = itemView.findViewById(R.id.credit);
            TextView cre_label = itemView.findViewById(R.id.credit_heading);
            TextView deb_label = itemView.findViewById(R.id.debit_heading);
            TextView amt_label = itemView.findViewById(R.id.amt_heading);
            debit = itemView.findViewById(R.id.debit);
            amount = itemView.findViewById(R.id.final_amount);
            status = itemView.findViewById(R.id.status);

        }
    }

    public AccountReportAdapter(Context context, ArrayList<HashMap<String, String>> itemList) {
        this.context = context;
        items = itemList;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Casts the value to String, parses it as whole seconds and multiplies by 1000, so "90"
     * becomes 90000 ms. It then formats that instant in the device's default time zone as dd-MM-yy
     * HH:mm with a trailing space. A null or non-numeric value throws NumberFormatException.
     */
    public String formatDate(CharSequence timeStamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) timeStamp)* 1000L);
        String date = DateFormat.format("dd-MM-yy HH:mm ", cal).toString();
        return date;
    }

    @Override
    public void onBindViewHolder(AccountReportHolder holder, final int position) {

        // Values are read by case-sensitive key; a missing key gives null, which setText shows as
        // empty text.
        holder.payee.setText(items.get(position).get("PAYMENT_TO"));
        holder.type.setText(items.get(position).get("TRANSFERTYPE"));
        holder.date.setText(formatDate(items.get(position).get("DATE_TIME")));

        // The amount lands in exactly one column chosen by CREDIT_DEBIT and the other is emptied,
        // as the holder may keep another row's amount; a missing key throws NullPointerException.
        holder.credit.setText("");
        holder.debit.setText("");
        if (items.get(position).get("CREDIT_DEBIT").contentEquals("CREDIT"))
        {
            holder.credit.setText(items.get(position).get("AMOUNT"));
        }
        else if (items.get(position).get("CREDIT_DEBIT").contentEquals("DEBIT"))
        {
            holder.debit.setText(items.get(position).get("AMOUNT"));
        }
        // String concatenation turns a missing USERBALANCE into the text null after the rupee
        // sign.
        holder.amount.setText("\u20B9 "+items.get(position).get("USERBALANCE"));
        holder.status.setText(items.get(position).get("STATUS"));

        // Only the exact strings Pending, Success and Failure change the colour, and any other
        // value keeps the colour the view already had. A missing STATUS throws
        // NullPointerException.
        if (items.get(position).get("STATUS").contentEquals("Pending"))
        {
            holder.status.setTextColor(context.getResources().getColor(R.color.yellow));
        }
        else if (items.get(position).get("STATUS").contentEquals("Success"))
        {
            holder.status.setTextColor(context.getResources().getColor(R.color.active));
        }
        else if (items.get(position).get("STATUS").contentEquals("Failure"))
        {
            holder.status.setTextColor(context.getResources().getColor(R.color.cancel));
        }
    }

    @Override
    public AccountReportHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.acc_report_customlist, parent, false);
        return new AccountReportHolder(layoutView);
    }
}
