/*
 * Checks the OTP for a remitter. The user types the code, which is posted with the user id, the
 * stored remitter id, the remitter mobile held in RemitterRegisterFragment and the token.
 * Submitting makes the window untouchable and shows a loading dialog until the reply handlers end
 * that state. A "Success" reply shows the server's message and replaces this screen with the
 * remitter mobile screen; "Fail" shows the message and keeps the user here to try again.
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

public class RemitterOtpFragment extends Fragment {

    View rootView;
    RelativeLayout layout;
    EditText otpField;
    Button submitButton;

    CustomDialog loadingDialog;
    /**
     * The hosting activity, kept so that a reply that comes after the user left this screen can
     * still lift the touch block.
     */
    Dashboard dashboard;

    SharedPreferences prefs;
    /**
     * remitterId comes from the "remId" preference; otp is taken from the field on each submit.
     */
    String tokenNumber, authKey, userId, otp, remitterId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.remitter_otp, container, false);
        FontUtil.setDefaultFont(getActivity(), "SERIF", "fonts/sansserif.ttf");

        otpField = rootView.findViewById(R.id.otp);
        submitButton = rootView.findViewById(R.id.submit_login);
        layout = rootView.findViewById(R.id.rl);

        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        dashboard = (Dashboard) getActivity();

        prefs = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = prefs.getString("userId", null);
        tokenNumber = prefs.getString("tokenNumber", null);
        authKey = prefs.getString("authoKey", null);
        // All four values are read once when the view is built; a preference saved after that is
        // not seen by this instance.
        remitterId = prefs.getString("remId", null);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otp = otpField.getText().toString();

                // Only an empty code is rejected; its length and characters are not checked here.
                if(otp.length() == 0) {
                    showSnackbar("Please enter otp.");
                } else {
                    if(AppUtils.isNetworkAvailable(getContext())) {
                        // block touches while the request is running
                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        // The touch block and this dialog are undone together in the callbacks, on
                        // every reply and on a request error.
                        loadingDialog.show();
                        verifyRemitterOtp();
                    } else {
                        showSnackbar("No Internet Connection.");
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Posts the code to the remitter-validation endpoint. remitterMobile is read from a static
     * field of RemitterRegisterFragment at call time, so it must already be set there. org.json's
     * put drops the key when the value is null.
     */
    private void verifyRemitterOtp() {

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();
        try {
            jsonObject1.put("userId", userId);
            jsonObject1.put("remitterId", remitterId);
            jsonObject1.put("remitterMobile", RemitterRegisterFragment.remitterMobile);
            jsonObject1.put("otp", otp);
            jsonObject1.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", jsonObject1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.RemitterValidation));

        request.addJSONObjectBody(jsonObject);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(final JSONObject response) {
                // convert string to json
                try {
                    // A reply without a "Multi" object only ends the loading state.
                    if (response.has("Multi")) {

                        JSONObject jsonObject = new JSONObject(response.toString());
                        jsonObject = jsonObject.getJSONObject("Multi");

                        // If "response" or "Message" is missing, a JSONException is thrown. It is
                        // caught below, which ends the loading state and shows a message.
                        String res = jsonObject.getString("response");
                        final String message = jsonObject.getString("Message");

                        if (res.equals("Success")) {
                            try {
                                // A screen left before the reply shows and opens nothing, but
                                // still lifts the touch block.
                                if (isAdded()) showSnackbar(message);

                                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                loadingDialog.cancel();
                                if (!isAdded()) return;

                                // replaceFragment swaps in the remitter mobile screen. Any
                                // exception it raises is dropped, and by then the touch block has
                                // already been lifted.
                                RemitterMobileFragment remitterMobileFragment = new RemitterMobileFragment();
                                ((Dashboard) getActivity()).replaceFragment(remitterMobileFragment);
                            } catch(Exception e) {

                            }
                        } else if (res.equals("Fail")) {
                            // On "Fail" the typed code stays in the field, so the user can edit it
                            // and submit again.
                            dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            loadingDialog.cancel();

                            try {
                                showSnackbar(message);
                            } catch(Exception e) {

                            }
                        } else {
                            // Any other "response" value just ends the loading state, with no
                            // message shown.
                            dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            loadingDialog.cancel();
                        }
                    } else {
                        dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        loadingDialog.cancel();
                    }
                }catch (JSONException ex) {
                    dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    loadingDialog.cancel();
                    if (isAdded()) showSnackbar("Something went wrong. Please try again.");
                }
            }

            @Override
            public void onError(ANError anError) {
                // handle error

                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingDialog.cancel();
                if (isAdded()) showSnackbar("Something went wrong. Please try again.");
            }
        });
    }

    /**
     * Builds the same custom snackbar as the outlet OTP screen, anchored on this fragment's
     * RelativeLayout. Reply handlers call it only after an isAdded check or inside a try/catch,
     * because it needs a live context.
     */
    private void showSnackbar(String message)
    {
        Snackbar snackbar = Snackbar.make(layout, "", Snackbar.LENGTH_LONG);

        // This local named layout shadows the field; from here on it refers to the snackbar's own
        // view.
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView icon = snackView.findViewById(R.id.image);
        TextView tv = snackView.findViewById(R.id.tv);

        tv.setText(message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);

        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackView, 0);
        snackbar.show();
    }
}
