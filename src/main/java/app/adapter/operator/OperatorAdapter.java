/*
 * Feeds a RecyclerView with operator rows, one per map in the list, each showing the map's
 * operatorName, serviceName and rechargeOperatorCode values. The view holder finds the three text
 * views once, and binding only copies map values into them.
 */
package app.adapter.operator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.melterix.recharge.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OperatorAdapter extends RecyclerView.Adapter<OperatorAdapter.OperatorViewHolder> {
    /**
     * Static, so all instances share one list, and building a new adapter replaces the list that
     * earlier ones read.
     */
    public static ArrayList<HashMap<String, String>> operators;

    public class OperatorViewHolder extends RecyclerView.ViewHolder {

        TextView operatorNameView;
        TextView serviceView;
        TextView codeView;

        public OperatorViewHolder(View view) {
            super(view);

            operatorNameView = (TextView) view.findViewById(R.id.operator_name);
            serviceView = (TextView) view.findViewById(R.id.service);
            codeView = (TextView) view.findViewById(R.id.code);

        }
    }

    /**
     * The context is not kept, and the list is stored as the shared static.
     */
    public OperatorAdapter(Context context, ArrayList<HashMap<String, String>> operators) {
        this.operators = operators;
    }

    @Override
    public int getItemCount() {
        return operators.size();
    }

    @Override
    public OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.operator_code_custom, parent, false);
        OperatorViewHolder viewHolder = new OperatorViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(OperatorViewHolder viewHolder, final int position) {
        // Each field is read from the map at the same position; get on a missing key yields null.
        viewHolder.operatorNameView.setText(operators.get(position).get("operatorName"));
        viewHolder.serviceView.setText(operators.get(position).get("serviceName"));
        viewHolder.codeView.setText(operators.get(position).get("rechargeOperatorCode"));

    }

}
