/*
 * Lists the user's saved bank accounts from locally stored JSON, with no network call. Two arrays
 * are read from the "Mypreference" store: "bank_array" holds bank ids with names, and "acc_array"
 * holds accounts tagged with a bank id. They are joined on bankId into one map per matching
 * account, and BankDetailsAdapter displays the resulting list in a vertical RecyclerView.
 */
package app.dashboard.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.adapter.report.BankDetailsAdapter;
import app.database.CustomDialog;
import app.database.FontUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class BankDetailsFragment extends Fragment {

    View rootView;

    SharedPreferences preferences;

    RecyclerView recyclerView;

    /**
     * Each row map holds bankName, ifscCode, bankAddress and accountNumber; it is cleared before
     * each rebuild so a recreated view does not repeat rows.
     */
    ArrayList<HashMap<String,String>> bankList = new ArrayList<>();

    LinearLayoutManager layoutManager;

    Dashboard dashboard;

    /**
     * Builds a fresh adapter over bankList, so it is called only after the list has been filled.
     */
    private void populateBankList() {
        BankDetailsAdapter adapter = new BankDetailsAdapter( getContext(),bankList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, @Nullable Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.bank_details,viewGroup,false);

        FontUtil.setDefaultFont(getContext(), "SERIF","fonts/Arial Narrow.ttf");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);

        new CustomDialog(getContext(),
                android.R.style.Theme_Translucent_NoTitleBar);

        RelativeLayout rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl);
        RelativeLayout noDataLayout = (RelativeLayout) rootView.findViewById(R.id.Nodata);

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Bank Details");
        dashboard.headingText.setTextSize(16);

        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);

        String userId = preferences.getString("userId",null);
        String tokenNumber = preferences.getString("tokenNumber",null);
        String authKey = preferences.getString("authoKey",null);

        // The "[]" defaults make a missing key produce an empty list rather than a parse error.
        String bankDetailsJson = preferences.getString("bank_array", "[]");
        String bankAccountJson = preferences.getString("acc_array", "[]");

        try {
            JSONArray bank_array = new JSONArray( bankDetailsJson );
            JSONArray acc_array = new JSONArray( bankAccountJson );

            if( bankList != null ) {
                bankList.clear();
            }

            // Nested-loop join: every account is checked against each bank, and rows follow bank
            // order, then account order. Example: banks [{1,"X"}] with accounts tagged 1, 2, 1
            // give two "X" rows. An account whose bankId matches no bank is not shown, and a bank
            // listed twice shows its accounts twice.
            for( int i = 0; i < bank_array.length(); i++ )
            {
                // A missing "bankId" or "bankName" throws JSONException and ends the join at this
                // point.
                String bank_id = bank_array.getJSONObject(i).getString("bankId").toString();
                String name = bank_array.getJSONObject(i).getString("bankName").toString();

                for( int j = 0; j < acc_array.length(); j++ )
                {
                    HashMap<String,String> hashMap = new HashMap<>();

                    // This is an exact string match, so "1" and "01" do not pair.
                    if( acc_array.getJSONObject(j).getString("bankId").contentEquals(bank_id) )
                    {
                        hashMap.put("bankName", name);
                        hashMap.put("ifscCode", acc_array.getJSONObject(j).getString("ifscCode"));
                        hashMap.put("bankAddress", acc_array.getJSONObject(j).getString("bankAddress"));
                        hashMap.put("accountNumber", acc_array.getJSONObject(j).getString("accountNumber"));
                        bankList.add(hashMap);
                    }

                }
            }

        } catch (JSONException e) {
            // After a parse error the rows collected so far stay in the list and are still
            // displayed.
            e.printStackTrace();
        }

        layoutManager = new LinearLayoutManager( getContext() );
        recyclerView.setLayoutManager(layoutManager);

        populateBankList();

        return rootView;
    }
}
