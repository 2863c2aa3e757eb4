/*
 * Shows the operator codes the server returns for the signed-in user. onCreateView reads userId,
 * tokenNumber and the auth key from the "Mypreference" preferences and clears the shared operators
 * list. When a network is present, it opens the progress dialog and calls fetchOperatorCodes. The
 * response callback saves and displays the two balances, fills operators with one map per data row
 * and hands the list to OperatorAdapter through showOperatorList. Errors and "Fail" responses go
 * through showSnackbar, which needs the dashboard field to be set first.
 */
package app.dashboard.info;

import android.support.v4.app.Fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.operator.OperatorAdapter;
import app.database.CustomDialog;
import app.database.FontUtil;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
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

public class OperatorCodeFragment extends Fragment {
    View rootView;
    RecyclerView operatorList;
    LinearLayoutManager layoutManager;
    Dashboard dashboard;
    CustomDialog progressDialog;
    SharedPreferences preferences;
    String userId,tokenNumber,authKey;
    /**
     * Rows for the adapter, each a map with operatorName, rechargeOperatorCode and serviceName;
     * the adapter is given this same list object.
     */
    ArrayList<HashMap<String, String>> operators = new ArrayList<>();
    private void showSnackbar(String message) {
        // The bar is made with empty text and its stock text view is hidden, because the message
        // appears in the custom snackbar_custom view inserted at index 0 of the bar's layout.
        Snackbar bar = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) bar.getView();
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View snackView = inflater.inflate(R.layout.snackbar_custom, null);
        ImageView logo = (ImageView) snackView.findViewById(R.id.image);
        TextView tv = (TextView) snackView.findViewById(R.id.tv);
        tv.setText(message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackView, 0);
        bar.show();
    }
    /**
     * Posts {"Multi":{"userId":…,"tokenNumber":…}} to the URL joined from the http, server, folder
     * and OperatorCode string resources. The progress dialog opened by the caller is cancelled in
     * both callbacks.
     */
    private void fetchOperatorCodes() {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();
        try {
            // If userId or tokenNumber was never stored it is null, and putting a null value
            // leaves that key out of the body.
            jsonObject1.put("userId", userId);
            jsonObject1.put("tokenNumber", tokenNumber);

            jsonObject.put("Multi",jsonObject1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(getString(R.string.http)+ getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.OperatorCode));
        apiRequest.addJSONObjectBody(jsonObject);
        // authKey is the value read from the "authoKey" preference in onCreateView.
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);

        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                // On error the progress dialog is closed and a message is shown.
                progressDialog.cancel();
                try {
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {
                }
            }
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is cancelled before the isAdded check, so it closes even when the
                // fragment has been detached. The return then stops the code from touching views
                // and preferences of a fragment that is no longer attached.
                progressDialog.cancel();
                if (!isAdded()) return;
                try {
                    // A response without "Multi" is ignored and shows no message. Only "Success"
                    // and "Fail" are acted on; the comparison is case-sensitive, and any other
                    // value shows nothing.
                    if (response.has("Multi")){
                        JSONObject responsejson = new JSONObject(response.toString());
                        JSONObject multiresponse = responsejson.getJSONObject("Multi");
                        String responsestring = multiresponse.getString("response");
                        if (responsestring.equals("Success")){
                            JSONArray data = multiresponse.getJSONArray("data");
                            // The balances are committed before they are parsed. A non-numeric
                            // balance is therefore still stored, even though the exception then
                            // skips the text updates and the list.
                            preferences.edit()
                                    .putString("currentBalance",multiresponse.getString("currentBalance").toString())
                                    .putString("utilityBalance",multiresponse.getString("utilityBalance").toString())
                                    .commit();
                            // This shows two decimals, so "123.456" is displayed as "123.46". A
                            // non-numeric balance throws NumberFormatException, which the catch
                            // below takes as well.
                            dashboard.balanceText.setText(String.format("%.2f",Float.parseFloat(multiresponse.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f",Float.parseFloat(multiresponse.getString("utilityBalance").toString())));
                            // operators is emptied when the view is built, so the rows are
                            // this response's only.
                            for (int index = 0;index < data.length();index++){
                                // A row missing any of the three keys throws JSONException, which
                                // stops the loop. Rows added before it stay in operators, but the
                                // adapter is not set.
                                JSONObject dataobject = data.getJSONObject(index);
                                HashMap<String,String> map = new HashMap<String, String>();
                                map.put("operatorName",dataobject.getString("operatorName"));
                                map.put("rechargeOperatorCode",dataobject.getString("rechargeOperatorCode"));
                                map.put("serviceName",dataobject.getString("serviceName"));
                                operators.add(map);
                            }
                            // An empty data array leaves the RecyclerView without an adapter.
                            if (operators.size()>0) {
                                showOperatorList();
                            }
                        }else if (responsestring.equals("Fail")){
                            String message = multiresponse.getString("Message");
                            showSnackbar(message);
                        }
                    }
                } catch (JSONException | NumberFormatException e) {

                }

            }

        });

    }

    /**
     * Each call creates a new adapter over the shared operators list.
     */
    private void showOperatorList() {
        OperatorAdapter operatorAdapter = new OperatorAdapter(getContext(),operators);
        operatorList.setAdapter(operatorAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.commission_rate, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        operatorList= (RecyclerView) rootView.findViewById(R.id.rv);

        progressDialog = new CustomDialog(getContext(),android.R.style.Theme_Translucent_NoTitleBar);

        RelativeLayout normalmain = (RelativeLayout) rootView.findViewById(R.id.rl);
        RelativeLayout nodatapresent = (RelativeLayout) rootView.findViewById(R.id.Nodata);

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Operator Code");
        dashboard.headingText.setTextSize(16);

        preferences = getContext().getSharedPreferences("Mypreference", getContext().MODE_PRIVATE);
        userId = preferences.getString("userId",null);
        tokenNumber = preferences.getString("tokenNumber",null);
        authKey = preferences.getString("authoKey",null);
        layoutManager = new LinearLayoutManager(getContext());
        operatorList.setLayoutManager(layoutManager);
        operators.clear();
        // The dialog is shown only on this branch, the one that sends the request whose callbacks
        // cancel it.
        if (AppUtils.isNetworkAvailable(getContext())){
            progressDialog.show();
            fetchOperatorCodes();
        }else {
            showSnackbar("No Internet Connection.");
        }
        return rootView;
    }
}
