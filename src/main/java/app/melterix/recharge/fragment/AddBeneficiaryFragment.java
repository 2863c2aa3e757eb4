/*
 * Collects a new beneficiary's name, mobile number, account number and IFSC, checks them locally,
 * and posts them with the stored user id, token and remitter id to the beneficiary registration
 * endpoint. A Success reply shows the server's message and starts a second request for the
 * remitter's details. That request's beneficiary array replaces the contents of the shared static
 * RemitterMobileFragment.beneficiaryList before BeneficiaryListFragment is opened. A Fail reply to
 * it opens RemitterRegisterFragment instead. The preference values read in onCreateView feed both
 * requests, and the loading dialog shown on submit is cancelled in their callbacks.
 */
package app.melterix.recharge.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.database.CustomDialog;
import app.database.FontUtil;
import app.util.AppUtils;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBeneficiaryFragment extends Fragment {
    View rootView;
    EditText nameInput, mobileInput, accountInput, ifscInput;
    LinearLayout snackbarContainer, touchLayout;
    /**
     * Taken from the "remId" preference; fetchBeneficiaries rewrites that preference but not this
     * field, so a new value is only picked up when the view is created again.
     */
    String remitterId;
    Button submitButton;
    Dashboard dashboard;
    /**
     * Copied from the inputs on each submit click and read later by registerBeneficiary, so a
     * request sends the values current at the last click.
     */
    String beneficiaryName, beneficiaryMobile, beneficiaryAccount, beneficiaryIfsc;
    /**
     * Read once from the "Mypreference" store in onCreateView; any key that was never saved leaves
     * its field null.
     */
    String userId, tokenNumber, authKey;
    /**
     * Shown on submit and cancelled in the response and error callbacks of both requests.
     */
    CustomDialog loadingDialog;
    SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_beneficiary, container, false);
        nameInput = (EditText) rootView.findViewById(R.id.bname);
        mobileInput = (EditText) rootView.findViewById(R.id.mobile);
        accountInput = (EditText) rootView.findViewById(R.id.acc);
        ifscInput = (EditText) rootView.findViewById(R.id.ifsc);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        snackbarContainer = (LinearLayout) rootView.findViewById(R.id.rl);
        touchLayout = (LinearLayout) rootView.findViewById(R.id.ll);
        FontUtil.setDefaultFont(getActivity(), "SERIF", "fonts/sansserif.ttf");
        // The host activity must be Dashboard; any other host makes this cast throw
        // ClassCastException.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Add Beneficiary");
        dashboard.headingText.setTextSize(16);

        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        // "authoKey" supplies the value of the Authentication header sent with both requests.
        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId",null);
        tokenNumber = preferences.getString("tokenNumber",null);
        authKey = preferences.getString("authoKey",null);
        remitterId = preferences.getString("remId",null);

        // Returning true consumes every touch on this layout, so touching the background only
        // hides the keyboard and the event goes no further.
        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(getActivity());
                return true;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is read untrimmed, so a field holding only spaces counts as filled in.
                beneficiaryName = nameInput.getText().toString();
                beneficiaryMobile = mobileInput.getText().toString();
                beneficiaryAccount = accountInput.getText().toString();
                beneficiaryIfsc = ifscInput.getText().toString();

                AppUtils.hideKeyboard(getActivity());

                // Checks run in order and only the first failure is reported; e.g. name "Ravi",
                // mobile "98765" and account "1234" stop at the length check with the 10-digit
                // message. Mobile numbers longer than 10 characters pass, and nothing here checks
                // that they are digits.
                if(beneficiaryName.length() == 0){
                    showSnackbar("Please enter beneficiary name.");
                }else if(beneficiaryMobile.length() == 0){
                    showSnackbar("Please enter mobile number.");
                }else if(beneficiaryAccount.length() == 0){
                    showSnackbar("Please enter account number.");
                }else if(beneficiaryMobile.length() < 10){
                    showSnackbar("Mobile no. should be of 10 digits.");
                }else if(beneficiaryAccount.length() == 0){
                    showSnackbar("Please enter some amount.");
                }else if(beneficiaryIfsc.length() == 0){
                    showSnackbar("Please enter IFSC.");
                }else{
                    // The dialog is shown only after the network check passes, so the offline
                    // branch has no dialog to cancel.
                    if(AppUtils.isNetworkAvailable(getContext())){
                        loadingDialog.show();
                        registerBeneficiary();
                    }else{
                        showSnackbar("No Internet Connection.");
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Builds a Snackbar with empty text, hides its own text view, and puts the inflated
     * snackbar_custom view holding the message at index 0 of the snackbar layout. Calls made from
     * network callbacks are wrapped in try/catch, so a failure here does not stop the rest of the
     * callback.
     */
    private void showSnackbar(String message){
        Snackbar snackbar = Snackbar
                .make(snackbarContainer, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView text = (TextView) layout.findViewById(R.id.snackbar_text);
        text.setVisibility(View.INVISIBLE);
        View snackview = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        ImageView okImage = (ImageView) snackview.findViewById(R.id.image);
        TextView textview = (TextView) snackview.findViewById(R.id.tv);
        textview.setText(message);
        textview.setGravity(Gravity.CENTER);
        textview.setTextColor(Color.WHITE);
        // Left padding of 10 pixels; the other sides are set to zero.
        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackview, 0);
        snackbar.show();
    }

    /**
     * Wraps the fields in a "Multi" object, the envelope used by both requests and their replies,
     * and posts it to the BeneficiaryRegistration endpoint. It must run after the click handler
     * has filled the beneficiary fields.
     */
    private void registerBeneficiary(){
        JSONObject multi = null;
        JSONObject parent = new JSONObject();
        try {
            multi= new JSONObject();
            multi.put("userId", userId);
            multi.put("remitterId", remitterId);
            multi.put("beneficiaryName", beneficiaryName);
            multi.put("mobileNumber",beneficiaryMobile);
            multi.put("ifsc", beneficiaryIfsc);
            multi.put("accountNumber", beneficiaryAccount);
            multi.put("tokenNumber", tokenNumber);
            parent.put("Multi", multi);
        } catch (JSONException e) {
            // A JSONException is only printed, and the request still goes out with whatever was
            // put before it.
            e.printStackTrace();
        }
        // No slash is added between the http and server resources, so any separator between them
        // has to be inside those resource strings.
        String baseurl = getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.BeneficiaryRegistration);
        ANRequest.PostRequestBuilder request = AndroidNetworking
                .post(baseurl);
        request.addJSONObjectBody(parent);
        // The auth key travels in a header named Authentication, while the token number goes in
        // the body.
        request.addHeaders("Authentication", authKey);
        // Both requests in this fragment use the same tag, so cancelling by this tag would stop
        // either of them.
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        // On a network error the dialog is dismissed and a message is shown.
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                loadingDialog.cancel();
                try {
                    showSnackbar("No Internet Connection.");
                } catch(Exception e){

                }
            }

            @Override
            public void onResponse(org.json.JSONObject response) {
                loadingDialog.cancel();
                loadingDialog.cancel();
                // A screen left before the reply has nothing left to show.
                if (!isAdded()) return;
                try {
                    // The reply is parsed again from its string form. A missing "Multi",
                    // "response" or "Message" key throws JSONException, which is caught below and
                    // leaves the screen with no message.
                    JSONObject json = new JSONObject(response.toString());
                    JSONObject jsonob = json.getJSONObject("Multi");
                    String statuscode = jsonob.getString("response");
                    String statusmessage = jsonob.getString("Message");
                    // Only "Success" and "Fail" are acted on; any other status shows nothing, and
                    // the dialog has already been cancelled.
                    if(statuscode.equals("Success")){
                        try {
                            showSnackbar(statusmessage);
                        } catch(Exception e){

                        }

                        // The loading dialog was cancelled above and is not shown again, so the
                        // follow-up request runs without it.
                        fetchBeneficiaries();

                    }else if(statuscode.equals("Fail")){
                        try {
                            showSnackbar(statusmessage);
                        } catch(Exception e){

                        }
                    }
                } catch (JSONException e) {
                }
            }

            ;
        });
    }

    /**
     * Reloads the remitter's details using the static RemitterMobileFragment.remitterMobile,
     * rebuilds the shared beneficiary list from them and chooses the next screen from the reply's
     * status.
     */
    private void fetchBeneficiaries(){
        JSONObject parent = new JSONObject();
        JSONObject multi = null;

        try {
            multi = new JSONObject();
            multi.put("userId", userId);
            multi.put("remitterMobile", RemitterMobileFragment.remitterMobile);
            multi.put("tokenNumber", tokenNumber);
            parent.put("Multi", multi);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String baseurl = getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.RemitterDetails);

        ANRequest.PostRequestBuilder request = AndroidNetworking
                .post(baseurl);
        request.addJSONObjectBody(parent);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                loadingDialog.cancel();
            }

            @Override
            public void onResponse(org.json.JSONObject response) {
                loadingDialog.cancel();
                loadingDialog.cancel();

                // The list is emptied before the reply is parsed, so a Fail or malformed reply
                // leaves it empty rather than holding the old entries.
                if(RemitterMobileFragment.beneficiaryList != null){
                    RemitterMobileFragment.beneficiaryList.clear();
                }

                try {
                    JSONObject json = new JSONObject(response.toString());
                    JSONObject jsonob = json.getJSONObject("Multi");
                    String status = jsonob.getString("response");

                    if(status.equals("Success")){
                        JSONObject dataObj = jsonob.getJSONObject("data");
                        JSONObject remitterObj = dataObj.getJSONObject("remitter");
                        // The remitter id from the reply is stored under "remId" with a
                        // synchronous commit, so the next reader of that preference sees it.
                        String remId = remitterObj.getString("id");
                        preferences.edit().putString("remId", remId).commit();

                        JSONArray beneList = dataObj.getJSONArray("beneficiary");

                        // Each array element becomes a map with 11 string keys. getString throws
                        // on a missing key, which ends the loop, skips the navigation and leaves
                        // only the entries added before it.
                        for(int i=0;i<beneList.length();i++){
                            JSONObject beneficiaryObj = beneList.getJSONObject(i);
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("id", beneficiaryObj.getString("id"));
                            hm.put("name", beneficiaryObj.getString("name"));
                            hm.put("mobile", beneficiaryObj.getString("mobile"));
                            hm.put("account", beneficiaryObj.getString("account"));
                            hm.put("bank", beneficiaryObj.getString("bank"));
                            hm.put("status", beneficiaryObj.getString("status"));
                            hm.put("last_success_date", beneficiaryObj.getString("last_success_date"));
                            hm.put("last_success_name", beneficiaryObj.getString("last_success_name"));
                            hm.put("last_success_imps", beneficiaryObj.getString("last_success_imps"));
                            hm.put("ifsc", beneficiaryObj.getString("ifsc"));
                            hm.put("imps", beneficiaryObj.getString("imps"));

                            // beneficiaryList is static and shared; BeneficiaryListFragment reads it
                            // when its view is created, so it must be filled before the navigation
                            // below.
                            RemitterMobileFragment.beneficiaryList.add(hm);
                        }

                        Fragment fp = new BeneficiaryListFragment();
                        // getContext is null once the fragment is detached, so a late reply still
                        // fills the list but opens nothing.
                        if (getContext() == null) return;
                        ((Dashboard) getContext()).showFragmentWithBackStack(fp);



                    }else if(status.equals("Fail")){

                        // A Fail status from the details request sends the user to
                        // RemitterRegisterFragment rather than the list.
                        Fragment fp = new RemitterRegisterFragment();
                        if (getContext() == null) return;
                        ((Dashboard) getContext()).showFragmentWithBackStack(fp);
                    }
                } catch (JSONException e) {
                }
            }
        });

    }
}
