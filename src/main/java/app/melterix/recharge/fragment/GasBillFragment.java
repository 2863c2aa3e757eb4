/*
 * Collects a consumer number and an amount for a gas bill and posts a recharge request to the
 * server for an operator chosen from the gas operators stored in the local database. onCreateView
 * binds the views and reads the user id, token and auth key from shared preferences. It then fills
 * the spinner through loadOperators and sets up the listeners. The spinner listener keeps
 * operatorId current, and the submit button validates the input before calling submitRecharge. A
 * success reply saves and shows the new balances and switches the dashboard to the retailer menu,
 * while failures and network errors are reported through showSnackbar.
 */
package app.melterix.recharge.fragment;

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

public class GasBillFragment extends Fragment {
    Dashboard dashboard;
    View rootView;
    /**
     * consumerNumber and amount are read from the text fields on each submit click, operatorId
     * comes from the spinner listener, and submitRecharge sends all of them.
     */
    String operatorId, consumerNumber, amount, deviceId;
    Button submitButton;
    EditText consumerNumberField, amountField;
    Spinner operatorSpinner;
    String userId, authKey, tokenNumber;
    SharedPreferences preferences;
    DatabaseManager database;

    /**
     * Static, so one list is shared by every instance of this class; loadOperators clears and
     * rebuilds it, and the spinner adapter is built on this same list.
     */
    public static ArrayList<HashMap<String, String>> operators = new ArrayList<HashMap<String, String>>();

    CustomDialog progressDialog;

