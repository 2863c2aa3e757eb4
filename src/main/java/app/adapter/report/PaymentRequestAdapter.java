/*
 * Lists the user's own payment requests with bank, date, reference, user and admin remarks, amount
 * and a status icon. The constructor keeps the list in a static field shared by all instances.
 * RecyclerView inflates each row in onCreateViewHolder. onBindViewHolder fills the row from the
 * map at its position, converting addDate from seconds through formatDate.
 */
package app.adapter.report;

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

public class PaymentRequestAdapter extends RecyclerView.Adapter<PaymentRequestAdapter.PaymentRequestHolder> {

    /**
     * Shared by all instances and must be non-null, since getItemCount returns its size.
     */
    public static ArrayList<HashMap<String, String>> items;
    public class PaymentRequestHolder extends RecyclerView.ViewHolder {

        TextView bankName,date,refNo,remark,amount,adminRemark;
        /**
         * Shows the status as one of three drawables chosen in onBindViewHolder, or nothing.
         */
        ImageView statusIcon;
        public PaymentRequestHolder(View itemView) {
            super(itemView);

            bankName = itemView.findViewById(R.id.bname);
            date = itemView.findViewById(R.id.date);
            refNo = itemView.findViewById(R.id.ref_no);
            remark = itemView.findViewById(R.id.remark);
            adminRemark = itemView.findViewById(R.id.premark);
            statusIcon = itemView.findViewById(R.id.status);
            amount = itemView.findViewById(R.id.amt);
        }
    }

    public PaymentRequestAdapter(Context context, ArrayList<HashMap<String, String>> itemList) {

        items = itemList;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Parses the value as whole seconds and scales it by 1000, so "60" becomes 60000 ms. The
     * result is formatted in the default time zone as dd-MM-yy HH:mm with a trailing space. A null
     * or non-numeric addDate throws NumberFormatException and stops the row from binding.
     */
    public String formatDate(CharSequence timeStamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) timeStamp)* 1000L);
        String date = DateFormat.format("dd-MM-yy HH:mm ", cal).toString();
        return date;
    }

    @Override
    public void onBindViewHolder(PaymentRequestHolder holder, final int position) {

        holder.bankName.setText(items.get(position).get("bankName"));
        holder.date.setText(formatDate(items.get(position).get("addDate")));
        // The paymentId field is what the row shows as its reference number.
        holder.refNo.setText(items.get(position).get("paymentId"));
        holder.remark.setText(items.get(position).get("userRemark"));
        holder.adminRemark.setText(items.get(position).get("adminRemark"));
        // A missing requestAmount shows as the word null after the rupee sign, from string
        // concatenation.
        holder.amount.setText("\u20B9 "+items.get(position).get("requestAmount"));

        // Matching is exact and case-sensitive; any other status clears the icon a recycled holder
        // may show, and a missing status throws NullPointerException.
        if (items.get(position).get("status").contentEquals("Pending"))
        {
            holder.statusIcon.setImageResource(R.drawable.ic_status_pending);
        }
        else if (items.get(position).get("status").contentEquals("Success"))
        {
            holder.statusIcon.setImageResource(R.drawable.ic_status_active);
        }
        else if (items.get(position).get("status").contentEquals("Cancel"))
        {
            holder.statusIcon.setImageResource(R.drawable.ic_status_cancel);
        }
        else
        {
            holder.statusIcon.setImageDrawable(null);
        }
    }

    @Override
    public PaymentRequestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_request_custom, parent, false);
        return new PaymentRequestHolder(layoutView);
    }
}
