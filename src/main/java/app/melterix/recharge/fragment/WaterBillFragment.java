/*
 * Pays a water bill for a consumer number through the server's operator recharge endpoint.
 * onCreateView loads the water operators from the local operator table into the static
 * operatorList and a spinner, records the picked operator's id, and wires the submit button. A
 * click reads the consumer number and amount, checks that both are non-empty and that a network is
 * present, shows the progress dialog and calls submitRecharge, which posts them with the stored
 * user id, token and device id. On success the returned balances are saved and shown on the
 * Dashboard and RetailerMenuFragment opens; a Fail reply only shows its message.
 */
package app.melterix.recharge.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.adapter.recharge.OperatorSpinnerAdapter;
import app.database.CustomDialog;
import app.database.DatabaseManager;
import app.database.FontUtil;
import app.database.OperatorColumns;
import app.util.AppUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterBillFragment extends Fragment {
    View rootView;
    Spinner operatorSpinner;
    EditText consumerNumberInput, amountInput;
    Button submitButton;
    /**
     * Static, so one list is shared by every instance and by any other code using this field;
     * loadOperators clears and refills it each time a view is created, and the spinner listener
     * indexes into it.
     */
    public static ArrayList<HashMap<String, String>> operatorList = new ArrayList<HashMap<String, String>>();
    /**
     * consumerNumber and amount are refreshed on each submit click; deviceId comes from
     * AppUtils.getAndroidId once per view.
     */
    String userId, authKey, tokenNumber, operatorId, consumerNumber, amount, deviceId;
    CustomDialog progressDialog;
    SharedPreferences preferences;
    DatabaseManager database;
    Dashboard dashboard;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gas, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        operatorSpinner = rootView.findViewById(R.id.operator);
        RelativeLayout rl = rootView.findViewById(R.id.rl);
        submitButton = rootView.findViewById(R.id.submit);
        consumerNumberInput = rootView.findViewById(R.id.consmer_no);
        amountInput = rootView.findViewById(R.id.amount);
        progressDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        database = new DatabaseManager(getContext());
        deviceId = AppUtils.getAndroidId(getContext());

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Water Bill");
        dashboard.headingText.setTextSize(16);

        // Credentials come from the Mypreference file; a missing key yields null, and org.json's
        // put with null omits that key from the request body.
        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);

        // Runs after database and dashboard are set up, since it queries the former and may show a
        // snackbar on the latter's root layout.
        loadOperators();

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position is used directly as an index into operatorList, which holds
                // because the adapter is built from that same list in the same order.
                operatorId = operatorList.get(i).get("operatorId");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getActivity());
                consumerNumber = consumerNumberInput.getText().toString();
                amount = amountInput.getText().toString();
                // Fields are checked in order and untrimmed, and only the first empty one is
                // reported; the operator is not checked, so with no selection operatorId stays
                // null and the operator key is left out.
                if (consumerNumber.length() == 0)
                    showSnackbar("Please enter your consumer number.");
                else if (amount.length() == 0) {
                    showSnackbar("Please enter some amount.");
                } else if (AppUtils.isNetworkAvailable(getContext())) {
                    progressDialog.show();
                    submitRecharge();
                } else {
                    showSnackbar("No Internet Connection.");
                }
            }
        });
        return rootView;
    }

    // Shows the text in a custom snackbar layout in place of the default text view.
    private void showSnackbar(String text) {
        // Anchored on the root layout held by the Dashboard activity rather than on this
        // fragment's own view.
        Snackbar snack = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snack.getView();
        TextView tv = layout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        View snackView = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        ImageView img = snackView.findViewById(R.id.image);
        TextView tv1 = snackView.findViewById(R.id.tv);
        tv1.setGravity(Gravity.CENTER);
        tv1.setText(text);
        tv1.setTextColor(Color.WHITE);
        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackView, 0);
        snack.show();
    }

    private void loadOperators() {
        operatorList.clear();
        // Only rows whose service name column equals WATER are selected; with no ordering clause,
        // the spinner follows whatever row order the database returns.
        String selectQuery = " SELECT * FROM operator WHERE " + OperatorColumns.COL_SERVICE_NAME + " = 'WATER'";
        Cursor c = database.rawQuery(selectQuery, null);
        if (c != null) {
            // moveToNext steps from before the first row onto it; the loop then reads getCount
            // rows, advancing after each, so 3 rows yield 3 maps and a final move past the end.
            if (c.moveToNext()) {
                for (int i = 0; i < c.getCount(); i++) {
                    HashMap<String, String> hMap = new HashMap<String, String>();
                    hMap.put("operatorId", c.getString(c.getColumnIndex(OperatorColumns.COL_OPERATOR_ID)));
                    hMap.put("operatorName", c.getString(c.getColumnIndex(OperatorColumns.COL_OPERATOR_NAME)));
                    hMap.put("imgUrl", c.getString(c.getColumnIndex(OperatorColumns.COL_IMG_URL)));
                    operatorList.add(hMap);
                    c.moveToNext();
                }
            }
        }
        c.close();
        // With no water operators the spinner gets no adapter, and a Data not found message is
        // shown with its exceptions ignored.
        if (operatorList.size() > 0)
            populateOperatorSpinner();
        else {
            try {
                showSnackbar("Data not found.");
            } catch (Exception e) {
            }
        }

    }

    private void populateOperatorSpinner() {
        // The adapter receives the static list itself, the same one the selection listener
        // indexes.
        OperatorSpinnerAdapter adapter = new OperatorSpinnerAdapter(getContext(), operatorList);
        operatorSpinner.setAdapter(adapter);
    }

    private void submitRecharge() {
        // The body is nested under Multi, and the consumer number is sent under the key
        // mobileNumber.
        JSONObject json = new JSONObject();
        JSONObject js = new JSONObject();
        try {
            js.put("userId", userId);
            js.put("operator", operatorId);
            js.put("mobileNumber", consumerNumber);
            js.put("amount", amount);
            js.put("deviceId", deviceId);
            js.put("tokenNumber", tokenNumber);
            json.put("Multi", js);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The endpoint URL joins the http, server, folder and OperatorRecharge string resources,
        // with slashes between the last three.
        final ANRequest.PostRequestBuilder anr = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.OperatorRecharge));
        anr.addJSONObjectBody(json);
        anr.addHeaders("Authentication", authKey)
                .setTag("test").setPriority(Priority.MEDIUM).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject object) {
                // Cancelled first so the dialog closes whatever the reply holds.
                progressDialog.cancel();
                String message;
                try {
                    if (object.has("Multi")) {
                        JSONObject multi = new JSONObject(object.toString()).getJSONObject("Multi");
                        String response = multi.getString("response");
                        if (response.equals("Success")) {
                            message = multi.getString("Message");
                            // Balances are written to preferences before being parsed; a missing
                            // balance throws JSONException and non-numeric text
                            // NumberFormatException, both ending in the empty catch below with no
                            // message and no navigation.
                            preferences.edit().putString("currentBalance", multi.getString("currentBalance").toString()).putString("utilityBalance", multi.getString("utilityBalance").toString()).commit();
                            String cb = multi.getString("currentBalance").toString();
                            String ub = multi.getString("utilityBalance").toString();
                            // Shown with two decimals, so 99.5 becomes 99.50.
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(cb)));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(ub)));
                            try {
                                showSnackbar(message);
                            } catch (Exception e) {
                            }
                            // A screen left before the reply has no context and opens nothing.
                            if (getContext() == null) return;
                            // After the context check the same message is shown again, this time
                            // without a try, before the Dashboard opens RetailerMenuFragment and
                            // then clears its back stack.
                            showSnackbar(message);
                            // Taken from the context, this local shadows the dashboard field.
                            Dashboard dashboard = (Dashboard) getContext();
                            dashboard.showFragmentWithBackStack(new RetailerMenuFragment());
                            dashboard.clearBackStack();
                        } else if (response.equals("Fail")) {
                            message = multi.getString("Message");
                            try {
                                showSnackbar(message);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                }
            }

            @Override
            public void onError(ANError anError) {
                // Network and server errors close the dialog with a message.
                progressDialog.cancel();
                try {
                    // Every error maps to the no-connection message; the try keeps an exception
                    // from showSnackbar from leaving the callback.
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {
                }
            }
        });
    }
}