    public GasBillFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_gas, container, false);

        // Replace the SERIF typeface with the bundled font
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        operatorSpinner = (Spinner) rootView.findViewById(R.id.operator);
        RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.rl);

        submitButton = (Button) rootView.findViewById(R.id.submit);
        consumerNumberField = (EditText) rootView.findViewById(R.id.consmer_no);
        amountField = (EditText) rootView.findViewById(R.id.amount);

        // Shown just before the request starts and cancelled at the start of both onResponse and
        // onError.
        progressDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        database = new DatabaseManager(getContext());
        deviceId = AppUtils.getAndroidId(getContext());

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Gas Bill");
        dashboard.headingText.setTextSize(16);

        // A missing key gives null; a null value put into a JSONObject drops that key, so the
        // request body then leaves out that field.
        preferences = getContext().getSharedPreferences("Mypreference", getContext().MODE_PRIVATE);

        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);

        loadOperators();

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into operators, which matches the spinner order
                // because setOperatorAdapter hands the same list to the adapter.
                operatorId = operators.get(position).get("operatorId");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                consumerNumber = consumerNumberField.getText().toString();
                amount = amountField.getText().toString();

                // Only emptiness is checked, in order: consumer number first, then amount. For
                // example, consumer "12345" with a blank amount shows "Please enter some amount."
                // and sends nothing.
                if (consumerNumber.length() == 0) {
                    showSnackbar("Please enter your consumer number.");
                } else if (amount.length() == 0) {
                    showSnackbar("Please enter some amount.");
                } else {
                    // The connectivity check runs only after both fields pass, so an offline
                    // device still gets the field messages first.
                    Boolean isInternetPresent = AppUtils.isNetworkAvailable(getContext());
                    if (isInternetPresent) {
                        progressDialog.show();
                        submitRecharge();
                    } else {
                        showSnackbar("No Internet Connection.");
                    }
                }
            }
        });

        return rootView;
    }

    private void showSnackbar(String msg) {
        // The snackbar is anchored to the activity's root layout rather than to this fragment's
        // view.
        Snackbar snackbarobj = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbarobj.getView();

        // Hide the default text and show a custom centered view instead
        TextView textView = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);

        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView imageView = (ImageView) snackView.findViewById(R.id.image);
        TextView textViewMsg = (TextView) snackView.findViewById(R.id.tv);
        textViewMsg.setText(msg);
        textViewMsg.setGravity(Gravity.CENTER);
        textViewMsg.setTextColor(Color.WHITE);

        snackbarLayout.setPadding(10, 0, 0, 0);
        // The custom message view is inserted at index 0, ahead of the hidden default text, with
        // 10 pixels of left padding.
        snackbarLayout.addView(snackView, 0);
        snackbarobj.show();
    }

    private void loadOperators() {
        operators.clear();
        // Selects only the operator rows whose service name column equals 'GAS'.
        String str = " SELECT * FROM operator WHERE " + OperatorColumns.COL_SERVICE_NAME + " = 'GAS'";
        Cursor cursor = database.rawQuery(str, null);
        if (cursor != null) {
            // The first moveToNext moves onto row 0, and the loop runs getCount times, advancing
            // after each row. With 3 rows, rows 0, 1 and 2 are read, and the last advance moves
            // past the end.
            if (cursor.moveToNext()) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("operatorId", cursor.getString(cursor.getColumnIndex(OperatorColumns.COL_OPERATOR_ID)));
                    map.put("operatorName", cursor.getString(cursor.getColumnIndex(OperatorColumns.COL_OPERATOR_NAME)));
                    map.put("imgUrl", cursor.getString(cursor.getColumnIndex(OperatorColumns.COL_IMG_URL)));
                    operators.add(map);
                    cursor.moveToNext();
                }
            }
        }

        cursor.close();

        // An empty result leaves the spinner without an adapter and shows "Data not found."; any
        // exception from the snackbar is swallowed.
        if (operators.size() > 0) {
            setOperatorAdapter();
        } else {
            try {
                showSnackbar("Data not found.");
            } catch (Exception e) {
            }

        }
    }

    private void setOperatorAdapter() {
        OperatorSpinnerAdapter adapter = new OperatorSpinnerAdapter(getContext(), operators);
        operatorSpinner.setAdapter(adapter);
    }

    private void submitRecharge() {
        // The body has the shape {"Multi": {...}}, and the consumer number goes under the key
        // "mobileNumber".
        JSONObject postData = new JSONObject();
        JSONObject json = new JSONObject();

        try {

            json.put("userId", userId);
            json.put("operator", operatorId);
            json.put("mobileNumber", consumerNumber);
            json.put("amount", amount);
            json.put("deviceId", deviceId);
            json.put("tokenNumber", tokenNumber);

            postData.put("Multi", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is built from string resources as http + server + "/" + folder + "/" +
        // OperatorRecharge.
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.OperatorRecharge));
        request.addJSONObjectBody(postData);
        // The auth key read from preferences travels in the "Authentication" header, not in the
        // body.
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();
                try {
                    // A reply without "Multi" ends quietly; the dialog is already cancelled, so
                    // the user sees no message.
                    if (!response.has("Multi")) {
                        return;
                    }

                    JSONObject multi = new JSONObject(response.toString()).getJSONObject("Multi");
                    String responseCode = multi.getString("response");
                    String message = multi.getString("Message");

                    // Only "Success" and "Fail" are handled; any other response code shows
                    // nothing.
                    if (responseCode.equals("Success")) {
                        // commit writes synchronously, so both balances are stored before the
                        // dashboard text is updated.
                        preferences.edit().putString("currentBalance", multi.getString("currentBalance").toString())
                                .putString("utilityBalance", multi.getString("utilityBalance").toString())
                                .commit();

                        // Each balance is parsed as a float and shown with two decimals, so
                        // "1234.5" becomes "1234.50". A non-numeric value throws
                        // NumberFormatException, which the outer catch swallows after the
                        // preferences have already been committed.
                        dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(multi.getString("currentBalance").toString())));
                        dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(multi.getString("utilityBalance").toString())));

                        try {
                            showSnackbar(message);
                        } catch (Exception e) {

                        }

                        // A screen left before the reply has no context and opens nothing.
                        if (getContext() == null) return;
                        showSnackbar(message);
                        ((Dashboard) getContext()).showFragmentWithBackStack(new RetailerMenuFragment());
                        ((Dashboard) getContext()).clearBackStack();

                    } else if (responseCode.equals("Fail")) {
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
                // A network error dismisses the dialog with a message. The entered values stay in
                // place.
                progressDialog.cancel();
                try {
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {

                }
            }
        });
    }

}
