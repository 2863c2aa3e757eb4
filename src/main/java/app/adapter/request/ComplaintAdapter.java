/*
 * Lists the user's complaints with the complaint text, status, admin response, filing date, and
 * who solved it and when. The constructor stores the list in a static field shared by every
 * instance. onBindViewHolder fills each row from its map, formatting addDate and, when it is set,
 * solveDate through formatDate.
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

public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintAdapter.ComplaintHolder> {

    /**
     * Must be non-null before RecyclerView asks for items, as getItemCount returns its size.
     */
    public static ArrayList<HashMap<String, String>> items;

    public class ComplaintHolder extends RecyclerView.ViewHolder {

        TextView complain,status,response,solvedDate,solvedBy,date;

        public ComplaintHolder(View itemView) {
            super(itemView);

            complain = itemView.findViewById(R.id.complain);
            status = itemView.findViewById(R.id.status);
            response = itemView.findViewById(R.id.response);
            solvedDate = itemView.findViewById(R.id.solved_date);
            solvedBy = itemView.findViewById(R.id.solved_by);
            date = itemView.findViewById(R.id.date);
        }
    }

    public ComplaintAdapter(Context context, ArrayList<HashMap<String, String>> itemList) {

        items = itemList;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Converts a seconds string to milliseconds, so "86400" becomes 86400000. It formats only the
     * date, as dd-MM-yyyy plus a space in the default time zone, with no time of day. Null or
     * non-numeric input throws NumberFormatException.
     */
    public String formatDate(CharSequence timeStamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong((String) timeStamp)* 1000L);
        String date = DateFormat.format("dd-MM-yyyy ", cal).toString();
        return date;
    }

    @Override
    public void onBindViewHolder(ComplaintHolder holder, final int position) {

        holder.complain.setText(items.get(position).get("complain"));
        holder.status.setText(items.get(position).get("status"));
        holder.response.setText(items.get(position).get("adminRemark"));
        // A null or non-numeric addDate throws here and leaves the rest of the row unbound.
        holder.date.setText(formatDate(items.get(position).get("addDate")));

        // "0" means the complaint has not been solved yet
        if (!items.get(position).get("solveDate").contentEquals("0")) {
            holder.solvedDate.setText(formatDate(items.get(position).get("solveDate")));
        } else {
            // Emptied, as the holder may show another complaint's solved date.
            holder.solvedDate.setText("");
        }
        // solveBy is set on every row, whatever solveDate holds.
        holder.solvedBy.setText(items.get(position).get("solveBy"));
    }

    @Override
    public ComplaintHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.complaint_list_cstom, parent, false);
        return new ComplaintHolder(layoutView);
    }
}
