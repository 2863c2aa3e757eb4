/*
 * Binds a list of beneficiary maps to RecyclerView rows and runs the server calls behind each
 * row's buttons: verify, resend OTP, delete, validate and transfer. Each call nests its fields
 * under a "Multi" JSON object and posts it, with the stored auth key, to a URL built from string
 * resources. It then reads Multi.response as "Success" or "Fail" and shows Multi.Message in a
 * custom snackbar on BeneficiaryListFragment.rootLayout. Verify, resend, delete and transfer
 * clicks go to separate listener classes, which record selectedId, reuse the one OtpDialog by
 * rebinding its static buttons, and call back into this adapter when the user confirms. A
 * confirmed delete reloads the whole list through fetchRemitterDetails and replaces the screen.
 */
package app.adapter.recharge;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.database.CustomDialog;
import app.database.FontUtil;
import app.melterix.recharge.fragment.BeneficiaryListFragment;
import app.melterix.recharge.fragment.RemitterMobileFragment;
import app.melterix.recharge.fragment.RemitterRegisterFragment;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;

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

/**
 * Keeps request state between a row click and its dialog's confirm: selectedId, selectedAccount
 * and selectedIfsc are written on click and read when OK is pressed, so a second click before
 * confirming overwrites the first row's values.
 */
public class BeneficiaryAdapter extends RecyclerView.Adapter<BeneficiaryAdapter.BeneficiaryViewHolder> {

    /**
     * Used for string resources, preferences and dialogs; fetchRemitterDetails casts it to
     * Dashboard, so that path needs an adapter built with a Dashboard.
     */
    Context context;
    /**
     * Static, so each new adapter replaces the list seen here by every instance and by the
     * listener classes; entries are maps with keys such as id, name, mobile, account, ifsc and
     * status.
     */
    public static ArrayList<HashMap<String,String>> beneficiaries;
    SharedPreferences prefs;
    /**
     * Copied from preferences once, in the constructor, and null when never stored; later changes
     * to those preferences are not seen by this adapter.
     */
    String userId,tokenNumber;
    /**
     * remitterId is not refreshed when fetchRemitterDetails saves a new remId; only an adapter
     * built afterwards reads the new value.
     */
    String authKey,remitterId;
    /**
     * Beneficiary id chosen by the last verify, resend, delete or transfer click; the confirm
     * listeners read it back, so it must be set before the OTP dialog's OK is handled.
     */
    String selectedId;
    /**
     * Account and IFSC of the row whose validate button was pressed last, read only when the
     * validate dialog's OK is clicked.
     */
    String selectedAccount, selectedIfsc;
    /**
     * One OTP dialog for all four flows; each flow sets its heading and rebinds its static buttons
     * before use.
     */
    OtpDialog otpDialog;
    /**
     * Shown before each request and cancelled first thing in every response and error callback.
     */
    CustomDialog progressDialog;
    private ValidateDialog validateDialog;

    /**
     * Building the two dialogs reassigns their static view fields, so the newest adapter's dialogs
     * are the ones every listener binds to.
     */
    public BeneficiaryAdapter(Context context,ArrayList<HashMap<String,String>> beneficiaryList){
        this.context = context;
        this.beneficiaries = beneficiaryList;
        otpDialog = new OtpDialog(context,android.R.style.Theme_Translucent_NoTitleBar);
        validateDialog = new ValidateDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        progressDialog = new CustomDialog(context,android.R.style.Theme_Translucent_NoTitleBar);
        prefs = context.getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = prefs.getString("userId",null);
        tokenNumber = prefs.getString("tokenNumber",null);
        authKey = prefs.getString("authoKey",null);
        remitterId = prefs.getString("remId",null);
    }

    /**
     * Looks up the row's text fields and five buttons once per inflated row; onBindViewHolder
     * fills the text and sets visibility on each bind.
     */
    public class BeneficiaryViewHolder extends RecyclerView.ViewHolder{

        TextView nameText,accountText,mobileText;
        TextView ifscText;
        Button verifyButton,resendButton,deleteButton,transferButton;
        Button validateButton;

