/*
 * Transfers an amount to a mobile number from either the recharge balance or the utility balance,
 * optionally tied to a request id passed in as an argument. onCreateView loads credentials from
 * preferences, prefills and locks the recipient when arguments are given, and wires two tabs that
 * set the static transferMode. On submit it blocks touches on the activity window, shows a
 * progress dialog and calls transferBalance or transferUtilityBalance, which post the same JSON
 * body to different endpoints. Each success callback first closes the dialog and lifts the touch
 * block. On a "Success" reply it then stores and shows the new balances and returns to
 * DashboardFragment with the back stack cleared.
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
import android.view.WindowManager;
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

public class SendBalanceFragment extends Fragment {
    EditText mobileInput, amountInput, remarkInput;
    Button submitButton, defaultTabButton, utilityTabButton;
    String userId,tokenNumber,authKey;
    /**
     * requestId starts as "0" so the body always carries one; transferTo first holds the argument
     * value and is then overwritten by the recipient read at submit.
     */
    String amount, remark, transferTo, requestId = "0", initialAmount;
    CustomDialog progressDialog;
    RelativeLayout rootLayout;
    /**
     * Being static, one value is shared by every instance of this fragment; each onCreateView
     * resets it to "Recharge", and the tabs switch it between "Recharge" and "Utility".
     */
    public static  String transferMode;
    Dashboard dashboard;
    View rootView;
    SharedPreferences preferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_send_bal, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        mobileInput = (EditText) rootView.findViewById(R.id.mobile);
        amountInput = (EditText) rootView.findViewById(R.id.amount);
        remarkInput = (EditText) rootView.findViewById(R.id.remark);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        progressDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl);
        defaultTabButton = (Button) rootView.findViewById(R.id.defaulttab);
        utilityTabButton = (Button) rootView.findViewById(R.id.utility);


        // The recharge tab starts highlighted to match the initial transferMode set just below.
        defaultTabButton.setBackgroundResource(R.color.active);
        defaultTabButton.setTextColor(getResources().getColor(R.color.white));

        transferMode="Recharge";

        // userId, tokenNumber and the "authoKey" value are read once here and stay null if absent;
        // a null body value leaves its key out of the JSON object.
        preferences = getContext().getSharedPreferences("Mypreference", getContext().MODE_PRIVATE);
        userId=preferences.getString("userId",null);
        tokenNumber=preferences.getString("tokenNumber",null);
        authKey=preferences.getString("authoKey",null);
        // The host must be Dashboard; its window and balance views are used later from the request
        // callbacks.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Send Balance");
        dashboard.headingText.setTextSize(16);


        // Arguments prefill the recipient and the amount, but only the recipient is locked, so the
        // amount can still be edited before sending; a missing "amt" leaves the amount field
        // empty.
        if(getArguments() != null){
            transferTo = getArguments().getString("mob_no");
            requestId = getArguments().getString("req_id");
            initialAmount = getArguments().getString("amt");

            // getString returns null for a missing "req_id", so this restores the "0" default when
            // arguments exist without one.
            if (requestId == null)
                requestId = "0";

            mobileInput.setText(transferTo);
            amountInput.setText(initialAmount);
            mobileInput.setEnabled(false);
        }

        // Each tab paints itself active and the other white, then sets transferMode; the choice
        // only matters when submit is pressed.
        defaultTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                defaultTabButton.setBackgroundResource(R.color.active);
                defaultTabButton.setTextColor(getResources().getColor(R.color.white)) ;

                utilityTabButton.setBackgroundResource(R.color.white);
                utilityTabButton.setTextColor(getResources().getColor(R.color.validity)) ;

                transferMode="Recharge";
            }
        });
        utilityTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                utilityTabButton.setBackgroundResource(R.color.active);
                utilityTabButton.setTextColor(getResources().getColor(R.color.white)) ;

                defaultTabButton.setBackgroundResource(R.color.white);
                defaultTabButton.setTextColor(getResources().getColor(R.color.validity)) ;
                transferMode="Utility";
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Inputs are read fresh at every submit into the fields that the transfer methods
                // put into the body.
                amount = amountInput.getText().toString();
                remark = remarkInput.getText().toString();
                transferTo = mobileInput.getText().toString();

                AppUtils.hideKeyboard(getActivity());

                // Only an empty amount is rejected here; the recipient and the remark are sent as
                // typed, empty values included.
                if (amount.length() == 0) {
                    showSnackbar("Please enter some amount.");

                } else {
                    if (AppUtils
                            .isNetworkAvailable(getContext())) {
                        // The branch picks the endpoint; in both, the dialog and
                        // FLAG_NOT_TOUCHABLE are set before the request, and each callback of that
                        // request clears them, so the window takes no touches until a reply or an
                        // error arrives.
                        if(transferMode.contentEquals("Recharge") ) {
                            progressDialog.show();
                            // block touches while the transfer is running
                            getActivity().getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            transferBalance();
                        }
                        else if(transferMode.contentEquals("Utility") ) {
                            progressDialog.show();
                            getActivity().getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            transferUtilityBalance();
                        }
                    } else {
                        showSnackbar("No Internet Connection.");
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Shows the message in the snackbar_custom view laid over the hidden default snackbar text,
     * anchored to rootLayout, with padding 10 on the left.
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

        layout.addView(snackView, 0);
        snackbar.show();

    }

    /**
     * Posts a transfer from the recharge balance to the TransferBalance endpoint; the reply is
     * handled asynchronously below.
     */
    private void transferBalance(){



        // Body shape is {"Multi": {"userId", "transferTo", "requestId", "amount", "message",
        // "tokenNumber"}}, with the remark sent as "message"; a JSONException only prints its
        // trace.
        JSONObject jsonBodyObj = new JSONObject();
        JSONObject multiObject = new JSONObject();

        try {
            multiObject.put("userId",userId);
            multiObject.put("transferTo",transferTo );
            multiObject.put("requestId", requestId);
            multiObject.put("amount", amount);
            multiObject.put("message", remark);
            multiObject.put("tokenNumber",tokenNumber);

            jsonBodyObj.put("Multi", multiObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // URL is built from string resources as http + server + "/" + folder + "/" + endpoint
        // name, and authKey goes in the "Authentication" header.
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http)+getString(R.string.server)+"/"+getString(R.string.folder)+"/"+getString(R.string.TransferBalance));
        request.addJSONObjectBody(jsonBodyObj);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);
        // On error only the dialog and the touch block are undone; no message is shown to the
        // user.
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError apiError) {
                // handle error
                progressDialog.cancel();
                // Restores touch input after a failed request, matching the flag set on submit. The
                // window is reached through dashboard, as the user may have left this screen by
                // then.
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
            @Override
            public void onResponse(JSONObject response) {
                // Dialog and touch flag are undone before the isAdded check, so the window becomes
                // usable again even when the reply arrives late.
                progressDialog.cancel();
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // A reply that comes after the user left this screen has nothing left to show.
                if (!isAdded())
                    return;
                try {

                    // A reply without "Multi" is dropped silently once the screen has been
                    // unblocked.
                    if (!response.has("Multi"))
                        return;

                    // "response" and "Message" are both required; a missing one throws
                    // JSONException, which ends the handler without a message.
                    JSONObject getObject = new JSONObject(response.toString());
                    JSONObject multiResponse = getObject.getJSONObject("Multi");
                    String responseStatus = multiResponse.getString("response");
                    String responseMessage = multiResponse.getString("Message");

                    // Only "Success" and "Fail" are handled; any other status changes nothing on
                    // screen.
                    if (responseStatus.equals("Success")) {

                        // Both balances are committed synchronously before the Dashboard views are
                        // updated.
                        preferences.edit().
                                putString("currentBalance",multiResponse.getString("currentBalance").toString()).
                                putString("utilityBalance",multiResponse.getString("utilityBalance").toString()).
                                commit();

                        // Float parse with two decimals, so "1000" shows as "1000.00"; a
                        // non-numeric value throws NumberFormatException after the preferences
                        // were written, and the navigation below is skipped.
                        dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(multiResponse.getString("currentBalance").toString())));
                        dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(multiResponse.getString("utilityBalance").toString())));

                        ((Dashboard)getContext()).showFragmentWithBackStack(new DashboardFragment());


                        // clearBackStack sits inside this try, so if showing the message throws,
                        // the catch shows it again and the back stack is left as it is.
                        try {

                            showSnackbar(responseMessage);

                            ((Dashboard)getContext()).clearBackStack();

                        } catch (Exception e) {
                            showSnackbar(responseMessage);
                        }
                    } else if (responseStatus.equals("Fail")) {

                        // On "Fail" only the server message is shown; the inputs and the chosen
                        // tab stay for a retry.
                        try {

                            showSnackbar(responseMessage);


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
     * Follows the same flow as transferBalance but posts to the UtilityBalanceTransfer endpoint
     * and on success updates only the utility balance.
     */
    private void transferUtilityBalance(){



        JSONObject jsonBodyObj = new JSONObject();
        JSONObject multiObject = new JSONObject();

        try {
            multiObject.put("userId",userId);
            multiObject.put("transferTo",transferTo );
            multiObject.put("requestId", requestId);
            multiObject.put("amount", amount);
            multiObject.put("message", remark);
            multiObject.put("tokenNumber",tokenNumber);

            jsonBodyObj.put("Multi", multiObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http)+getString(R.string.server)+"/"+getString(R.string.folder)+"/"+getString(R.string.UtilityBalanceTransfer));
        request.addJSONObjectBody(jsonBodyObj);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            // As in transferBalance, an error only lifts the touch block and closes the dialog,
            // without any message.
            @Override
            public void onError(ANError apiError) {
                // handle error
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                progressDialog.cancel();
            }
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();
                // Unblocking happens before the isAdded check, so a late reply still restores
                // touch input on the Dashboard window.
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // A reply that comes after the user left this screen has nothing left to show.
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
                        // Only utilityBalance is required and stored, so the recharge balance view
                        // keeps its previous value.
                        preferences.edit().
                                putString("utilityBalance",multiResponse.getString("utilityBalance").toString()).
                                commit();

                        // Formatted to two decimals like the recharge path; a non-numeric value
                        // stops the handler before navigation.
                        dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(multiResponse.getString("utilityBalance").toString())));

                        ((Dashboard)getContext()).showFragmentWithBackStack(new DashboardFragment());


                        // As in transferBalance, a throw while showing the message skips
                        // clearBackStack and shows the message once more.
                        try {

                            showSnackbar(responseMessage);

                            ((Dashboard)getContext()).clearBackStack();

                        } catch (Exception e) {
                            showSnackbar(responseMessage);
                        }
                    } else if (responseStatus.equals("Fail")) {

                        // On "Fail" the server message is shown and the inputs remain for another
                        // try.
                        try {

                            showSnackbar(responseMessage);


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
