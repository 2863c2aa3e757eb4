/*
 * Sends balance from the user to a mobile number, from either the default wallet or the utility
 * wallet, chosen by two tab buttons. onCreateView loads the credentials from the "Mypreference"
 * preferences, selects the default tab, and installs the tab and submit listeners. selectedTab
 * holds the current choice. On submit, the field text is copied into fields; if an amount is
 * present and a network is available, the progress dialog is shown and one of two posting methods
 * runs. Both methods send the same JSON body to different endpoints. On "Success" they store and
 * display the new balances, open the dashboard screen and clear the back stack.
 */
package app.complain;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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

public class BalanceTransferFragment extends Fragment
{
    View rootView;
    Button submitButton, defaultTabButton, utilityTabButton;
    EditText mobileInput, amountInput, remarkInput;
    /**
     * requestId is sent as "0" in every request. selectedTab is null until onCreateView sets it to
     * "default", and afterwards it only ever holds "default" or "utility".
     */
    String amount, message, transferTo, tokenNumber,requestId="0",authKey,userId, selectedTab;
    SharedPreferences preferences;
    Dashboard dashboard;
    /**
     * The view that showSnackbar anchors to; it stays null until onCreateView runs.
     */
    RelativeLayout snackbarAnchor;
    CustomDialog progressDialog;

    public BalanceTransferFragment()
    {
    }

    /**
     * Makes a long snackbar, hides its stock text and inserts the inflated snackbar_custom view so
     * the given text appears centred in white. It needs snackbarAnchor and a context, so it only
     * works after onCreateView has run.
     */
    private void showSnackbar(String text)
    {
        Snackbar snackbar = Snackbar.make(snackbarAnchor, "", Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView image = (ImageView) snackView.findViewById(R.id.image);
        TextView textViewTop = (TextView) snackView.findViewById(R.id.tv);
        textViewTop.setText(text);
        textViewTop.setGravity(Gravity.CENTER);
        textViewTop.setTextColor(Color.WHITE);
        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackView, 0);
        snackbar.show();
    }

