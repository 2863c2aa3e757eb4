/*
 * Runs the DTH recharge screen. It lists DTH operators from the local database in a spinner,
 * validates the customer id and amount, and posts either a customer-info lookup or a recharge
 * request. A spinner selection stores that operator's id and plan code, which the lookup, the
 * recharge and the browse-plans screen then read. A successful lookup fills a detail dialog held
 * through static view fields. A successful recharge saves and shows the new balances, then
 * switches the Dashboard to the retailer menu. Credentials come from the same shared preference
 * keys the complaint list uses.
 */
package app.melterix.recharge.fragment;

import android.app.Dialog;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.melterix.recharge.Activity.Browse_Plans;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DthFragment extends Fragment
{
    View rootView;
    Spinner operatorSpinner;

    Dashboard dashboard;
    Button submitButton;
    RelativeLayout browseLayout, offerLayout;
    SharedPreferences prefs;
    EditText numberField;
    /**
     * Static, so it refers to the amount field of the most recently created view and can be
     * reached through the class without an instance.
     */
    public static EditText amountField;

    /**
     * mobileNumber holds whatever is typed in the number field and is sent as the customer id.
     * operatorId and instantPayCode come from the spinner selection and stay null until one is
     * reported.
     */
    String userId, tokenNumber, authKey, mobileNumber, operatorId, amount, deviceId, instantPayCode;

    CustomDialog progressDialog;
    /**
     * Static, so every instance shares it. loadOperators clears and refills it, and spinner
     * positions index into it because the spinner adapter is built from this same list.
     */
    public static ArrayList<HashMap<String,String>> operatorList = new ArrayList<HashMap<String,String>>();
    DatabaseManager dbHelper;
    /**
     * Built once per view creation; its constructor also points DthDetailDialog's static view
     * fields at this dialog's views.
     */
    private DthDetailDialog detailDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_dth, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        detailDialog = new DthDetailDialog(getContext(),android.R.style.Theme_Translucent_NoTitleBar);

        operatorSpinner = (Spinner) rootView.findViewById(R.id.operator);
        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.rl);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        numberField = (EditText) rootView.findViewById(R.id.number);
        amountField = (EditText) rootView.findViewById(R.id.amount);
        browseLayout = (RelativeLayout) rootView.findViewById(R.id.browse);
        offerLayout = (RelativeLayout) rootView.findViewById(R.id.our_offer);
        progressDialog = new CustomDialog(getContext(),android.R.style.Theme_Translucent_NoTitleBar);
        dbHelper = new DatabaseManager(getContext());
        // Device id sent with each recharge request, read once per view creation.
        deviceId = AppUtils.getAndroidId(getContext());

        dashboard = ((Dashboard)getActivity());
        dashboard.headingText.setText("DTH Recharge");
        dashboard.headingText.setTextSize(16.0F);
        prefs = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = prefs.getString("userId", null);
        tokenNumber = prefs.getString("tokenNumber", null);
        authKey = prefs.getString("authoKey", null);

        // Fills the spinner from the local database before any click or selection listener is
        // attached.
        loadOperators();

        offerLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mobileNumber = numberField.getText().toString();
                AppUtils.hideKeyboard(getActivity());

                // The accepted length is 6 to 16 characters inclusive; for example, 5 characters
                // are rejected and 16 are accepted. Only the length is checked, not the
                // characters.
                if(mobileNumber.length() == 0)
                    showSnackbar("Please enter your mobile number.");
                else if(mobileNumber.length() < 6 || mobileNumber.length() > 16)
                    showSnackbar("Please enter a valid customer Id.");
                else if(AppUtils.isNetworkAvailable(getContext()))
                {
                    progressDialog.show();
                    fetchCustomerInfo();
                }
                else
                    showSnackbar("No Internet Connection.");
            }
        });

        // A position maps directly to an operatorList entry, since the spinner adapter wraps that
        // list.
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                operatorId =  operatorList.get(position).get("operatorId");
                instantPayCode =  operatorList.get(position).get("instantPayCode");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });

        browseLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the selected operator's plan code and a "dth" search tag to the plan
                // browser. The code is null if the spinner has not yet reported a selection.
                Intent intent = new Intent(getActivity(), Browse_Plans.class);
                intent.putExtra("PlanCode", instantPayCode);
                intent.putExtra("searchbar", "dth");
                startActivity(intent);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppUtils.hideKeyboard(getActivity());
                mobileNumber =  numberField.getText().toString();
                amount =  amountField.getText().toString();

                // The checks run in order and report only the first failure. The amount is checked
                // only for being empty, so any non-empty text is sent.
                if(mobileNumber.length() == 0)
                    showSnackbar("Please enter your customer Id.");
                else if(mobileNumber.length() < 6 || mobileNumber.length() > 16)
                    showSnackbar("Please enter a valid customer Id.");
                else if(amount.length() == 0)
                    showSnackbar("Please enter some amount.");
                else if(AppUtils.isNetworkAvailable(getContext()))
                {
                    progressDialog.show();
                    rechargeOperator();
                }
                else
                    showSnackbar("No Internet Connection.");
            }
        });
        return rootView;
    }

    /**
     * Same custom snackbar as the complaint list: the default text is hidden and a custom layout
     * is inserted at index 0 on the Dashboard's root layout.
     */
    private void showSnackbar(String message){

        final Snackbar snackBar = Snackbar.make(dashboard.rootLayout,"",Snackbar.LENGTH_LONG);
        FrameLayout snackBarView = (Snackbar.SnackbarLayout) snackBar.getView();
        ((TextView) snackBarView.findViewById(R.id.snackbar_text)).setVisibility(View.INVISIBLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        ImageView iv = (ImageView) view.findViewById(R.id.image);
        TextView tv = (TextView) view.findViewById(R.id.tv);
        tv.setText(message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        snackBarView.setPadding(10, 0, 0, 0);
        snackBarView.addView(view, 0);
        snackBar.show();
    }

    /**
     * A detail dialog whose views live in static fields, so the lookup reply handler reaches them
     * through the class. Each new instance overwrites those fields with its own views.
     */
    public static class DthDetailDialog extends Dialog
    {
        public static Button okButton;
        public static TextView nameView,balanceView,monthlyRechargeView,statusView,dateView,planView;

        public DthDetailDialog(Context context, int theme)
        {
            super(context, theme);
            // The content is set before the lookups, because findViewById on a dialog searches its
            // content view.
            setContentView(R.layout.dialog_dth_detail);

            nameView = (TextView) findViewById(R.id.name);
            dateView = (TextView) findViewById(R.id.date);
            balanceView = (TextView) findViewById(R.id.balance);
            monthlyRechargeView = (TextView) findViewById(R.id.monthly_rec);
            statusView = (TextView) findViewById(R.id.status);
            planView = (TextView) findViewById(R.id.plan);
            okButton = (Button) findViewById(R.id.ok_btn);
        }
    }

    /**
     * Sends the user id, selected operator, typed customer id and token under Multi, with the auth
     * key header, to the customer-info endpoint. Any reply or error closes the progress dialog.
     */
    private void fetchCustomerInfo()
    {
        JSONObject send_objectMAIN = new JSONObject();
        JSONObject send_object = new JSONObject();
        try
        {
            send_object.put("userId",userId);
            send_object.put("operator",operatorId);
            send_object.put("mobileNumber",mobileNumber);
            send_object.put("tokenNumber",tokenNumber);
            send_objectMAIN.put("Multi",send_object);
        }catch (JSONException e1)
        {e1.printStackTrace();}

        ANRequest.PostRequestBuilder jsonObjectRequest = AndroidNetworking.post(getString(R.string.http)+ getString(R.string.server)
                +"/"+ getString(R.string.folder) + "/" + getString(R.string.DthCusomerInfo));
        jsonObjectRequest.addJSONObjectBody(send_objectMAIN);
        jsonObjectRequest.addHeaders("Authentication",authKey);
        jsonObjectRequest.setTag("test");
        jsonObjectRequest.setPriority(Priority.MEDIUM);

        jsonObjectRequest.build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                progressDialog.cancel();
                try
                {
                    if(response.has("Multi"))
                    {
                        response = new JSONObject(response.toString());
                        JSONObject multi = response.getJSONObject("Multi");
                        String responseType = multi.getString("response");
                        // Message is read before the type check, so a reply without it goes to the
                        // JSONException handler even on Success, and no dialog or toast is shown.
                        String responseMessage = multi.getString("Message");

                        if(responseType.equals("Success"))
                        {

                            // Each record shows the dialog and writes the same six views, so with
                            // several records the last record's values stay visible. An empty
                            // array shows nothing at all.
                            JSONArray array = multi.getJSONArray("records");
                            JSONObject responseObject;
                            for(int i = 0; i < array.length();i++)
                            {
                                responseObject = array.getJSONObject(i);
                                String monthlyRecharge = responseObject.getString("MonthlyRecharge");
                                String balance = responseObject.getString("Balance");
                                String customerName = responseObject.getString("customerName");
                                String status = responseObject.getString("status");
                                String nextRechDate = responseObject.getString("NextRechargeDate");
                                String planname = responseObject.getString("planname");
                                progressDialog.cancel();
                                detailDialog.show();
                                DthDetailDialog.nameView.setText("Name - "+ customerName);
                                DthDetailDialog.balanceView.setText("Balance - "+balance);
                                DthDetailDialog.monthlyRechargeView.setText("Monthly Recharge - "+monthlyRecharge);
                                DthDetailDialog.statusView.setText("Status - "+status);
                                DthDetailDialog.dateView.setText("Recharge Date - "+nextRechDate);
                                DthDetailDialog.planView.setText("Plan - "+planname);
                                // The listener is set again for each record; it only dismisses
                                // this fragment's detail dialog.
                                DthDetailDialog.okButton.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        detailDialog.dismiss();
                                    }
                                });
                            }
                        }
                        else if(responseType.equals("Fail"))
                            AppUtils.showToast(getContext(),responseMessage,1000);
                    }
                }catch (JSONException e)
                {e.printStackTrace();}
            }

            @Override
            public void onError(ANError error)
            {
                // Any request error is reported as no connection. The try guards against the
                // fragment having lost its context before the error arrives.
                progressDialog.cancel();
                try
                {
                    showSnackbar("No Internet Connection.");
                }catch (Exception e){}
            }

        });
    }

    /**
     * Reads DTH rows from the operator table into operatorList, then either sets the spinner
     * adapter or shows a message when none are found.
     */
    private void loadOperators()
    {
        // Cleared first because the list is static and would otherwise still hold operators from
        // an earlier view.
        operatorList.clear();

        String query = " SELECT * FROM operator WHERE "
                + OperatorColumns.COL_SERVICE_NAME + " = 'DTH'";
        Cursor c = dbHelper.rawQuery(query, null);
        if (c != null)
        {
            // The first moveToNext moves onto row 0. The loop then reads getCount rows and
            // advances once per row, so 3 rows give 3 maps.
            if (c.moveToNext())
            {
                for (int i = 0; i < c.getCount(); i++)
                {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("operatorId", c.getString(c.getColumnIndex(OperatorColumns.COL_OPERATOR_ID)));
                    map.put("operatorName", c.getString(c.getColumnIndex(OperatorColumns.COL_OPERATOR_NAME)));
                    map.put("imgUrl", c.getString(c.getColumnIndex(OperatorColumns.COL_IMG_URL)));
                    map.put("instantPayCode", c.getString(c.getColumnIndex(OperatorColumns.COL_INSTANT_PAY_CODE)));
                    operatorList.add(map);
                    c.moveToNext();
                }
            }
        }
        c.close();

        // With no DTH operators the spinner keeps no adapter, so no selection sets operatorId.
        if(operatorList.size() > 0)
            setOperatorAdapter();
        else
            showSnackbar("Data not found.");
    }

    private void setOperatorAdapter()
    {
        OperatorSpinnerAdapter adapter = new OperatorSpinnerAdapter(getContext(),operatorList);
        operatorSpinner.setAdapter(adapter);
    }

    /**
     * Sends the user id, operator, customer id, amount, device id and token under Multi to the
     * recharge endpoint. The amount goes as the typed string.
     */
    private void rechargeOperator()
    {
        JSONObject send_objectMAIN = new JSONObject();
        JSONObject send_object = new JSONObject();
        try
        {
            send_object.put("userId",userId);
            send_object.put("operator",operatorId);
            send_object.put("mobileNumber",mobileNumber);
            send_object.put("amount",amount);
            send_object.put("deviceId",deviceId);
            send_object.put("tokenNumber",tokenNumber);
            send_objectMAIN.put("Multi",send_object);
        }catch (JSONException e1)
        {e1.printStackTrace();}

        ANRequest.PostRequestBuilder jsonObjectRequest = AndroidNetworking.post(getString(R.string.http)+ getString(R.string.server)
                +"/"+ getString(R.string.folder) + "/" + getString(R.string.OperatorRecharge));
        jsonObjectRequest.addJSONObjectBody(send_objectMAIN);
        jsonObjectRequest.addHeaders("Authentication",authKey);
        jsonObjectRequest.setTag("test");
        jsonObjectRequest.setPriority(Priority.MEDIUM);

        jsonObjectRequest.build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                progressDialog.cancel();
                try
                {
                    if(response.has("Multi"))
                    {
                        response = new JSONObject(response.toString());
                        JSONObject multi = response.getJSONObject("Multi");
                        String responseType = multi.getString("response");
                        String responseMessage = multi.getString("Message");
                        if(responseType.equals("Success"))
                        {
                            // Balances are committed to preferences and then shown to two
                            // decimals; for example, "500" is shown as "500.00". A non-numeric
                            // balance jumps to the catch below, skipping the success message and
                            // the move to the retailer menu.
                            prefs.edit()
                                    .putString("currentBalance", multi.getString("currentBalance").toString())
                                    .putString("utilityBalance", multi.getString("utilityBalance").toString())
                                    .commit();
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(multi.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(multi.getString("utilityBalance").toString())));

                            try
                            {
                                // The message is shown before navigating. The try keeps a failure
                                // here from stopping the switch to the retailer menu.
                                showSnackbar(responseMessage);
                            }catch (Exception e){}
                            // Return to the retailer menu after a successful recharge, unless the
                            // screen was left before the reply and has no context.
                            if (getContext() == null) return;
                            ((Dashboard)getContext()).showFragmentWithBackStack(new RetailerMenuFragment());
                            ((Dashboard)getContext()).clearBackStack();
                        }
                        else if(responseType.equals("Fail"))
                        {
                            try
                            {
                                showSnackbar(responseMessage);
                            }catch (Exception e){}
                        }
                    }
                }catch (JSONException | NumberFormatException e)
                {
                    // The text asks the user to check the recharge history, since a parse failure
                    // says nothing about whether the recharge was applied.
                    try
                    {
                        showSnackbar("Something went wrong. Please check the recharge history.");
                    }catch (Exception ignored){}
                }
            }

            @Override
            public void onError(ANError error)
            {
                // Only the progress dialog is closed before the message. Balances and the screen
                // are left as they were.
                progressDialog.cancel();
                try
                {
                    showSnackbar("No Internet Connection.");
                }catch (Exception e){}
            }

        });
    }
}
