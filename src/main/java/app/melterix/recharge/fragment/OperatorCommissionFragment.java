/*
 * Shows operator-wise recharge and commission amounts for a date range the user picks. Two date
 * pickers write dd-MM-yyyy text into the from and to fields. The search button clears the list,
 * requires both fields to be filled and calls loadCommissions, which posts the dates with the user
 * id and token read from shared preferences in onCreateView. A success reply refreshes the saved
 * and displayed balances and fills commissionList, which setCommissionAdapter binds to the
 * RecyclerView. "Fail" replies and network errors show a snackbar instead.
 */
package app.melterix.recharge.fragment;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.adapter.recharge.CommissionAdapter;
import app.database.CustomDialog;
import app.database.FontUtil;
import app.util.AppUtils;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatorCommissionFragment extends Fragment {
    Dashboard dashboard;
    View rootView;
    EditText fromDateField, toDateField;
    LinearLayout searchButton;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    CustomDialog progressDialog;

    String userId, authKey, tokenNumber;
    SharedPreferences preferences;

    /**
     * Cleared in onCreateView and on every search, filled by onResponse, and handed to each new
     * CommissionAdapter.
     */
    ArrayList<HashMap<String, String>> commissionList = new ArrayList<HashMap<String, String>>();

    public OperatorCommissionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.operator_commission, container, false);

        // Replace the SERIF typeface with the bundled font
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        fromDateField = (EditText) rootView.findViewById(R.id.from_);
        toDateField = (EditText) rootView.findViewById(R.id.to_);
        searchButton = (LinearLayout) rootView.findViewById(R.id.search);

        progressDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Operators Margin");
        dashboard.headingText.setTextSize(16);

        preferences = getContext().getSharedPreferences("Mypreference", getContext().MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);

        // Clearing here keeps rows left from an earlier view of this same fragment instance out of
        // the new list.
        if (commissionList != null) {
            commissionList.clear();
        }

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // There is one calendar per field, each starting at the current date. Each keeps the last
        // date picked, so reopening its picker starts from that date.
        final Calendar myCalendar = Calendar.getInstance();
        final Calendar myCalendar1 = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is stored
                // without adjustment.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setFromDate(myCalendar);
            }

        };
        final DatePickerDialog.OnDateSetListener date1 = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar1.set(Calendar.YEAR, year);
                myCalendar1.set(Calendar.MONTH, monthOfYear);
                myCalendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setToDate(myCalendar1);
            }

        };

        fromDateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                // The dialog opens at the date stored in myCalendar, which is today on the first
                // open.
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        toDateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                new DatePickerDialog(getContext(), date1, myCalendar1
                        .get(Calendar.YEAR), myCalendar1.get(Calendar.MONTH),
                        myCalendar1.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the list and rebinding the adapter empties the RecyclerView before
                // validation, so a rejected search also leaves the list blank.
                if (commissionList != null) {
                    commissionList.clear();
                    setCommissionAdapter();
                }
                // Only emptiness is checked; the order of the two dates is not compared.
                if (fromDateField.getText().toString().length() == 0 || toDateField.getText().toString().length() == 0) {
                    try {
                        showSnackbar("Please enter a valid date.");
                    } catch (Exception e) {
                    }
                } else {
                    progressDialog.show();
                    loadCommissions();
                }
            }
        });

        return rootView;
    }

    private void showSnackbar(String msg) {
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
        snackbarLayout.addView(snackView, 0);
        snackbarobj.show();
    }

    private void setCommissionAdapter(){
        CommissionAdapter adapter = new CommissionAdapter(getContext(), commissionList);
        recyclerView.setAdapter(adapter);
    }

    private void loadCommissions() {
        JSONObject postData = new JSONObject();
        JSONObject json = new JSONObject();

        try {

            json.put("userId", userId);
            // The dates are sent exactly as the fields show them: zero-padded day, month, then a
            // four-digit year, joined by dashes.
            json.put("fromDate", fromDateField.getText().toString());
            json.put("toDate", toDateField.getText().toString());
            json.put("tokenNumber", tokenNumber);

            postData.put("Multi", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is built from string resources as http + server + "/" + folder + "/" +
        // RechargeCommission.
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.RechargeCommission));
        request.addJSONObjectBody(postData);
        // The auth key goes in the "Authentication" header, as in the other requests of this app.
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();
                try {
                    // A reply without "Multi" returns silently, after the dialog has already been
                    // dismissed.
                    if (!response.has("Multi")) {
                        return;
                    }

                    JSONObject multi = new JSONObject(response.toString()).getJSONObject("Multi");
                    String responseCode = multi.getString("response");

                    if (responseCode.equals("Success")) {
                        // "data" is read before the balances, so a Success reply without it throws
                        // JSONException and leaves both balances untouched.
                        JSONArray rechargeArray = multi.getJSONArray("data");

                        preferences.edit().putString("currentBalance", multi.getString("currentBalance").toString())
                                .putString("utilityBalance", multi.getString("utilityBalance").toString())
                                .commit();

                        // The balance is parsed as a float and shown with two decimals, so "250"
                        // becomes "250.00"; a non-numeric value stops processing before any rows
                        // are added.
                        dashboard.balanceText.setText(String.format("%.2f",Float.parseFloat(multi.getString("currentBalance").toString())));
                        dashboard.utilityBalanceText.setText(String.format("%.2f",Float.parseFloat(multi.getString("utilityBalance").toString())));

                        // Every entry must have operatorName, rechargeAmount and commissionAmount.
                        // A missing key throws partway through the loop, so rows already added
                        // stay in the list but the adapter is never rebound.
                        for (int i = 0; i < rechargeArray.length(); i++) {
                            JSONObject rechargeJson = rechargeArray.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("operatorName", rechargeJson.getString("operatorName"));
                            map.put("rechargeAmount", rechargeJson.getString("rechargeAmount"));
                            map.put("commissionAmount", rechargeJson.getString("commissionAmount"));

                            commissionList.add(map);

                        }
                        // An empty "data" array skips rebinding, so the list stays blank from the
                        // clear done on the search click.
                        if (commissionList.size() > 0) {
                            setCommissionAdapter();
                        }

                    } else if (responseCode.equals("Fail")) {
                        // "Message" is read only for "Fail"; a Success reply needs no such key.
                        String message = multi.getString("Message");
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
                // A network error dismisses the dialog and shows a message.
                progressDialog.cancel();
                try {
                    showSnackbar("Something went wrong. Please try again.");
                } catch (Exception e) {
                }
            }
        });

    }

    private void setFromDate(Calendar myCalendar) {
        // Locale.US keeps the digits and the format stable whatever the device language; setToDate
        // uses the same pattern so both fields match.
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        fromDateField.setText(sdf.format(myCalendar.getTime()));
    }

    private void setToDate(Calendar myCalendar) {
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        toDateField.setText(sdf.format(myCalendar.getTime()));
    }
}
