/*
 * Shows complaints as rows with text, status, admin remark, filing date, solve date and solver,
 * each taken from a map key. Dates arrive as strings of seconds since the epoch. formatDate turns
 * them into day-month-year text. onBindViewHolder always formats the filing date, and formats the
 * solve date unless that date is "0".
 */
package app.adapter.recharge;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.melterix.recharge.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintAdapter.ComplaintViewHolder> {
    /**
     * Static, so every instance shares it and a new adapter replaces the list for all of them.
     */
    public static ArrayList<HashMap<String, String>> complaints;

    public class ComplaintViewHolder extends RecyclerView.ViewHolder {
        TextView complainView;
        TextView statusView;
        TextView responseView;
        TextView solvedDateView;
        TextView solvedByView;
        TextView dateView;

        public ComplaintViewHolder(View view) {
            super(view);

            complainView = (TextView) view.findViewById(R.id.complain);
            statusView = (TextView) view.findViewById(R.id.status);
            responseView = (TextView) view.findViewById(R.id.response);
            solvedDateView = (TextView) view.findViewById(R.id.solved_date);
            solvedByView = (TextView) view.findViewById(R.id.solved_by);
            dateView = (TextView) view.findViewById(R.id.date);

        }
    }

    public ComplaintAdapter(Context context, ArrayList<HashMap<String, String>> complaints) {
        this.complaints = complaints;
    }

    @Override
    public int getItemCount() {
        return complaints.size();
    }

    /**
     * Parses the value as whole seconds and multiplies by 1000 to get milliseconds, so
     * "1600000000" becomes 1600000000000 ms. The argument is cast to String, so it must be one,
     * and a null or non-numeric value throws. The calendar uses the device's default time zone.
     * The pattern's trailing space is kept in the returned text.
     */
    public String formatDate(CharSequence date) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(Long.parseLong((String) date) * 1000);
        String finalDate = android.text.format.DateFormat.format("dd-MM-yyyy ", calendar).toString();

        return finalDate;
    }

    @Override
    public ComplaintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.complaint_list_cstom, parent, false);
        ComplaintViewHolder viewHolder = new ComplaintViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ComplaintViewHolder viewHolder, final int position) {
        viewHolder.complainView.setText(complaints.get(position).get("complain"));
        viewHolder.statusView.setText(complaints.get(position).get("status"));
        viewHolder.responseView.setText(complaints.get(position).get("adminRemark"));
        // addDate must be present and numeric, or formatDate throws while binding.
        viewHolder.dateView.setText(formatDate(complaints.get(position).get("addDate")));
        // A solveDate of "0" means no solve date, and the date view is emptied, as the holder may
        // show another complaint's date. A missing key throws.
        if (!complaints.get(position).get("solveDate").contentEquals("0")) {
            viewHolder.solvedDateView.setText(formatDate(complaints.get(position).get("solveDate")));
        } else {
            viewHolder.solvedDateView.setText("");
        }
        // solveBy is shown as stored, even when there is no solve date.
        viewHolder.solvedByView.setText(complaints.get(position).get("solveBy"));

    }

}
