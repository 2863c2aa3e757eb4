/*
 * Lists commission rates per operator, showing operatorName and the commissionPercentage value
 * with a unit chosen by amountType. As in the other adapters, the constructor puts the list in a
 * static field that every instance shares.
 */
package app.adapter.report;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.melterix.recharge.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CommissionRateAdapter extends RecyclerView.Adapter<CommissionRateAdapter.CommissionRateHolder> {

    public static ArrayList<HashMap<String, String>> items;
    public class CommissionRateHolder extends RecyclerView.ViewHolder {

        TextView operator,rate;

        public CommissionRateHolder(View itemView) {
            super(itemView);

            operator = itemView.findViewById(R.id.operator);
            rate = itemView.findViewById(R.id.rate);

        }
    }

    public CommissionRateAdapter(Context context, ArrayList<HashMap<String, String>> itemList) {

        items = itemList;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CommissionRateHolder holder, final int position) {

        holder.operator.setText(items.get(position).get("operatorName"));

        // Only the exact value Percent appends a percent sign, so "2.5" shows as 2.5%. Any other
        // value puts the rupee sign after the number instead, as in "10" followed by the sign. A
        // missing amountType throws NullPointerException.
        if (items.get(position).get("amountType").contentEquals("Percent"))
        {
            holder.rate.setText(items.get(position).get("commissionPercentage")+"%");
        }
        else
        {
            holder.rate.setText(items.get(position).get("commissionPercentage")+"\u20B9");
        }
    }

    @Override
    public CommissionRateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.commission_rate_custom, parent, false);
        return new CommissionRateHolder(layoutView);
    }
}
