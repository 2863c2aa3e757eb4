/*
 * Lets a logged-in user change their password. The submit handler checks the three fields and the
 * network, shows the progress dialog, and calls updatePassword. That posts userId, old and new
 * password and tokenNumber under "Multi" to the UpdatePassword endpoint, with the stored key sent
 * as the "Authentication" header. On "Success" the reply's two balances are stored and shown in
 * the Dashboard header, the server message appears, and the user moves to a menu chosen by the
 * stored userType. On "Fail" only the message is shown.
 */
package app.dashboard.fragments;

import android.content.Context;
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

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.complain.DashboardFragment;
import app.melterix.recharge.fragment.RetailerMenuFragment;
import app.database.CustomDialog;
import app.database.FontUtil;
import app.util.AppUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

    View rootView;

    Button submitButton;

    CustomDialog progressDialog;

    EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;

    /**
     * Filled by the submit handler just before updatePassword, which reads oldPassword and
     * newPassword from here.
     */
    String oldPassword, newPassword, confirmPassword;

    SharedPreferences preferences;

    /**
     * Loaded in onCreateView; userType decides which menu follows a successful change.
     */
    String userId, tokenNumber, authKey, userType;

    Dashboard dashboard;

    RelativeLayout rootLayout;

    /**
     * The built-in text is made INVISIBLE, which keeps its space, and the custom message view is
     * inserted ahead of it; the snackbar anchors on this fragment's own root layout.
     */
    private void showSnackbar(String msg) {
        Snackbar snckbar = Snackbar
                .make( rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snckbar.getView();
        TextView tvSnckbar = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
        tvSnckbar.setVisibility(View.INVISIBLE);

        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView img = (ImageView) snackView.findViewById(R.id.image);
        TextView tv = (TextView) snackView.findViewById(R.id.tv);

        tv.setText(msg);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);

        snackbarLayout.setPadding(10, 0, 0, 0);
        snackbarLayout.addView(snackView, 0);
        snckbar.show();
    }

    /**
     * Expects the submit handler to have set the password fields and shown progressDialog; both
     * callbacks cancel it.
     */
    private void updatePassword(){

        JSONObject request = new JSONObject();

        JSONObject Multi = new JSONObject();

        try {

            Multi.put("userId", userId);
            Multi.put("password", oldPassword);
            Multi.put("newPassword", newPassword);
            Multi.put("tokenNumber", tokenNumber);

            request.put("Multi", Multi);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder apiRequest = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/"
                + getString(R.string.folder) + "/" + getString(R.string.UpdatePassword));
        apiRequest.addJSONObjectBody(request);
        apiRequest.addHeaders("Authentication", authKey);
        apiRequest.setTag("test");
        apiRequest.setPriority(Priority.MEDIUM);
        apiRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                progressDialog.cancel();
                try {
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {
                    // a failed snackbar is ignored
                }
            }

            @Override
            public void onResponse(JSONObject response) {

                progressDialog.cancel();
                // A detached fragment has no context for the snackbar or the Dashboard cast below,
                // so the reply is dropped.
                if (!isAdded()) return;

                try {

                    if(response.has("Multi")) {

                        JSONObject jsonObj = new JSONObject( response.toString() );
                        JSONObject multiJson = jsonObj.getJSONObject("Multi");
                        String responseStr = multiJson.getString("response");

                        if( responseStr.equals("Success") ){
                            // A missing "Message", "currentBalance" or "utilityBalance" throws
                            // JSONException, which the outer catch takes silently after the dialog
                            // has closed.
                            String message = multiJson.getString("Message");

                            // Both balances must be numeric text, because Float.parseFloat below
                            // throws NumberFormatException, which the handler below takes with no
                            // message or navigation. They are shown with two decimals, so "250.5"
                            // becomes "250.50".
                            preferences.edit()
                                    .putString("currentBalance",multiJson.getString("currentBalance").toString())
                                    .putString("utilityBalance",multiJson.getString("utilityBalance").toString())
                                    .commit();

                            dashboard.balanceText.setText( String.format("%.2f",Float.parseFloat(multiJson.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText( String.format("%.2f",Float.parseFloat(multiJson.getString("utilityBalance").toString())));

                            try {
                                showSnackbar(message);
                            } catch (Exception e) {
                                // a failed snackbar does not stop the navigation below
                            }
                            // Exactly "Retailer" leads to RetailerMenuFragment; any other value
                            // leads to DashboardFragment. In both cases clearBackStack is called
                            // after the new menu is shown.
                            if( userType.contentEquals("Retailer") ){
                                ((Dashboard) getContext())
                                        .showFragmentWithBackStack(( new RetailerMenuFragment() ));
                                ((Dashboard) getContext()).clearBackStack();
                            } else {
                                ((Dashboard) getContext())
                                        .showFragmentWithBackStack(( new DashboardFragment() ));
                                ((Dashboard) getContext()).clearBackStack();
                            }
                        } else if( responseStr.equals("Fail") ){
                            // The password is unchanged; the user stays on this form with the
                            // server's message.
                            String message = multiJson.getString("Message");
                            try {
                                showSnackbar(message);
                            } catch (Exception e) {
                                // a failed snackbar is ignored
                            }
                        }

                    }

                } catch (JSONException | NumberFormatException e) {
                    // a malformed response is ignored
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, @Nullable Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.change_password,viewGroup,false);

        FontUtil.setDefaultFont(getContext(), "SERIF","fonts/Arial Narrow.ttf");

        submitButton = rootView.findViewById(R.id.submit);

        progressDialog = new CustomDialog(getContext(),
                android.R.style.Theme_Translucent_NoTitleBar);

        oldPasswordInput = rootView.findViewById(R.id.oldP);
        newPasswordInput = rootView.findViewById(R.id.newP);
        confirmPasswordInput = rootView.findViewById(R.id.confirmP);

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl);

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Change Password");
        dashboard.headingText.setTextSize(16);

        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);

        userId = preferences.getString("userId",null);
        tokenNumber = preferences.getString("tokenNumber",null);
        authKey = preferences.getString("authoKey",null);
        userType = preferences.getString("userType",null);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.hideKeyboard(getActivity());
                String errorMessage;
                oldPassword = oldPasswordInput.getText().toString();
                newPassword = newPasswordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();

                // Checks run in order: old empty, new empty, confirm empty, new shorter than 6,
                // mismatch, then network. The first failure shows its message and stops, so
                // "abc12" typed twice is rejected for length.
                if( oldPassword.length() == 0 ) {
                    errorMessage = "Please enter old password.";
                    showSnackbar(errorMessage);
                    return;
                }

                if( newPassword.length() == 0 ) {
                    errorMessage = "Please enter new password.";
                    showSnackbar(errorMessage);
                    return;
                }

                if( confirmPassword.length() == 0 ) {
                    errorMessage = "Please enter new password again.";
                    showSnackbar(errorMessage);
                    return;
                }

                if ( newPassword.length() < 6 ) {
                    errorMessage = "Password should be of minimum 6 characters.";
                    showSnackbar(errorMessage);
                    return;
                }

                // The comparison is exact and case-sensitive, so "Secret1" and "secret1" differ.
                if( !newPassword.contentEquals(confirmPassword) ) {
                    errorMessage = "Password do not matched.";
                    showSnackbar(errorMessage);
                    return;
                }

                Boolean checkNetwork = AppUtils.isNetworkAvailable( getContext() );

                if (!checkNetwork) {
                    errorMessage = "No Internet Connection.";
                    showSnackbar(errorMessage);
                    return;
                }

                // The dialog is shown before the request and is cancelled in either callback.
                progressDialog.show();
                updatePassword();
            }
        });

        return rootView;

    }
}