        public BeneficiaryViewHolder(View itemView){
            super(itemView);

            nameText = (TextView)itemView.findViewById(R.id.benf_name);
            mobileText = (TextView)itemView.findViewById(R.id.mobile);
            ifscText = (TextView)itemView.findViewById(R.id.ifsc);
            ImageView verifyIcon = (ImageView)itemView.findViewById(R.id.status);
            accountText = (TextView)itemView.findViewById(R.id.account);
            verifyButton = (Button)itemView.findViewById(R.id.Verify);
            resendButton = (Button)itemView.findViewById(R.id.Resend);
            transferButton = (Button)itemView.findViewById(R.id.Transfer);
            deleteButton = (Button)itemView.findViewById(R.id.Delete);
            validateButton = (Button)itemView.findViewById(R.id.validate);
            LinearLayout layoutId = (LinearLayout)itemView.findViewById(R.id.layoutId);

        }
    }

    /**
     * Sends the typed OTP for beneficiary id; on Success shows the message and switches the given
     * row from verify and resend to transfer and validate.
     */
    final void verifyOtp(final String otp, String id, final BeneficiaryViewHolder holder){

        JSONObject jsonRequest = new JSONObject();
        JSONObject mainRequest = new JSONObject();
        try {
            mainRequest.put("userId", userId);
            mainRequest.put("remitterId", remitterId);
            mainRequest.put("beneficiaryId", id);
            mainRequest.put("otp", otp);
            mainRequest.put("tokenNumber", tokenNumber);
            // Every field sits under "Multi", the same key the response is read from.
            jsonRequest.put("Multi", mainRequest);
        }catch(JSONException e){
            e.printStackTrace();
        }

        // URL is http + server + "/" + folder + "/" + endpoint, all string resources; only the
        // endpoint differs between the adapter's calls.
        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(context.getString(R.string.http) + context.getString(R.string.server) + "/" +
                context.getString(R.string.folder) + "/" +context.getString(R.string.BeneficiaryOtpVerify));
        apiRequest.addJSONObjectBody(jsonRequest);
        // Each call sends the stored auth key in an "Authentication" header, with tag "test" and
        // medium priority.
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Clears the shared OTP field on any response, so the next flow that opens
                        // the dialog starts empty.
                        OtpDialog.otpField.setText("");
                        progressDialog.cancel();

                        try{

                            // Message is read before the branch, so a Success without Message
                            // throws, the catch drops it and the row keeps its old buttons; the
                            // progress dialog is already closed by then.
                            JSONObject multiObj = new JSONObject(response.toString()).getJSONObject("Multi");
                            String result = multiObj.getString("response");
                            String message = multiObj.getString("Message");

                            // Only "Success" and "Fail" are handled; any other value just closes
                            // the progress dialog.
                            if(result.equals("Success")){
                                showSnackbar(message,BeneficiaryListFragment.rootLayout);
                                holder.transferButton.setVisibility(View.VISIBLE);
                                holder.validateButton.setVisibility(View.VISIBLE);
                                holder.verifyButton.setVisibility(View.GONE);
                                holder.resendButton.setVisibility(View.GONE);
                                // The entry turns "1" too, so a later bind keeps these buttons.
                                for(HashMap<String,String> beneficiary : beneficiaries){
                                    if(id.equals(beneficiary.get("id"))){
                                        beneficiary.put("status","1");
                                    }
                                }
                            }else if(result.equals("Fail")){
                                // showSnackbar can throw when rootLayout is not available; the
                                // guard keeps that inside the callback.
                                try{
                                    showSnackbar(message,BeneficiaryListFragment.rootLayout);
                                }catch (Exception e){

                                }
                            }

                        }catch (JSONException e){

                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        // A network error closes the progress dialog and shows a message.
                        progressDialog.cancel();
                        showNetworkError();
                    }
                });

    }

    /**
     * Asks the server to resend the verification OTP; the OTP dialog opens only once the response
     * says Success, and ResendClickListener binds its OK to verifyOtp.
     */
    final void resendOtp(String id){

        JSONObject jsonRequest = new JSONObject();
        JSONObject mainRequest = new JSONObject();
        try {
            mainRequest.put("userId", userId);
            mainRequest.put("remitterId", remitterId);
            mainRequest.put("beneficiaryId", id);
            mainRequest.put("tokenNumber", tokenNumber);
            jsonRequest.put("Multi", mainRequest);
        }catch(JSONException e){
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(context.getString(R.string.http) + context.getString(R.string.server) + "/" +
                context.getString(R.string.folder) + "/" +context.getString(R.string.BeneficiaryVerifyResendOtp));
        apiRequest.addJSONObjectBody(jsonRequest);
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.cancel();

                        try{

                            JSONObject multiObj = new JSONObject(response.toString()).getJSONObject("Multi");
                            String result = multiObj.getString("response");
                            String message = multiObj.getString("Message");

                            if(result.equals("Success")){
                                showSnackbar(message,BeneficiaryListFragment.rootLayout);
                                otpDialog.show();
                            }else if(result.equals("Fail")){
                                try{
                                    showSnackbar(message,BeneficiaryListFragment.rootLayout);
                                }catch (Exception e){

                                }
                            }

                        }catch (JSONException e){

                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        progressDialog.cancel();
                        showNetworkError();
                    }
                });

    }

    /**
     * First step of a delete: requests an OTP and opens the dialog on Success, after which
     * DeleteOtpConfirmListener sends it through deleteBeneficiary. A Fail shows a fixed "Failed!"
     * text, not the server message.
     */
    final void requestDeleteOtp(String id){

        JSONObject jsonRequest = new JSONObject();
        JSONObject mainRequest = new JSONObject();
        try {
            mainRequest.put("userId", userId);
            mainRequest.put("remitterId", remitterId);
            mainRequest.put("beneficiaryId", id);
            mainRequest.put("tokenNumber", tokenNumber);
            jsonRequest.put("Multi", mainRequest);
        }catch(JSONException e){
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(context.getString(R.string.http) + context.getString(R.string.server) + "/" +
                context.getString(R.string.folder) + "/" +context.getString(R.string.DeleteBeneficiaryOtp));
        apiRequest.addJSONObjectBody(jsonRequest);
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Emptied before the dialog is shown, so the delete OTP is typed into a
                        // blank field.
                        OtpDialog.otpField.setText("");
                        progressDialog.cancel();

                        try{

                            JSONObject multiObj = new JSONObject(response.toString()).getJSONObject("Multi");
                            String result = multiObj.getString("response");

                            if(result.equals("Success")){
                                otpDialog.show();
                            }else if(result.equals("Fail")){
                                try{
                                    showSnackbar("Failed!",BeneficiaryListFragment.rootLayout);
                                }catch (Exception e){

                                }
                            }

                        }catch (JSONException e){

                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        progressDialog.cancel();
                        showNetworkError();
                    }
                });

    }

    /**
     * Second step of a delete: sends the OTP and, on Success, reloads the list through
     * fetchRemitterDetails and shows the server message.
     */
    final void deleteBeneficiary(final String otp, String id, final  BeneficiaryViewHolder holder){

        JSONObject jsonRequest = new JSONObject();
        JSONObject mainRequest = new JSONObject();
        try {
            mainRequest.put("userId", userId);
            mainRequest.put("remitterId", remitterId);
            mainRequest.put("beneficiaryId", id);
            mainRequest.put("otp", otp);
            mainRequest.put("tokenNumber", tokenNumber);
            jsonRequest.put("Multi", mainRequest);
        }catch(JSONException e){
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(context.getString(R.string.http) + context.getString(R.string.server) + "/" +
                context.getString(R.string.folder) + "/" +context.getString(R.string.DeleteBeneficiary));
        apiRequest.addJSONObjectBody(jsonRequest);
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.cancel();

                        try{

                            JSONObject multiObj = new JSONObject(response.toString()).getJSONObject("Multi");
                            String result = multiObj.getString("response");

                            if(result.equals("Success")){
                                String message = multiObj.getString("Message");
                                // Starts the reload; the snackbar below shows meanwhile, and the
                                // screen changes only when the reload's own response arrives.
                                fetchRemitterDetails();
                                try{
                                    showSnackbar(message,BeneficiaryListFragment.rootLayout);
                                }catch (Exception e){

                                }
                            }else if(result.equals("Fail")){
                                String message = multiObj.getString("Message");
                                try{
                                    showSnackbar(message,BeneficiaryListFragment.rootLayout);
                                }catch (Exception e){

                                }
                            }

                        }catch (JSONException e){

                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        progressDialog.cancel();
                        showNetworkError();
                    }
                });

    }

    // Reloads the remitter's beneficiaries and opens the list, or the registration screen on failure
    private void fetchRemitterDetails(){

        JSONObject jsonRequest = new JSONObject();
        JSONObject mainRequest = new JSONObject();
        try {
            mainRequest.put("userId", userId);
            // Looks the remitter up by mobile, taken from the static field in
            // RemitterMobileFragment, not by remitterId.
            mainRequest.put("remitterMobile", RemitterMobileFragment.remitterMobile);
            mainRequest.put("tokenNumber", tokenNumber);
            jsonRequest.put("Multi", mainRequest);
        }catch(JSONException e){
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(context.getString(R.string.http) + context.getString(R.string.server) + "/" +
                context.getString(R.string.folder) + "/" +context.getString(R.string.RemitterDetails));
        apiRequest.addJSONObjectBody(jsonRequest);
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.cancel();
                        progressDialog.cancel();
                        // The shared list is emptied on every response, including Fail or a
                        // malformed body; a JSONException partway through the loop leaves it
                        // partly filled.
                        if(RemitterMobileFragment.beneficiaryList!=null){
                            RemitterMobileFragment.beneficiaryList.clear();
                        }

                        try{

                            JSONObject multiObj = new JSONObject(response.toString()).getJSONObject("Multi");
                            String result = multiObj.getString("response");

                            if(result.equals("Success")){

                                JSONObject dataObj = multiObj.getJSONObject("data");
                                JSONObject remitterObj = dataObj.getJSONObject("remitter");
                                String remId = remitterObj.getString("id");
                                // commit() writes synchronously, before the list is built; this
                                // adapter's own remitterId field keeps its old value.
                                prefs.edit().putString("remId",remId)
                                        .commit();
                                JSONArray beneficiaryArray = dataObj.getJSONArray("beneficiary");

                                // Each array element becomes a map of eleven string fields; one
                                // missing field throws, ending the loop and skipping the
                                // navigation.
                                for(int i=0; i<beneficiaryArray.length();i++){

                                    JSONObject beneficiaryObj = beneficiaryArray.getJSONObject(i);

                                    HashMap<String,String> map = new HashMap<>();

                                    map.put("id",beneficiaryObj.getString("id"));
                                    map.put("name",beneficiaryObj.getString("name"));
                                    map.put("mobile",beneficiaryObj.getString("mobile"));
                                    map.put("account",beneficiaryObj.getString("account"));
                                    map.put("bank",beneficiaryObj.getString("bank"));
                                    map.put("status",beneficiaryObj.getString("status"));
                                    map.put("last_success_date",beneficiaryObj.getString("last_success_date"));
                                    map.put("last_success_name",beneficiaryObj.getString("last_success_name"));
                                    map.put("last_success_imps",beneficiaryObj.getString("last_success_imps"));
                                    map.put("ifsc",beneficiaryObj.getString("ifsc"));
                                    map.put("imps",beneficiaryObj.getString("imps"));

                                    RemitterMobileFragment.beneficiaryList.add(map);

                                }

                                ((Dashboard)context).showFragmentWithBackStack(new BeneficiaryListFragment());

                            }else if(result.equals("Fail")){

                                ((Dashboard)context).showFragmentWithBackStack(new RemitterRegisterFragment());

                            }

                        }catch (JSONException e){

                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        progressDialog.cancel();
                        showNetworkError();
                    }
                });
    }

    /**
     * Checks an account and IFSC for the current remitter mobile; on Success shows the message,
     * stores the returned balances and shows them on the dashboard with two decimals.
     */
    private void validateAccount(String account, String ifsc){

        JSONObject jsonRequest = new JSONObject();
        JSONObject mainRequest = new JSONObject();
        try {
            mainRequest.put("userId", userId);
            mainRequest.put("remitterMobile", RemitterMobileFragment.remitterMobile);
            mainRequest.put("accountNumber", account);
            mainRequest.put("ifscCode", ifsc);
            mainRequest.put("tokenNumber", tokenNumber);
            jsonRequest.put("Multi", mainRequest);
        }catch(JSONException e){
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(context.getString(R.string.http) + context.getString(R.string.server) + "/" +
                context.getString(R.string.folder) + "/" +context.getString(R.string.BeneficiaryAccountValidation));
        apiRequest.addJSONObjectBody(jsonRequest);
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.cancel();

                        try{

                            JSONObject multiObj = new JSONObject(response.toString()).getJSONObject("Multi");
                            String result = multiObj.getString("response");

                            if(result.equals("Success")){
                                String message = multiObj.getString("Message");
                                // One guard covers the snackbar, the preference write and both
                                // labels, so the first failure, such as a missing balance key or a
                                // non-numeric value, skips every step after it.
                                try{
                                    showSnackbar(message,BeneficiaryListFragment.rootLayout);
                                    prefs.edit()
                                            .putString("currentBalance",multiObj.getString("currentBalance").toString())
                                            .putString("utilityBalance",multiObj.getString("utilityBalance").toString())
                                            .commit();
                                    // Example: a currentBalance of "1234.5" parses to 1234.5 and
                                    // shows as "1234.50"; the format uses the default locale's
                                    // decimal separator.
                                    BeneficiaryListFragment.dashboard.balanceText.setText(String.format("%.2f",Float.parseFloat
                                            (multiObj.getString("currentBalance").toString())));
                                    BeneficiaryListFragment.dashboard.utilityBalanceText.setText(String.format("%.2f",Float.parseFloat
                                            (multiObj.getString("utilityBalance").toString())));
                                }catch (Exception e){

                                }
                            }else if(result.equals("Fail")){
                                String message = multiObj.getString("Message");
                                try{
                                    showSnackbar(message,BeneficiaryListFragment.rootLayout);
                                }catch (Exception e){

                                }
                            }

                        }catch (JSONException e){

                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        progressDialog.cancel();
                        showNetworkError();
                    }
                });

    }

    /**
     * Sends the amount as typed, the device id and the beneficiary id; the only check on the
     * amount is the non-empty test in TransferConfirmListener.
     */
    final void transferToBeneficiary(String amount, String deviceId,String beneficiaryId){

        JSONObject jsonRequest = new JSONObject();
        JSONObject mainRequest = new JSONObject();
        try {
            mainRequest.put("userId", userId);
            mainRequest.put("remitterMobile", RemitterMobileFragment.remitterMobile);
            mainRequest.put("amount", amount);
            mainRequest.put("beneficiaryId", beneficiaryId);
            mainRequest.put("deviceId", deviceId);
            mainRequest.put("tokenNumber", tokenNumber);
            jsonRequest.put("Multi", mainRequest);
        }catch(JSONException e){
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(context.getString(R.string.http) + context.getString(R.string.server) + "/" +
                context.getString(R.string.folder) + "/" +context.getString(R.string.BeneficiaryAmountTransfer));
        apiRequest.addJSONObjectBody(jsonRequest);
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.cancel();

                        try{

                            JSONObject multiObj = new JSONObject(response.toString()).getJSONObject("Multi");
                            String result = multiObj.getString("response");

                            if(result.equals("Success")){
                                String message = multiObj.getString("Message");
                                // Outside the inner try, so balances are stored and shown before
                                // the snackbar. A missing balance skips the message; one that is
                                // not a number leaves the labels as they were.
                                prefs.edit()
                                        .putString("currentBalance",multiObj.getString("currentBalance").toString())
                                        .putString("utilityBalance",multiObj.getString("utilityBalance").toString())
                                        .commit();
                                // Only a number format error is caught here; "500" shows as
                                // "500.00" on the label.
                                try{
                                    BeneficiaryListFragment.dashboard.balanceText.setText(String.format("%.2f",Float.parseFloat
                                            (multiObj.getString("currentBalance").toString())));
                                    BeneficiaryListFragment.dashboard.utilityBalanceText.setText(String.format("%.2f",Float.parseFloat
                                            (multiObj.getString("utilityBalance").toString())));
                                }catch (NumberFormatException e){

                                }
                                try{
                                    showSnackbar(message,BeneficiaryListFragment.rootLayout);
                                }catch (Exception e){

                                }
                            }else if(result.equals("Fail")){
                                String message = multiObj.getString("Message");
                                try{
                                    showSnackbar(message,BeneficiaryListFragment.rootLayout);
                                }catch (Exception e){

                                }
                            }

                        }catch (JSONException e){

                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        progressDialog.cancel();
                        showNetworkError();
                    }
                });

    }

    /**
     * Confirmation dialog for account validation; its buttons are static, so each validate click
     * rebinds them, and those of the last constructed dialog are the ones used.
     */
    public static class ValidateDialog extends Dialog {
        public static Button okButton, cancelButton;

        public ValidateDialog(Context context, int themeResId) {
            super(context, themeResId);
            setContentView(R.layout.validate_dialog);

            // Assigned on every construction, replacing the buttons of any earlier ValidateDialog.
            okButton = (Button)findViewById(R.id.ok_btn);
            cancelButton = (Button)findViewById(R.id.cancel);
            TextView dialogText = (TextView)findViewById(R.id.dialog_tv);


        }
    }

    // Shared dialog for OTP and amount entry; its views are static so each click listener can rebind them
    public static class OtpDialog extends Dialog{

        /**
         * Replaced by each new OtpDialog; listeners reach the dialog's views only through these
         * fields.
         */
        public static Button okButton,cancelButton;
        /**
         * Holds either an OTP or a transfer amount, depending on which flow opened the dialog.
         */
        public static EditText otpField;
        public static TextView headingText;

        /**
         * The content view is set before the lookups, which would return null otherwise.
         */
        public OtpDialog(Context context, int theme) {
            super(context, theme);
            setContentView(R.layout.otp_dialog);
            okButton = (Button)findViewById(R.id.ok_btn);
            cancelButton = (Button)findViewById(R.id.cancel);
            otpField = (EditText)findViewById(R.id.otp);
            headingText = (TextView)findViewById(R.id.heading);
        }

    }

    /**
     * Builds a long snackbar with empty text and adds an inflated view holding the message at
     * index 0; callers that may run when the list is gone wrap this in a try.
     */
    final void showSnackbar(String message, RelativeLayout relativeLayout){
        Snackbar snackbar;
        snackbar = Snackbar.make(relativeLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        // The stock label is hidden so only the custom view's message is visible.
        textView.setVisibility(View.INVISIBLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's layout params from the XML are dropped and the
        // snackbar layout's defaults apply.
        View snackView = inflater.inflate(R.layout.snackbar_custom, null);
        ImageView iv = (ImageView) snackView.findViewById(R.id.image);
        TextView tv = (TextView) snackView.findViewById(R.id.tv);
        tv.setText(message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        // 10 pixels of left padding, none on the other sides.
        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackView, 0);
        snackbar.show();
    }

    /**
     * Fills the row text and picks buttons by status: "0" shows verify and resend, "1" shows
     * transfer and validate, and any other value leaves the visibility the reused row already had.
     * The delete button's visibility is never changed here.
     */
    @Override
    public void onBindViewHolder(BeneficiaryViewHolder holder, final int position) {

        holder.nameText.setText(beneficiaries.get(position).get("name"));
        holder.mobileText.setText(beneficiaries.get(position).get("mobile"));
        holder.accountText.setText(beneficiaries.get(position).get("account"));
        holder.ifscText.setText(beneficiaries.get(position).get("ifsc"));

        // Each entry needs a status; a null one throws here.
        if(beneficiaries.get(position).get("status").contentEquals("0")){
            holder.verifyButton.setVisibility(View.VISIBLE);
            holder.resendButton.setVisibility(View.VISIBLE);
            holder.transferButton.setVisibility(View.GONE);
            holder.validateButton.setVisibility(View.GONE);
        }else if(beneficiaries.get(position).get("status").contentEquals("1")){
            holder.transferButton.setVisibility(View.VISIBLE);
            holder.validateButton.setVisibility(View.VISIBLE);
            holder.verifyButton.setVisibility(View.GONE);
            holder.resendButton.setVisibility(View.GONE);
        }


        // New listeners are created on every bind, capture this position and holder, and replace
        // those from the row's previous binding.
        holder.verifyButton.setOnClickListener(new VerifyClickListener(this, position, holder));
        holder.resendButton.setOnClickListener(new ResendClickListener(this, position, holder));
        holder.deleteButton.setOnClickListener(new DeleteClickListener(this, position, holder));

        holder.validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored on the adapter rather than captured, so the OK handler uses the values of
                // the last validate click.
                selectedAccount = beneficiaries.get(position).get("account");
                selectedIfsc = beneficiaries.get(position).get("ifsc");
                validateDialog.show();

                // The static buttons are rebound on each click, after show(), replacing any
                // earlier row's handlers.
                ValidateDialog.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        validateDialog.dismiss();
                        progressDialog.show();
                        validateAccount(selectedAccount, selectedIfsc);
                    }
                });

                ValidateDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        validateDialog.dismiss();
                    }
                });

            }
        });

        holder.transferButton.setOnClickListener(new TransferClickListener(this, position));

    }

    @Override
    public BeneficiaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.beneficiary_list_custom,parent,false);
        // Runs for every new row, not once per adapter.
        FontUtil.setDefaultFont(parent.getContext(), "SERIF", "fonts/sansserif.ttf");
        return new BeneficiaryViewHolder(view);
    }

    /** A failed request's message on the list; a list already gone shows nothing. */
    private void showNetworkError() {
        try{
            showSnackbar("No Internet Connection.",BeneficiaryListFragment.rootLayout);
        }catch (Exception e){
        }
    }

    @Override
    public int getItemCount() {
        // Size of the static list, so it reflects whichever list the newest adapter was given.
        return beneficiaries.size();
    }
}
