/*
 * Sends a revert request for a mobile number and an amount against either the main balance or the
 * utility balance, then shows the balances the server returns. onCreateView reads the user id,
 * token and auth key from shared preferences, wires two tab buttons that set balanceType, and on
 * submit validates the inputs and calls revertBalance or revertUtilityBalance. Both methods post
 * the same JSON body under a "Multi" key to different endpoints. On a "Success" reply they write
 * the new balances to preferences, update the Dashboard text views and return to DashboardFragment
 * with the back stack cleared. The submit handler fills amount and mobileNumber before either
 * request method runs, because both methods read those fields.
 */
package app.complain;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class RevertBalanceFragment extends Fragment {
    EditText mobileInput, amountInput;
    Button submitButton;
    /**
     * Loaded once in onCreateView and stay null when the key is absent; Android's JSONObject.put
     * drops a key whose value is null, so a missing userId or tokenNumber is simply left out of
     * the body.
     */
    String userId,tokenNumber,authKey,mobileArgument;
    /**
     * Copied from the inputs by the submit handler just before a request, and read by the two
     * request methods when they build the body.
     */
    String amount, mobileNumber;
    CustomDialog progressDialog;
    RelativeLayout rootLayout;
    Dashboard dashboard;
    View rootView;
    SharedPreferences preferences;
    Button defaultTabButton,utilityTabButton;
    /**
     * Holds "default" or "utility"; set on creation and by the tab listeners, and picks the
     * endpoint the submit handler calls.
     */
    String  balanceType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.revert_balance, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        mobileInput = (EditText) rootView.findViewById(R.id.mobile);
        amountInput = (EditText) rootView.findViewById(R.id.amount);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        progressDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl);

        defaultTabButton = (Button) rootView.findViewById(R.id.defaulttab);
        utilityTabButton = (Button) rootView.findViewById(R.id.utility);

        preferences = getContext().getSharedPreferences("Mypreference", getContext().MODE_PRIVATE);
        userId=preferences.getString("userId",null);
        tokenNumber=preferences.getString("tokenNumber",null);
        authKey=preferences.getString("authoKey",null);


        // The default tab starts highlighted and balanceType starts as "default", so a submit
        // without touching the tabs reverts the main balance.
        defaultTabButton.setBackgroundResource(R.color.active);
        defaultTabButton.setTextColor(getResources().getColor(R.color.white));
        balanceType="default";

        // The host activity must be Dashboard, or this cast throws ClassCastException; its heading
        // and balance views are written directly from this fragment.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Revert Balance");
        dashboard.headingText.setTextSize(16);

        // With a "mob_no" argument the number is filled in and locked; a null value leaves the
        // field empty yet disabled, so submit then stops at "Please enter mobile number.".
        if(getArguments() != null){
            mobileArgument = getArguments().getString("mob_no");

            mobileInput.setText(mobileArgument);
            mobileInput.setEnabled(false);
        }

        // Each tab listener paints its own button active and the other white, then switches
        // balanceType; nothing is sent until submit.
        defaultTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                defaultTabButton.setBackgroundResource(R.color.active);
                defaultTabButton.setTextColor(getResources().getColor(R.color.white)) ;

                utilityTabButton.setBackgroundResource(R.color.white);
                utilityTabButton.setTextColor(getResources().getColor(R.color.validity)) ;

                balanceType="default";
            }

        });
        utilityTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                utilityTabButton.setBackgroundResource(R.color.active);
                utilityTabButton.setTextColor(getResources().getColor(R.color.white)) ;

                defaultTabButton.setBackgroundResource(R.color.white);
                defaultTabButton.setTextColor(getResources().getColor(R.color.validity)) ;
                balanceType="utility";
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are kept as raw text and only checked for emptiness, so the amount
                // reaches the server exactly as typed, for example "50.5".
                amount = amountInput.getText().toString();
                mobileNumber = mobileInput.getText().toString();

                AppUtils.hideKeyboard(getActivity());

                // Checks run in order (amount, then mobile, then network) and only the first
                // failure is shown.
                if (amount.length() == 0) {
                    showSnackbar("Please enter some amount.");

                } else if (mobileNumber.length() == 0) {
                    showSnackbar("Please enter mobile number.");

                } else {
                    if (AppUtils
                            .isNetworkAvailable(getContext())) {
                        // The dialog is shown before the call and cancelled in each callback of
                        // that request, so it stays up for the whole round trip.
                        if(balanceType.contentEquals("default") ) {
                            progressDialog.show();
                            revertBalance();
                        }
                        else if(balanceType.contentEquals("utility") ) {
                            progressDialog.show();
                            revertUtilityBalance();
                        }
                    } else {
                        showSnackbar("No Internet Connection");
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Builds a long snackbar on rootLayout whose own text is hidden and replaced by the
     * snackbar_custom view, which carries the message as centred white text.
     */
    private void showSnackbar(String message)
    {
        Snackbar snackbar = Snackbar
                .make(rootLayout, "", Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setPadding(10, 0, 0, 0);
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);

        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView image = (ImageView) snackView.findViewById(R.id.image);
        TextView textViewTop = (TextView) snackView.findViewById(R.id.tv);
        textViewTop.setText(message);
        textViewTop.setGravity(Gravity.CENTER);
        textViewTop.setTextColor(Color.WHITE);

        // Index 0 puts the custom view ahead of the hidden default text inside the snackbar
        // layout.
        layout.addView(snackView, 0);
        snackbar.show();

    }

    /**
     * Posts a revert of the main balance to the RevertBalance endpoint; the result arrives
     * asynchronously in the listener below.
     */
    private void revertBalance(){



        // Body shape is {"Multi": {"userId", "mobileNumber", "amount", "tokenNumber"}}; a
        // JSONException here only prints its trace, and the request still goes out with whatever
        // was added.
        JSONObject jsonBodyObj = new JSONObject();
        JSONObject multiObject = new JSONObject();

        try {
            multiObject.put("userId",userId);
            multiObject.put("mobileNumber",mobileNumber );
            multiObject.put("amount", amount);
            multiObject.put("tokenNumber",tokenNumber);

            jsonBodyObj.put("Multi", multiObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // URL is concatenated from string resources as http + server + "/" + folder + "/" +
        // endpoint name.
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http)+getString(R.string.server)+"/"+getString(R.string.folder)+"/"+getString(R.string.RevertBalance));
        request.addJSONObjectBody(jsonBodyObj);
        // authKey travels in an "Authentication" header, separate from the body.
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError apiError) {
                // handle error
                progressDialog.cancel();
                // Any request failure shows the no-connection message, and an exception raised
                // while showing it is ignored.
                try {
                    showSnackbar("No Internet Connection");
                } catch (Exception e) {
                }
            }
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();
                // A reply that comes after the user left this screen has nothing left to show.
                if (!isAdded())
                    return;
                try {

                    // A reply without a "Multi" object is dropped with no message, after the
                    // dialog has already closed.
                    if (!response.has("Multi"))
                        return;

                    // The reply is parsed again into a new object before "Multi" is read;
                    // "response" and "Message" are both required, and a missing one throws
                    // JSONException, which ends the handler silently.
                    JSONObject getObject = new JSONObject(response.toString());
                    JSONObject multiResponse = getObject.getJSONObject("Multi");
                    String responseStatus = multiResponse.getString("response");
                    String responseMessage = multiResponse.getString("Message");

                    // Only the exact strings "Success" and "Fail" are acted on; any other status
                    // leaves the screen as it is.
                    if (responseStatus.equals("Success")) {
                        // Both balances from the reply are stored as strings with a synchronous
                        // commit before the views change.
                        preferences.edit().
                                putString("currentBalance",multiResponse.getString("currentBalance").toString()).
                                putString("utilityBalance",multiResponse.getString("utilityBalance").toString()).
                                commit();

                        // Parsed as float and shown with two decimals, so "250.5" becomes
                        // "250.50"; a non-numeric value throws NumberFormatException, caught below
                        // after the preferences were already written.
                        dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(multiResponse.getString("currentBalance").toString())));
                        dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(multiResponse.getString("utilityBalance").toString())));

                        ((Dashboard)getContext()).showFragmentWithBackStack(new DashboardFragment());

                        // The message is shown after DashboardFragment has been requested; if
                        // showing it throws, the catch tries once more. clearBackStack runs after
                        // this block either way.
                        try {

                            showSnackbar(responseMessage);
                            progressDialog.cancel();

                        } catch (Exception e) {
                            showSnackbar(responseMessage);
                        }
                        ((Dashboard)getContext()).clearBackStack();
                    } else if (responseStatus.equals("Fail")) {

                        // On "Fail" only the server message is shown, and the form keeps its
                        // inputs for another try.
                        try {

                            showSnackbar(responseMessage);
                            progressDialog.cancel();

                        } catch (Exception e) {
                            showSnackbar(responseMessage);

                        }

                    }
                } catch (JSONException | NumberFormatException jsonException) {

                }

            }
        });

    }

    /**
     * Follows the same flow as revertBalance but posts to the UtilityBalanceRevert endpoint.
     */
    private void revertUtilityBalance(){



        JSONObject jsonBodyObj = new JSONObject();
        JSONObject multiObject = new JSONObject();

        try {
            multiObject.put("userId",userId);
            multiObject.put("mobileNumber",mobileNumber );
            multiObject.put("amount", amount);
            multiObject.put("tokenNumber",tokenNumber);

            jsonBodyObj.put("Multi", multiObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http)+getString(R.string.server)+"/"+getString(R.string.folder)+"/"+getString(R.string.UtilityBalanceRevert));
        request.addJSONObjectBody(jsonBodyObj);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError apiError) {
                // handle error
                progressDialog.cancel();
                try {
                    showSnackbar("No Internet Connection");
                } catch (Exception e) {
                }
            }
            @Override
            public void onResponse(JSONObject response) {
                // As in revertBalance, the dialog closes on every reply, whatever it holds.
                progressDialog.cancel();
                if (!isAdded())
                    return;
                try {

                    if (!response.has("Multi"))
                        return;

                    JSONObject getObject = new JSONObject(response.toString());
                    JSONObject multiResponse = getObject.getJSONObject("Multi");
                    String responseStatus = multiResponse.getString("response");
                    String responseMessage = multiResponse.getString("Message");

                    if (responseStatus.equals("Success")) {
                        // Only utilityBalance is read and stored here, so a reply without
                        // currentBalance still succeeds, and the main balance view is not touched.
                        preferences.edit().
                                putString("utilityBalance",multiResponse.getString("utilityBalance").toString()).
                                commit();

                        // Same two-decimal formatting as revertBalance; a non-numeric
                        // utilityBalance ends the handler after the preference was committed.
                        dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(multiResponse.getString("utilityBalance").toString())));

                        ((Dashboard)getContext()).showFragmentWithBackStack(new DashboardFragment());

                        // clearBackStack runs after this block whether or not showing the message
                        // threw.
                        try {

                            showSnackbar(responseMessage);
                            progressDialog.cancel();

                        } catch (Exception e) {
                            showSnackbar(responseMessage);
                        }
                        ((Dashboard)getContext()).clearBackStack();
                    } else if (responseStatus.equals("Fail")) {

                        // On "Fail" only the server message is shown, and the form keeps its
                        // inputs.
                        try {

                            showSnackbar(responseMessage);
                            progressDialog.cancel();

                        } catch (Exception e) {
                            showSnackbar(responseMessage);

                        }

                    }
                } catch (JSONException | NumberFormatException jsonException) {

                }

            }
        });

    }
}
