/*
 * Provides the electricity bill screen inside the Dashboard activity. On creation it reads session
 * values from the "Mypreference" shared preferences, loads the local ELECTRICITY operators into a
 * spinner, and wires three clicks: a bill lookup, the bill dialog's OK button, and payment
 * submission. The lookup and the payment each post a JSON body wrapped under a "Multi" key, with
 * the "Authentication" header, to a URL built from string resources. The loading dialog is shown
 * before each request and cancelled in its callbacks. A successful payment stores and displays the
 * new balances, then returns to the retailer menu.
 */
package app.melterix.recharge.fragment;

import android.app.Dialog;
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

public class ElectricityBillFragment extends Fragment
{
    View rootView;
    RelativeLayout billDetailsLayout;
    EditText consumerNumberInput, amountInput;
    Button submitButton;
    Dashboard dashboard;
    CustomDialog loadingDialog;
    SharedPreferences preferences;
    String userId, tokenNumber, authKey, outletId;
    String deviceId;
    String consumerNumber, amount;
    Spinner operatorSpinner;
    /**
     * The list is static, so every instance of this fragment shares it. loadOperators clears and
     * refills it, and spinner positions index straight into it.
     */
    public static ArrayList<HashMap<String, String>> operatorList = new ArrayList<>();
    /**
     * Set only by the spinner's selection callback and sent as "operator" in both requests. It
     * stays null until a selection is reported.
     */
    String operatorId;
    DatabaseManager localDatabase;
    private BillDetailDialog billDialog;
    /**
     * Filled by a successful bill lookup. dueAmount is the value the dialog's OK button copies
     * into the amount field.
     */
    String customerName, dueDate, dueAmount;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_electricity, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        // The dialog is built up front so that its static okButton exists before the listener is
        // attached to it further down.
        billDialog = new BillDetailDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        operatorSpinner = (Spinner) rootView.findViewById(R.id.operator);
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.rl);
        billDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.bill_details);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        consumerNumberInput = (EditText) rootView.findViewById(R.id.consmer_no);
        amountInput = (EditText) rootView.findViewById(R.id.amount);
        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        localDatabase = new DatabaseManager(getContext());
        deviceId = AppUtils.getAndroidId(getContext());
        
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Electricity Bill");
        dashboard.headingText.setTextSize(16);

        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        // The stored key is spelled "authoKey". Its value is sent as the "Authentication" header
        // on both requests.
        authKey = preferences.getString("authoKey", null);
        outletId = preferences.getString("outletId",null);
        // No outlet yet: open the outlet screen first
        if (outletId.contentEquals("0")) {
            // onCreateView keeps running after this fragment replacement, so operators still load
            // and the listeners are still attached to this view.
            Bundle b = new Bundle();
            b.putString("_from", "electricity");
            Fragment fragment = new OutletOtpFragment();
            fragment.setArguments(b);
            ((Dashboard) getActivity()).replaceFragment(fragment);
        }
        loadOperators();

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position can index operatorList directly because the spinner adapter is
                // built from that same list in the same order.
                operatorId = operatorList.get(position).get("operatorId");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The bill-details layout acts as the lookup button. Only the consumer number is checked
        // here; the selected operator is sent as it stands.
        billDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                consumerNumber = consumerNumberInput.getText().toString();
                // Only an empty string is rejected, so input made of spaces passes through to the
                // server.
                if (consumerNumber.length() == 0) {
                    showSnackbar("Please enter your consumer number.");
                } else {
                    if (AppUtils.isNetworkAvailable(getContext())) {
                        loadingDialog.show();
                        // The loading dialog is shown before the request, and the lookup's
                        // response and error callbacks cancel it.
                        fetchBillDetails();
                    } else {
                        showSnackbar("No Internet Connection.");
                    }
                }
            }
        });

        billDialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the due amount from the latest successful lookup. The user can still edit
                // the field before submitting.
                amountInput.setText(dueAmount);
                billDialog.dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                consumerNumber = consumerNumberInput.getText().toString();
                amount = amountInput.getText().toString();
                if (consumerNumber.length() == 0) {
                    showSnackbar("Please enter your consumer number.");
                } else if (amount.length() == 0) {
                    showSnackbar("Please enter some amount.");
                } else {
                    if (AppUtils.isNetworkAvailable(getContext())) {
                        loadingDialog.show();
                        payBill();
                    } else {
                        showSnackbar("No Internet Connection.");
                    }
                }
            }
        });
        
        return rootView;
    }

    private void showSnackbar(String message) {
        // The Snackbar is anchored on the dashboard's root layout. Its built-in text is made
        // invisible and a custom view with the centred white message is inserted as the first
        // child.
        Snackbar sb = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) sb.getView();
        TextView snackbarTextView = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
        snackbarTextView.setVisibility(View.INVISIBLE);
        LayoutInflater snackbarInflater = LayoutInflater.from(getContext());
        View view = snackbarInflater.inflate(R.layout.snackbar_custom, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        TextView textView = (TextView) view.findViewById(R.id.tv);
        textView.setText(message);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        snackbarLayout.setPadding(10, 0, 0, 0);
        snackbarLayout.addView(view, 0);
        sb.show();
    }

    /**
     * The view fields are static so the lookup callback can reach them through the class name.
     * Each new dialog reassigns them, so updates go to the most recently created dialog's views.
     */
    public static class BillDetailDialog extends Dialog {
        public static Button okButton;
        public static TextView nameText, dateText, amountText;
        public BillDetailDialog(Context context, int theme) {
            super(context, theme);
            setContentView(R.layout.bill_detail_dialog);
            okButton = (Button) findViewById(R.id.ok_btn);
            nameText = (TextView) findViewById(R.id.name);
            dateText = (TextView) findViewById(R.id.date);
            amountText = (TextView) findViewById(R.id.amount);
        }
    }

    /**
     * Sends {"Multi":{userId, operator, mobileNumber, tokenNumber}}, with the consumer number
     * travelling under "mobileNumber". The URL is http + server + "/" + folder + "/" + the
     * BillDetails resource.
     */
    private void fetchBillDetails() {
        JSONObject json = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("operator", operatorId);
            jsonObject.put("mobileNumber", consumerNumber);
            jsonObject.put("tokenNumber", tokenNumber);
            json.put("Multi", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String billDetailUrl = getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder)
                + "/" + getString(R.string.BillDetails);
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(billDetailUrl);
        builder.addJSONObjectBody(json);
        builder.addHeaders("Authentication", authKey);
        builder.setTag("test");
        builder.setPriority(Priority.MEDIUM);

        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply without "Multi" just closes the loading dialog and shows no message.
                    if (!response.has("Multi")) {
                        loadingDialog.cancel();
                        return;
                    }
                    JSONObject json = new JSONObject(response.toString());
                    JSONObject jsonMulti = json.getJSONObject("Multi");
                    String responseType = jsonMulti.getString("response");
                    final String message = jsonMulti.getString("Message");

                    if (responseType.equals("Success")) {
                        customerName = jsonMulti.getString("Customername");
                        dueDate = jsonMulti.getString("Duedate");
                        dueAmount = jsonMulti.getString("Dueamount");
                        BillDetailDialog.nameText.setText("Customer Name: " + customerName);
                        BillDetailDialog.dateText.setText("Due Date: " + dueDate);
                        BillDetailDialog.amountText.setText("Amount: \u20B9 " + dueAmount);
                        loadingDialog.cancel();
                        billDialog.show();

                    } else if (responseType.equals("Fail")) {
                        try {
                            loadingDialog.cancel();
                            showSnackbar(message);
                        } catch (Exception e) {

                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onError(ANError anError) {
                // Every transport error, whatever its cause, is reported as no connection.
                loadingDialog.cancel();
                try {
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Selects operators whose service-name column equals 'ELECTRICITY' and maps each row to the
     * keys "operatorId", "operatorName" and "imgUrl". The spinner listener and
     * OperatorSpinnerAdapter read those keys.
     */
    private void loadOperators() {
        operatorList.clear();
        String query = " SELECT * FROM operator WHERE " + OperatorColumns.COL_SERVICE_NAME
                + " = 'ELECTRICITY'";
        Cursor c = localDatabase.rawQuery(query, null);
        if (c != null) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getCount(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("operatorId", c.getString(c.getColumnIndex(OperatorColumns.COL_OPERATOR_ID)));
                    map.put("operatorName", c.getString(c.getColumnIndex(OperatorColumns.COL_OPERATOR_NAME)));
                    map.put("imgUrl", c.getString(c.getColumnIndex(OperatorColumns.COL_IMG_URL)));
                    operatorList.add(map);
                    c.moveToNext();
                }
            }
        }
        c.close();

        // With no rows, "Data not found." is shown and the spinner gets no adapter, so operatorId
        // stays null.
        if (operatorList.size() > 0) {
            showOperatorList();
        } else {
            showSnackbar("Data not found.");
        }
    }

    private void showOperatorList() {
        OperatorSpinnerAdapter adapter = new OperatorSpinnerAdapter(getContext(), operatorList);
        operatorSpinner.setAdapter(adapter);
    }

    /**
     * Uses the same envelope as the lookup, adding "amount" and "deviceId", the Android ID read in
     * onCreateView. The endpoint is the BillPayment resource.
     */
    private void payBill() {
        JSONObject json = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("operator", operatorId);
            jsonObject.put("mobileNumber", consumerNumber);
            jsonObject.put("amount", amount);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("tokenNumber", tokenNumber);
            json.put("Multi", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String payBillUrl = getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder)
                + "/" + getString(R.string.BillPayment);
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(payBillUrl);
        builder.addJSONObjectBody(json);
        builder.addHeaders("Authentication", authKey);
        builder.setTag("test");
        builder.setPriority(Priority.MEDIUM);

        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The loading dialog is cancelled first, so every response path, including the
                // early return without "Multi", closes it.
                loadingDialog.cancel();
                try {
                    if (!response.has("Multi")) {
                        return;
                    }
                    JSONObject json = new JSONObject(response.toString());
                    JSONObject jsonMulti = json.getJSONObject("Multi");
                    String responseType = jsonMulti.getString("response");
                    String message = jsonMulti.getString("Message");

                    if (responseType.equals("Success")) {
                        // Both balances are stored as received strings, and commit writes them
                        // synchronously before the labels update.
                        preferences.edit().putString("currentBalance", jsonMulti.getString("currentBalance").toString())
                                .putString("utilityBalance", jsonMulti.getString("utilityBalance").toString()).commit();
                        // Balances are shown with two decimals, so "1234.5" becomes "1234.50". If
                        // parsing fails, the catch below ends the handler; the preferences are
                        // already saved, but the labels, snackbar and navigation are skipped.
                        dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(jsonMulti.getString("currentBalance").toString())));
                        dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(jsonMulti.getString("utilityBalance").toString())));
                        // A screen left before the reply has no context and opens nothing.
                        if (getContext() == null) return;
                        showSnackbar(message);
                        ((Dashboard) getContext()).replaceFragment(new RetailerMenuFragment());
                        ((Dashboard) getContext()).fetchBalance();

                    } else if (responseType.equals("Fail")) {
                        try {
                            showSnackbar(message);
                        } catch (Exception e) {

                        }
                    }
                } catch (JSONException | NumberFormatException e) {

                }
            }

            @Override
            public void onError(ANError anError) {
                loadingDialog.cancel();
                try {
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {

                }
            }
        });
    }
}
