/*
 * Lists bank accounts, putting each map's bankName, bankAddress, ifscCode and accountNumber values
 * into a row's four text views. The constructor ignores its context and stores the list in a
 * static field that all instances share. RecyclerView inflates rows in onCreateViewHolder and
 * fills them by position in onBindViewHolder.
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

public class BankDetailsAdapter extends RecyclerView.Adapter<BankDetailsAdapter.BankDetailsHolder> {

    /**
     * Row count comes from this list's size, so it must be set before RecyclerView asks for items.
     */
    public static ArrayList<HashMap<String, String>> items;
    public class BankDetailsHolder extends RecyclerView.ViewHolder {

        TextView bankName,bankAddress,ifscCode,accountNumber;
        public BankDetailsHolder(View itemView) {
            super(itemView);

            bankName = itemView.findViewById(R.id.bname);
            bankAddress = itemView.findViewById(R.id.baddress);
            ifscCode = itemView.findViewById(R.id.bifsc);
            accountNumber = itemView.findViewById(R.id.bacc);
        }
    }

    public BankDetailsAdapter(Context context, ArrayList<HashMap<String, String>> itemList) {

        items = itemList;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BankDetailsHolder holder, final int position) {

        // Keys are case-sensitive; a missing one leaves its view empty.
        holder.bankName.setText(items.get(position).get("bankName"));
        holder.bankAddress.setText(items.get(position).get("bankAddress"));
        holder.ifscCode.setText(items.get(position).get("ifscCode"));
        holder.accountNumber.setText(items.get(position).get("accountNumber"));
    }

    @Override
    public BankDetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bank_details_custom, parent, false);
        return new BankDetailsHolder(layoutView);
    }
}