    /**
     * Posts {"Multi": {userId, transferTo, requestId, amount, message, tokenNumber}} with the auth
     * key in an "Authentication" header, to the endpoint named by the TransferBalance resource. On
     * success it updates both the current and the utility balance.
     */
    private void transferDefaultBalance()
    {
        JSONObject reqObj = new JSONObject();
        JSONObject reqObjMulti = new JSONObject();
        try
        {
            reqObjMulti.put("userId", userId);
            reqObjMulti.put("transferTo", transferTo);
            reqObjMulti.put("requestId", requestId);
            reqObjMulti.put("amount", amount);
            reqObjMulti.put("message", message);
            reqObjMulti.put("tokenNumber", tokenNumber);

            reqObj.put("Multi", reqObjMulti);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The URL is built from four string resources, the last three joined with "/".
        ANRequest.PostRequestBuilder mApi = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.TransferBalance));
        mApi.addJSONObjectBody(reqObj);
        mApi.addHeaders("Authentication",authKey);
        mApi.setTag("test");
        mApi.setPriority(Priority.MEDIUM);
        mApi.build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onError(ANError anError)
            {
                // On a network error the dialog is dismissed and a message is shown.
                progressDialog.cancel();
                try
                {
                    showSnackbar("No Internet Connection");
                }
                catch (Exception e){}
            }
            @Override
            public void onResponse(JSONObject response)
            {
                // Here the dialog is cancelled inside the Success and Fail branches, right after
                // the snackbar is shown, not at the top of the method.
                try
                {
                    if (response.has("Multi"))
                    {
                        // "Multi" must hold string fields "response" and "Message"; if either is
                        // missing, a JSONException ends the handling.
                        JSONObject resObj = new JSONObject(response.toString());
                        JSONObject resObjMulti = resObj.getJSONObject("Multi");
                        String responseTxt = resObjMulti.getString("response");
                        String responseMessage = resObjMulti.getString("Message");

                        if(responseTxt.equals("Success"))
                        {
                            // Both balances are saved as the returned strings, and commit writes
                            // them synchronously.
                            preferences.edit().putString("currentBalance", resObjMulti.getString("currentBalance").toString())
                                    .putString("utilityBalance", resObjMulti.getString("utilityBalance").toString())
                                    .commit();
                            // Shown with two decimals, so "250" becomes "250.00". A value that is
                            // not numeric throws NumberFormatException, caught below after the
                            // preferences have been saved.
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(resObjMulti.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(resObjMulti.getString("utilityBalance").toString())));
                            Fragment fragmentToShow = new DashboardFragment();
                            // A screen left before the reply has no context and opens nothing.
                            if (getContext() == null) return;
                            ((Dashboard) getContext()).showFragmentWithBackStack(fragmentToShow);
                            // The dashboard fragment is shown first, then the message, then the
                            // back stack is cleared, so that back does not return to this form.
                            try
                            {
                                showSnackbar(responseMessage);
                                progressDialog.cancel();
                            }
                            catch (Exception e){}
                            ((Dashboard) getContext()).clearBackStack();

                        }
                        else if (responseTxt.equals("Fail"))
                        {
                            try
                            {
                                showSnackbar(responseMessage);
                                progressDialog.cancel();
                            }
                            catch (Exception e){}
                        }

                    }


                }
                catch (JSONException | NumberFormatException e)
                {

                }

            }
        });
    }

    /**
     * Sends the same body as transferDefaultBalance, but to the endpoint named by the
     * UtilityBalanceTransfer resource. Only the utility balance is read back.
     */
    private void transferUtilityBalance()
    {
        JSONObject reqObj = new JSONObject();
        JSONObject reqObjMulti = new JSONObject();
        try
        {
            reqObjMulti.put("userId", userId);
            reqObjMulti.put("transferTo", transferTo);
            reqObjMulti.put("requestId", requestId);
            reqObjMulti.put("amount", amount);
            reqObjMulti.put("message", message);
            reqObjMulti.put("tokenNumber", tokenNumber);

            reqObj.put("Multi", reqObjMulti);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        ANRequest.PostRequestBuilder mApi = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.UtilityBalanceTransfer));
        mApi.addJSONObjectBody(reqObj);
        mApi.addHeaders("Authentication",authKey);
        mApi.setTag("test");
        mApi.setPriority(Priority.MEDIUM);
        mApi.build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onError(ANError anError)
            {
                // Any request failure closes the dialog and is reported as no connection, whatever
                // the error was.
                progressDialog.cancel();
                try
                {
                    showSnackbar("No Internet Connection");
                }
                catch (Exception e){}
            }
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    if (response.has("Multi"))
                    {
                        JSONObject resObj = new JSONObject(response.toString());
                        JSONObject resObjMulti = resObj.getJSONObject("Multi");
                        String responseTxt = resObjMulti.getString("response");
                        String responseMessage = resObjMulti.getString("Message");

                        if(responseTxt.equals("Success"))
                        {
                            // Only utilityBalance is stored here; the saved and displayed current
                            // balance are left as they were, and the reply needs no currentBalance
                            // field.
                            preferences.edit()
                                    .putString("utilityBalance", resObjMulti.getString("utilityBalance").toString())
                                    .commit();

                            // Two-decimal display, so "12.5" becomes "12.50"; a value that is not
                            // numeric is caught below.
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(resObjMulti.getString("utilityBalance").toString())));

                            Fragment fragmentToShow = new DashboardFragment();
                            // A screen left before the reply has no context and opens nothing.
                            if (getContext() == null) return;
                            ((Dashboard) getContext()).showFragmentWithBackStack(fragmentToShow);
                            try
                            {
                                showSnackbar(responseMessage);
                                progressDialog.cancel();
                            }
                            catch (Exception e){}
                            ((Dashboard) getContext()).clearBackStack();

                        }
                        else if (responseTxt.equals("Fail"))
                        {
                            try
                            {
                                showSnackbar(responseMessage);
                                progressDialog.cancel();
                            }
                            catch (Exception e){}
                        }

                    }


                }
                catch (JSONException | NumberFormatException e)
                {

                }

            }
        });
    }

    /**
     * Inflates balance_transfer, binds the inputs and tab buttons, sets the heading to "Send
     * Balance", and installs the listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {


        rootView = inflater.inflate(R.layout.balance_transfer, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        mobileInput = (EditText) rootView.findViewById(R.id.mobile);
        amountInput = (EditText) rootView.findViewById(R.id.amount);
        remarkInput = (EditText) rootView.findViewById(R.id.remark);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        progressDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        snackbarAnchor = (RelativeLayout) rootView.findViewById(R.id.rl);
        defaultTabButton = (Button) rootView.findViewById(R.id.defaulttab);
        utilityTabButton = (Button) rootView.findViewById(R.id.utility);


        // At start the default tab gets the active background and white text, matching what its
        // listener sets; the utility button keeps its layout colours.
        defaultTabButton.setBackgroundResource(R.color.active);
        defaultTabButton.setTextColor(getResources().getColor(R.color.white));
        selectedTab = "default";

        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId=preferences.getString("userId",null);
        tokenNumber=preferences.getString("tokenNumber",null);
        // The key is read as "authoKey" and sent as the "Authentication" header; an absent key
        // gives null.
        authKey=preferences.getString("authoKey",null);

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Send Balance");
        dashboard.headingText.setTextSize(16);



        // Each tab listener gives its own button the active colours, gives the other button white
        // with the validity text colour, and records the choice that submit reads.
        defaultTabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                defaultTabButton.setBackgroundResource(R.color.active);
                defaultTabButton.setTextColor(getResources().getColor(R.color.white));
                utilityTabButton.setBackgroundResource(R.color.white);
                utilityTabButton.setTextColor(getResources().getColor(R.color.validity));
                selectedTab = "default";


            }
        });


        utilityTabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                utilityTabButton.setBackgroundResource(R.color.active);
                utilityTabButton.setTextColor(getResources().getColor(R.color.white));
                defaultTabButton.setBackgroundResource(R.color.white);
                defaultTabButton.setTextColor(getResources().getColor(R.color.validity));
                selectedTab = "utility";
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Read again on each click into the fields that both transfer methods send.
                amount = amountInput.getText().toString();
                message = remarkInput.getText().toString();
                transferTo = mobileInput.getText().toString();
                AppUtils.hideKeyboard(getActivity());


                // Only the amount is checked, and only for being empty; the recipient and remark
                // may be blank and the amount is not checked to be numeric.
                if(amount.length() == 0)
                {
                    showSnackbar("Please enter some amount.");
                }
                else
                {
                    Boolean isInternetPresent = AppUtils.isNetworkAvailable(getContext());
                    if (isInternetPresent)
                    {
                        // Because selectedTab only ever holds "default" or "utility" here, exactly
                        // one branch runs, and each branch shows the dialog before its request.
                        if(selectedTab.contentEquals("default"))
                        {
                            progressDialog.show();
                            transferDefaultBalance();
                        }
                        else if(selectedTab.contentEquals("utility"))
                        {
                            progressDialog.show();
                            transferUtilityBalance();

                        }
                    }
                    else
                    {
                        showSnackbar("No Internet Connection");
                    }
                }
            }
        });
        return rootView;
    }
}
