/*
 * Shows one row per commission map, with the operator name, recharge amount and commission amount
 * read from fixed keys. onCreateViewHolder inflates the rows and onBindViewHolder fills them; the
 * rows have no tap handling.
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
import java.util.HashMap;

public class CommissionAdapter extends RecyclerView.Adapter<CommissionAdapter.CommissionViewHolder> {
    /**
     * Static, so all instances share the list and each new adapter replaces it for the others.
     */
    public static ArrayList<HashMap<String, String>> commissions;

    public class CommissionViewHolder extends RecyclerView.ViewHolder {

        TextView operatorNameView;
        TextView rechargeAmountView;
        TextView commissionAmountView;

        public CommissionViewHolder(View view) {
            super(view);

            operatorNameView = (TextView) view.findViewById(R.id.oname);
            rechargeAmountView = (TextView) view.findViewById(R.id.ramount);
            commissionAmountView = (TextView) view.findViewById(R.id.camount);

        }
    }

    /**
     * The context is not kept, and the list becomes the shared static.
     */
    public CommissionAdapter(Context context, ArrayList<HashMap<String, String>> commissions) {
        this.commissions = commissions;
    }

    @Override
    public int getItemCount() {
        return commissions.size();
    }

    @Override
    public CommissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.operators_commission_custom, parent, false);
        CommissionViewHolder viewHolder = new CommissionViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CommissionViewHolder viewHolder, final int position) {
        viewHolder.operatorNameView.setText(commissions.get(position).get("operatorName"));
        viewHolder.rechargeAmountView.setText(commissions.get(position).get("rechargeAmount"));
        // Only the commission gets the rupee sign, with no space after it: "12.5" shows as the
        // sign followed by 12.5. The recharge amount is shown exactly as stored.
        viewHolder.commissionAmountView.setText("\u20B9" + commissions.get(position).get("commissionAmount"));
    }

}
