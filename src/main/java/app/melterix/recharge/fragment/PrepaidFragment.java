/*
 * A prepaid mobile recharge screen shown inside Dashboard. It loads pre-paid operators from the
 * local database into a spinner, checks the entered number and amount, and posts a recharge
 * request to the server. onCreateView wires the views and reads userId, tokenNumber and authKey
 * from "Mypreference". loadOperators then fills the static operatorList, which the spinner
 * listener reads by position to set operatorId and instantPayCode. Submit shows loadingDialog and
 * calls submitRecharge; its asynchronous reply cancels the dialog and, on "Success", stores and
 * displays the new balances and switches the dashboard to RetailerMenuFragment.
 */
package app.melterix.recharge.fragment;

import android.content.Context;
import android.content.Intent;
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

import app.melterix.recharge.Activity.Browse_Plans;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.Activity.Offers;
import app.melterix.recharge.R;

import app.database.CustomDialog;
import app.database.DatabaseManager;
import app.database.FontUtil;
import app.database.OperatorColumns;
import app.util.AppUtils;
import app.adapter.recharge.OperatorSpinnerAdapter;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepaidFragment extends Fragment {
    EditText numberField;
    String mobileNumber;
    /**
     * Set only by the spinner's selection listener, so it stays null until a selection is
     * reported; the offer, browse and submit paths all send whatever value it holds at click time.
     */
    String operatorId;
    String amount;
    String instantPayCode;
    /**
     * Static, so it refers to the amount field of whichever instance of this fragment ran
     * onCreateView last.
     */
    public static EditText amountField;
    Button submitButton;
    String userId;
    String tokenNumber;
    RelativeLayout browseLayout;
    RelativeLayout offerLayout;
    CustomDialog loadingDialog;
    String authKey;
    /**
     * Static and shared by every instance. loadOperators clears and refills it, and spinner
     * positions index straight into it, so the adapter and this list must hold the same rows in
     * the same order.
     */
    public static ArrayList<HashMap<String, String>> operatorList = new ArrayList<>();
    DatabaseManager database;
    SharedPreferences prefs;
    Dashboard dashboard;
    View rootView;
    Spinner operatorSpinner;
    String deviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_prepaid, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        operatorSpinner = (Spinner) rootView.findViewById(R.id.operator);
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.rl);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        numberField = (EditText) rootView.findViewById(R.id.number);
        amountField = (EditText) rootView.findViewById(R.id.amount);
        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        browseLayout = (RelativeLayout) rootView.findViewById(R.id.browse);
        offerLayout = (RelativeLayout) rootView.findViewById(R.id.our_offer);
        database = new DatabaseManager(getContext());
        deviceId = AppUtils.getAndroidId(getContext());
        // The host activity must be a Dashboard; another host makes this cast throw
        // ClassCastException before any view is wired.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Prepaid Recharge");
        dashboard.headingText.setTextSize(16);
        // Missing keys read as null, and org.json drops a key whose put value is null, so a
        // missing userId or tokenNumber is simply absent from the request body.
        prefs = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = prefs.getString("userId", null);
        tokenNumber = prefs.getString("tokenNumber", null);
        authKey = prefs.getString("authoKey", null);
        // Must run after database and operatorSpinner are assigned, because it queries the one and
        // sets an adapter on the other.
        loadOperators();

        offerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = numberField.getText().toString();
                AppUtils.hideKeyboard(getActivity());
                // Only length is checked, not digits: an empty field is reported first, then
                // anything under 10 characters; 11 or more characters pass.
                if (mobileNumber.length() == 0) {
                    showMessage("Please enter your mobile number.");
                } else if (mobileNumber.length() < 10) {
                    showMessage("Mobile no. should be of 10 digits.");
                } else {
                    Boolean b = AppUtils.isNetworkAvailable(getContext());
                    if (b) {
                        // Opens offers without requiring a recharge amount, passing the number,
                        // the selected operator id and "prepaid" as the request source.
                        Intent i = new Intent(getActivity(), Offers.class);
                        i.putExtra("mobile_no", mobileNumber);
                        i.putExtra("operator_id", operatorId);
                        i.putExtra("requestFrom", "prepaid");
                        startActivity(i);
                    } else {
                        showMessage("No Internet Connection.");
                    }


                }
            }
        });
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built from operatorList itself, so position 2 is the third row
                // returned by the PRE-PAID query.
                operatorId = operatorList.get(position).get("operatorId");
                instantPayCode = operatorList.get(position).get("instantPayCode");

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        browseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No input checks here; PlanCode is the selected operator's instantPayCode, or
                // null if nothing has been selected.
                Intent i = new Intent(getActivity(), Browse_Plans.class);
                i.putExtra("PlanCode", instantPayCode);
                i.putExtra("searchbar", "prepaid");
                startActivity(i);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = numberField.getText().toString();
                amount = amountField.getText().toString();
                AppUtils.hideKeyboard(getActivity());
                // Checks run in order (number empty, number short, amount empty), and only the
                // first failure is shown; the amount's content is not checked beyond being
                // non-empty.
                if (mobileNumber.length() == 0) {
                    showMessage("Please enter your mobile number.");
                } else if (mobileNumber.length() < 10) {
                    showMessage("Mobile no. should be of 10 digits.");
                } else if (amount.length() == 0) {
                    showMessage("Please enter some amount.");
                } else {
                    Boolean b = AppUtils.isNetworkAvailable(getContext());
                    if (b) {
                        // The dialog is shown before the request starts, and both the response and
                        // error callbacks cancel it.
                        loadingDialog.show();
                        submitRecharge();
                    } else {
                        showMessage("No Internet Connection.");
                    }
                }
            }
        });
        return rootView;
    }


    /**
     * Builds a snackbar anchored on the dashboard's root layout with an empty built-in text.
     * Duration 0 is Snackbar.LENGTH_LONG.
     */
    private void showMessage(String msg) {
        Snackbar snackbar = Snackbar
                .make(dashboard.rootLayout, "", 0);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView mainTextView = (TextView) layout.findViewById(R.id.snackbar_text);
        // The built-in text view is hidden but kept in the layout, so the custom view added at
        // index 0 sits beside it.
        mainTextView.setVisibility(View.INVISIBLE);


        // Inflate our custom view
        View snackView = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        // Configure the view
        ImageView imageView = (ImageView) snackView.findViewById(R.id.image);
        TextView textView = (TextView) snackView.findViewById(R.id.tv);
        textView.setText(msg);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        layout.setPadding(10, 0, 0, 0);

        // Add the view to the Snackbar's layout
        layout.addView(snackView, 0);
        // Show the Snackbar
        snackbar.show();
    }

    private void loadOperators() {
        operatorList.clear();
        // The filter is a fixed literal, so no user input reaches this SQL.
        String selectQuery = " SELECT * FROM operator WHERE " + OperatorColumns.COL_SERVICE_NAME + " = 'PRE-PAID'";

        Cursor mCursor = database.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (mCursor != null && mCursor.moveToNext()) {
            // The earlier moveToNext already placed the cursor on row 0, so each pass reads the
            // current row and then advances. With 3 rows it reads rows 0, 1 and 2, and the loop
            // stops at i = 3.
            for (int i = 0; i < mCursor.getCount(); i++) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("operatorId", mCursor.getString(mCursor.getColumnIndex(OperatorColumns.COL_OPERATOR_ID)));
                hashMap.put("operatorName", mCursor.getString(mCursor.getColumnIndex(OperatorColumns.COL_OPERATOR_NAME)));
                hashMap.put("imgUrl", mCursor.getString(mCursor.getColumnIndex(OperatorColumns.COL_IMG_URL)));
                hashMap.put("instantPayCode", mCursor.getString(mCursor.getColumnIndex(OperatorColumns.COL_INSTANT_PAY_CODE)));
                operatorList.add(hashMap);
                mCursor.moveToNext();

            }
        }
        mCursor.close();
        // With no rows the spinner never gets an adapter, so no selection is reported and
        // operatorId and instantPayCode stay null.
        if (operatorList.size() > 0) {
            showOperators();
        } else {
            showMessage("Data not found.");
        }
    }

    private void showOperators() {
        OperatorSpinnerAdapter adapter = new OperatorSpinnerAdapter(getContext(), operatorList);
        operatorSpinner.setAdapter(adapter);
    }

    private void submitRecharge() {

        // The request body has the shape {"Multi": {userId, operator, mobileNumber, amount,
        // deviceId, tokenNumber}}, with every value sent as a string.
        JSONObject json = new JSONObject();
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("userId", userId);
            mainObj.put("operator", operatorId);
            mainObj.put("mobileNumber", mobileNumber);
            mainObj.put("amount", amount);
            mainObj.put("deviceId", deviceId);
            mainObj.put("tokenNumber", tokenNumber);
            json.put("Multi", mainObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is the http, server, folder and OperatorRecharge string resources joined as
        // http+server+"/"+folder+"/"+endpoint, and authKey is sent in the "Authentication" header.
        ANRequest apiRequest = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server)
                + "/" + getString(R.string.folder) + "/" + getString(R.string.OperatorRecharge))
                .addJSONObjectBody(json)
                .addHeaders("Authentication", authKey)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build();

        apiRequest.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.cancel();
                try {
                    // A reply without "Multi" returns after the dialog has closed, so the user
                    // sees no message.
                    if (!response.has("Multi")) {
                        return;
                    }
                    JSONObject json = new JSONObject(response.toString());
                    JSONObject reader = json.getJSONObject("Multi");
                    String status = reader.getString("response");
                    String msg = reader.getString("Message");
                    // Status matching is exact and case-sensitive. Any value other than "Success"
                    // or "Fail" shows nothing.
                    if (status.equals("Success")) {
                        // The balances are written with commit before they are parsed. A
                        // non-numeric balance is therefore still stored, and parsing then jumps to
                        // the catch below.
                        prefs.edit().putString("currentBalance", reader.getString("currentBalance").toString())
                                .putString("utilityBalance", reader.getString("utilityBalance").toString()).commit();
                        // The value is formatted to two decimals, so "1234.5" displays as
                        // "1234.50".
                        dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(reader.getString("currentBalance").toString())));
                        dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(reader.getString("utilityBalance").toString())));
                        // showMessage needs a live context for LayoutInflater.from and an attached
                        // dashboard, so failures here are swallowed and the navigation below still
                        // runs.
                        try {
                            showMessage(msg);
                        } catch (Exception e) {
                        }
                        // This shadows the field. The context is the hosting Dashboard, or null
                        // once the screen has been left, and then nothing is opened.
                        Dashboard dashboard = (Dashboard) getContext();
                        if (dashboard == null) return;
                        // The new fragment is shown first and the back stack is cleared
                        // afterwards, in that order.
                        dashboard.showFragmentWithBackStack(new RetailerMenuFragment());
                        dashboard.clearBackStack();
                    } else if (status.equals("Fail")) {
                        try {
                            showMessage(msg);
                        } catch (Exception e) {
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    // This catches missing keys and non-numeric balances. The recharge may already
                    // have gone through on the server, so the user is pointed to the history
                    // instead of being asked to retry.
                    try {
                        showMessage("Something went wrong. Please check the recharge history.");
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onError(ANError error) {
                // A network error closes the dialog and tells the user.
                loadingDialog.cancel();
                // showMessage can throw when the fragment has lost its context, so the error
                // notice is best-effort.
                try {
                    showMessage("No Internet Connection.");
                } catch (Exception e) {
                }
            }
        });
    }
}
