/*
 * Shows a list of per-operator margin rates fetched from the server. When the view is created, it
 * reads the user id, token and auth key from the "Mypreference" preferences. If a network is
 * available, it shows a progress dialog and posts a request. The response handler dismisses the
 * dialog, saves and displays the returned current and utility balances on the host Dashboard, and
 * fills commissionList with one map per rate row. It then gives that list to a RecyclerView
 * adapter. Server "Fail" replies and request errors are reported through a custom Snackbar
 * attached to the Dashboard's root layout.
 */
package app.dashboard.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.adapter.report.CommissionRateAdapter;
import app.database.CustomDialog;
import app.database.FontUtil;
import app.util.AppUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommissionRateFragment extends Fragment {
    LinearLayoutManager layoutManager;
    CustomDialog progressDialog;
    RecyclerView recyclerView;
    RelativeLayout nodata;
    Dashboard dashboard;
    View rootView;
    SharedPreferences prefs;
    String  userId, tokenNumber, authKey;

    /**
     * Holds one map per rate row, with keys commissionPercentage, operatorName and amountType. The
     * response handler fills it and the adapter reads it, so both share the same list instance.
     */
    ArrayList<HashMap<String, String>> commissionList = new ArrayList<>();
    RelativeLayout rl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.commission_rate, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        progressDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        rl = (RelativeLayout) rootView.findViewById(R.id.rl);
        nodata = (RelativeLayout) rootView.findViewById(R.id.Nodata);

        // The cast is unchecked. The host must be a Dashboard, because this class later uses its
        // headingText, balanceText, utilityBalanceText and rootLayout fields.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Margin Rate");
        dashboard.headingText.setTextSize(16);

        // The response handler writes the balances back into this same preference file. A missing
        // key comes back as null.
        prefs = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = prefs.getString("userId", null);
        tokenNumber = prefs.getString("tokenNumber", null);
        authKey = prefs.getString("authoKey", null);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The field outlives the view. Clearing it here stops a recreated view from appending new
        // rows after those from an earlier load.
        commissionList.clear();

        // The dialog is shown only on this branch, and only the request callbacks dismiss it.
        if (AppUtils.isNetworkAvailable(getContext())) {
            progressDialog.show();
            loadCommissionRates();
        } else {
            showSnackbar("No Internet Connection.");
        }
        return rootView;
    }

    private void showSnackbar(String text) {
        // The Snackbar's own text view is hidden, and an inflated custom layout is inserted at
        // index 0. The message therefore appears only through that custom view, in centred white
        // text.
        Snackbar snackbar = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView tv = (TextView) layout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        LayoutInflater mInflater = LayoutInflater.from(getContext());

        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView image = (ImageView) snackView.findViewById(R.id.image);
        TextView tv2 = (TextView) snackView.findViewById(R.id.tv);
        tv2.setText(text);
        tv2.setGravity(Gravity.CENTER);
        tv2.setTextColor(Color.WHITE);

        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackView, 0);
        snackbar.show();
    }

    private void loadCommissionRates() {
        // The endpoint is built from string resources as http + server + "/" + folder + "/" +
        // endpoint name.
        String url = getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.OperatorCommission);
        final JSONObject jsonObject = new JSONObject();
        JSONObject multi = new JSONObject();
        try {

            multi.put("userId", userId);
            multi.put("tokenNumber", tokenNumber);
            // The body has the shape {"Multi": {"userId": ..., "tokenNumber": ...}}. The auth key
            // goes in the Authentication header, not the body.
            jsonObject.put("Multi", multi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post(url);
        requestBuilder.addJSONObjectBody(jsonObject);
        requestBuilder.addHeaders("Authentication", authKey);
        requestBuilder.setTag("test");
        requestBuilder.setPriority(Priority.MEDIUM);

        requestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is dismissed before the isAdded check so it never stays on screen.
                // The check then stops all further UI work once the fragment is detached.
                progressDialog.cancel();
                if (!isAdded()) return;
                try {
                    // A reply without a Multi object leaves the screen unchanged.
                    if (response.has("Multi")) {
                        JSONObject object = new JSONObject(response.toString());
                        JSONObject jsonObject = object.getJSONObject("Multi");
                        String status = jsonObject.getString("response");
                        if (status.equals("Success")) {
                            JSONArray commisionRate_jsonArray = jsonObject.getJSONArray("data");
                            // commit writes the balances synchronously, so the stored values match
                            // what is about to be displayed.
                            prefs.edit()
                                    .putString("currentBalance", jsonObject.getString("currentBalance").toString())
                                    .putString("utilityBalance", jsonObject.getString("utilityBalance").toString())
                                    .commit();

                            // Balances are shown with two decimals. For example, "1234.5" is
                            // parsed to 1234.5 and displayed as "1234.50".
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject.getString("utilityBalance").toString())));
                            for (int i = 0; i < commisionRate_jsonArray.length(); i++) {
                                JSONObject rate_object = commisionRate_jsonArray.getJSONObject(i);

                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("commissionPercentage", rate_object.getString("commissionPercentage"));
                                hashMap.put("operatorName", rate_object.getString("operatorName"));
                                hashMap.put("amountType", rate_object.getString("amountType"));

                                commissionList.add(hashMap);
                            }
                            // With an empty data array, no adapter is set and the list stays
                            // blank.
                            if (commissionList.size() > 0) {
                                showCommissionList();
                            }
                        } else if (status.equals("Fail")) {
                            String message = jsonObject.getString("Message");
                            showSnackbar(message);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // On a request error the dialog is dismissed and the user is told.
            @Override
            public void onError(ANError error) {
                progressDialog.cancel();
                // Wrapped so that an exception while building the Snackbar does not escape the
                // callback.
                try {
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {
                }
            }
        });
    }

    private void showCommissionList() {
        // A new adapter is created over the shared list, so it shows every row collected so far.
        CommissionRateAdapter adapter = new CommissionRateAdapter(getContext(), commissionList);
        recyclerView.setAdapter(adapter);
    }
}
