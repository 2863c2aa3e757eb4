/*
 * Lets a retailer pay a postpaid bill: it lists postpaid operators from the local database in a
 * spinner, checks the number and amount, and then posts a recharge to the server. The spinner's
 * choice is kept in operatorId, and on submit the typed fields are copied into mobileNumber and
 * amount. rechargePostpaid sends these together with the user, device and token values read at
 * start. A successful reply carries new balances, which are saved to shared preferences and shown
 * on the dashboard before the dashboard is told to show the retailer menu and clear its back
 * stack. Messages appear through a custom snackbar on the dashboard's root layout.
 */
package app.melterix.recharge.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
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

import app.adapter.recharge.OperatorSpinnerAdapter;
import app.database.CustomDialog;
import app.database.DatabaseManager;
import app.database.FontUtil;
import app.database.OperatorColumns;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PostpaidRechargeFragment extends Fragment {

    View rootView;

    Dashboard dashboard;
    Spinner operatorSpinner;
    Button submitButton;

    EditText numberField, amountField;

    CustomDialog loadingDialog;
    DatabaseManager dbHelper;

    /**
     * Static, so the list is shared by every instance and outlives the fragment. loadOperators
     * clears it before refilling, and spinner positions index straight into it.
     */
    public static ArrayList<HashMap<String, String>> operatorList = new ArrayList<>();

    /**
     * operatorId stays null until the spinner reports a selection.
     */
    String mobileNumber, amount, operatorId, tokenNumber, authKey, userId, deviceId;
    SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_postpaid, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        operatorSpinner = rootView.findViewById(R.id.operator);
        RelativeLayout layout = rootView.findViewById(R.id.rl);
        submitButton = rootView.findViewById(R.id.submit);
        numberField = rootView.findViewById(R.id.number);
        amountField = rootView.findViewById(R.id.amount);

        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        dbHelper = new DatabaseManager(getContext());
        deviceId = AppUtils.getAndroidId(getContext());

        // The hosting activity must be a Dashboard, or this cast throws. The next lines set the
        // dashboard's heading text and size for this screen.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Postpaid Recharge");
        dashboard.headingText.setTextSize(16.0f);

        prefs = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = prefs.getString("userId", null);
        tokenNumber = prefs.getString("tokenNumber", null);
        authKey = prefs.getString("authoKey", null);

        // loadOperators sets the spinner's adapter. Once the spinner lays out, it reports its
        // first item through onItemSelected, so operatorId gets the first operator without a tap.
        loadOperators();

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,final int position, long id) {
                // position indexes the static list that also backs the adapter, so both must keep
                // the same order.
                operatorId = operatorList.get(position).get("operatorId");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = numberField.getText().toString();
                amount = amountField.getText().toString();
                AppUtils.hideKeyboard(getActivity());

                // The checks run in order and stop at the first failure. Only numbers shorter than
                // 10 characters are rejected: "98765" fails, while "98765432101" and non-digit
                // text pass. The amount is checked only for being non-empty.
                if(mobileNumber.length() == 0) {
                    showSnackbar("Please enter your mobile number.");
                } else if (mobileNumber.length() < 10){
                    showSnackbar("Mobile no. should be of 10 digits.");
                } else if (amount.length() == 0){
                    showSnackbar("Please enter some amount.");
                } else {
                    if (AppUtils.isNetworkAvailable(getContext())) {
                        // Only the dialog covers this request; the window is not made untouchable
                        // here.
                        loadingDialog.show();
                        rechargePostpaid();
                    } else {
                        showSnackbar("No Internet Connection.");
                    }
                }
            }
        });

        return rootView;
    }

    private void showSnackbar(String message)
    {
        // The snackbar is anchored on the dashboard's rootLayout, because the RelativeLayout found
        // in onCreateView is not kept.
        Snackbar snackbar = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView icon = snackView.findViewById(R.id.image);
        TextView tv = snackView.findViewById(R.id.tv);

        tv.setText(message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);

        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackView, 0);
        snackbar.show();
    }

    private void loadOperators() {

        operatorList.clear();

        // Only rows whose service name equals 'POST-PAID' are loaded, and that value is fixed in
        // the SQL text.
        String selectQuery = " SELECT * FROM operator WHERE " + OperatorColumns.COL_SERVICE_NAME + " = 'POST-PAID'";
        Cursor cursor = dbHelper.rawQuery(selectQuery, null);

        // The first moveToNext moves onto row 0, and the loop then reads getCount rows, moving
        // forward after each one. With 3 rows it reads rows 0, 1 and 2, and the last moveToNext
        // simply returns false.
        if (cursor != null && cursor.moveToNext()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                HashMap<String, String> map = new HashMap<>();

                map.put("operatorId", cursor.getString(cursor.getColumnIndex(OperatorColumns.COL_OPERATOR_ID)));
                map.put("operatorName", cursor.getString(cursor.getColumnIndex(OperatorColumns.COL_OPERATOR_NAME)));
                map.put("imgUrl", cursor.getString(cursor.getColumnIndex(OperatorColumns.COL_IMG_URL)));
                operatorList.add(map);
                cursor.moveToNext();
            }
        }
        cursor.close();

        // An empty result leaves the spinner without an adapter, so operatorId stays null.
        if (operatorList.size() > 0) {
            showOperators();
        } else {
            showSnackbar("Data not found.");
        }
    }

    private void showOperators() {

        OperatorSpinnerAdapter adapter = new OperatorSpinnerAdapter(getContext(), operatorList);
        operatorSpinner.setAdapter(adapter);
    }

    /**
     * Wraps the submit-time fields and the values read in onCreateView under "Multi" and posts
     * them with the auth header to the operator-recharge endpoint.
     */
    private void rechargePostpaid() {

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();
        try {
            jsonObject1.put("userId", userId);
            jsonObject1.put("operator", operatorId);
            jsonObject1.put("mobileNumber", mobileNumber);
            jsonObject1.put("amount", amount);
            jsonObject1.put("deviceId", deviceId);
            jsonObject1.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", jsonObject1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.OperatorRecharge));

        request.addJSONObjectBody(jsonObject);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(final JSONObject response) {
                // convert string to json
                try {
                    // The dialog is cancelled before any parsing, so every reply ends the loading
                    // state, whatever it contains.
                    loadingDialog.cancel();

                    if (response.has("Multi")) {

                        JSONObject jsonObject = new JSONObject(response.toString());
                        jsonObject = jsonObject.getJSONObject("Multi");

                        String res = jsonObject.getString("response");
                        final String message = jsonObject.getString("Message");

                        if (res.equals("Success")) {
                            // Both balances must be present, or getString throws before commit and
                            // nothing is saved. They are stored as the strings given, then parsed
                            // as floats and shown with two decimals, so "1500.5" shows as 1500.50.
                            // A value that is not a number passes the save but fails the parse,
                            // and lands in the catch below.
                            prefs.edit().
                                    putString("currentBalance", jsonObject.getString("currentBalance").toString()).
                                    putString("utilityBalance", jsonObject.getString("utilityBalance").toString())
                                    .commit();
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(jsonObject.getString("utilityBalance").toString())));

                            try {
                                showSnackbar(message);
                            } catch (Exception e) {

                            }
                            // A screen left before the reply has no context and opens nothing.
                            if (getContext() == null) return;
                            ((Dashboard) getContext()).showFragmentWithBackStack(new RetailerMenuFragment());
                            ((Dashboard) getContext()).clearBackStack();
                        } else if (res.equals("Fail")) {
                            try {
                                showSnackbar(message);
                            } catch(Exception e) {

                            }
                        }
                    }
                }catch (JSONException | NumberFormatException ex) {
                    // A failure here can follow a recharge the server already reported as done,
                    // because the balance handling comes after the success check. For that reason
                    // the user is sent to the recharge history.
                    try {
                        showSnackbar("Something went wrong. Please check the recharge history.");
                    } catch(Exception e) {

                    }
                }
            }

            @Override
            public void onError(ANError anError) {
                // handle error
                loadingDialog.cancel();
                try {
                    // Every request error is shown as a lost connection, whatever its cause.
                    showSnackbar("No Internet Connection.");
                } catch(Exception e) {

                }
            }
        });
    }
}
