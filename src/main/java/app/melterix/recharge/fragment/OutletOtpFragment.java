/*
 * Runs an OTP check for outlet registration: as soon as the view is built it asks the server to
 * send a code, and the user types that code and submits it for verification. Both requests post a
 * JSON body whose fields sit under a "Multi" key, send the stored auth key as the "Authentication"
 * header, and read a reply whose "Multi" object holds "response" and "Message". The user, token
 * and auth values are read from shared preferences once in onCreateView and are used by both
 * requests. Submitting blocks touches on the whole window and shows a loading dialog, and the
 * verify callbacks lift both on "Success", "Fail", parse errors and request errors. On success the
 * returned outlet id is saved, and the "_from" argument picks which screen opens next.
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

public class OutletOtpFragment extends Fragment {

    View rootView;
    RelativeLayout layout;

    EditText otpField;
    Button submitButton;
    ImageView resendButton;

    CustomDialog loadingDialog;
    /**
     * The hosting activity, kept so that a reply that comes after the user left this screen can
     * still lift the touch block.
     */
    Dashboard dashboard;

    SharedPreferences prefs;
    /**
     * Filled from preferences in onCreateView and sent with both requests; a missing preference
     * leaves the value null.
     */
    String tokenNumber, authKey, userId;
    /**
     * otp is the text taken from the field at submit time and read later by verifyOtp; from is the
     * "_from" argument, read only when a verify succeeds.
     */
    String otp, from;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.outlet_otp, container, false);
        FontUtil.setDefaultFont(getActivity(), "SERIF", "fonts/sansserif.ttf");

        otpField = rootView.findViewById(R.id.otp);
        submitButton = rootView.findViewById(R.id.submit_login);
        resendButton = rootView.findViewById(R.id.resend);
        layout = rootView.findViewById(R.id.rl);

        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        dashboard = (Dashboard) getActivity();

        prefs = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        // These three must be read before sendOtp runs a few lines below, because its body is
        // built from them at call time.
        userId = prefs.getString("userId", null);
        tokenNumber = prefs.getString("tokenNumber", null);
        authKey = prefs.getString("authoKey", null);

        // The code request goes out as soon as the screen is built, before any tap, and this first
        // call does not show the loading dialog.
        sendOtp();
        // This fragment needs an arguments bundle; if getArguments returns null, this line throws.
        from = getArguments().getString("_from");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otp = otpField.getText().toString();

                // Only an empty field is rejected here; the code's length and characters are not
                // checked.
                if(otp.length() == 0) {
                    showSnackbar("Please enter otp.");
                } else {
                    // The network check comes before the touch block, so a tap while offline
                    // leaves the screen usable.
                    if(AppUtils.isNetworkAvailable(getContext())) {
                        // block touches while the request is running
                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        loadingDialog.show();
                        verifyOtp();
                    } else {
                        showSnackbar("No Internet Connection.");
                    }
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resend shows the dialog and then calls the same request as the first send.
                // sendOtp's callbacks cancel it on "Success", "Fail", a parse error or a request
                // error.
                loadingDialog.show();
                sendOtp();
            }
        });

        return rootView;
    }

    /**
     * Asks the server to send an outlet OTP with the body {"Multi":{"userId":…,"tokenNumber":…}}.
     * The URL is built from four string resources as http + server + "/" + folder + "/" +
     * endpoint, and the reply only produces a message.
     */
    private void sendOtp() {

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();
        try {
            jsonObject1.put("userId", userId);
            jsonObject1.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", jsonObject1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.OutletOtp));

        request.addJSONObjectBody(jsonObject);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(final JSONObject response) {
                // convert string to json
                try {
                    // A reply without a "Multi" object is not acted on here.
                    if (response.has("Multi")) {

                        JSONObject jsonObject = new JSONObject(response.toString());
                        jsonObject = jsonObject.getJSONObject("Multi");

                        // If "response" or "Message" is missing, getString throws. The catch below
                        // then closes the dialog and shows a message.
                        String res = jsonObject.getString("response");
                        final String message = jsonObject.getString("Message");


                        // "Success" and "Fail" are handled the same way, by showing the server's
                        // message. Any exception from showSnackbar is dropped by the empty catch.
                        if (res.equals("Success")) {
                            try {
                                loadingDialog.cancel();
                                showSnackbar(message);
                            } catch(Exception e) {

                            }
                        } else if (res.equals("Fail")) {
                            try {
                                loadingDialog.cancel();
                                showSnackbar(message);
                            } catch(Exception e) {

                            }
                        }
                    }
                }catch (JSONException ex) {
                    loadingDialog.cancel();
                    if (isAdded()) showSnackbar("Something went wrong. Please try again.");
                }
            }

            @Override
            public void onError(ANError anError) {
                loadingDialog.cancel();
                if (isAdded()) showSnackbar("Something went wrong. Please try again.");
            }
        });

    }

    /**
     * Posts the typed code with userId and tokenNumber under "Multi" to the outlet-register
     * endpoint. It relies on the submit handler having set the touch block and shown the dialog,
     * and its callbacks undo both.
     */
    private void verifyOtp() {

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();
        try {
            jsonObject1.put("userId", userId);
            jsonObject1.put("otp", otp);
            jsonObject1.put("tokenNumber", tokenNumber);
            jsonObject.put("Multi", jsonObject1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.OutletRegister));

        request.addJSONObjectBody(jsonObject);
        request.addHeaders("Authentication", authKey);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(final JSONObject response) {
                // convert string to json
                try {
                    if (response.has("Multi")) {

                        JSONObject jsonObject = new JSONObject(response.toString());
                        jsonObject = jsonObject.getJSONObject("Multi");

                        String res = jsonObject.getString("response");
                        final String message = jsonObject.getString("Message");

                        if (res.equals("Success")) {
                            try {
                                // A screen left before the reply shows and opens nothing, but
                                // still saves the outlet id and lifts the touch block.
                                if (isAdded()) showSnackbar(message);

                                // A reply without "outletId" throws here, possibly after the
                                // message has already shown. The catch below then lifts the touch
                                // block and shows a generic message.
                                String outletCode = jsonObject.getString("outletId");
                                // commit writes synchronously, so the outlet id is stored before
                                // any next screen opens.
                                prefs.edit()
                                        .putString("outletId", outletCode)
                                        .commit();

                                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                loadingDialog.cancel();
                                if (!isAdded()) return;

                                // from is compared by exact text: "electricity" opens the
                                // electricity bill screen and "moneyTRansfer" opens the remitter
                                // mobile screen. Any other value keeps this screen with the dialog
                                // closed, and a null from throws into the catch below.
                                if (from.contentEquals("electricity")) {
                                    ((Dashboard) getActivity()).replaceFragment(new ElectricityBillFragment());
                                } else if (from.contentEquals("moneyTRansfer")) {
                                    ((Dashboard) getActivity()).replaceFragment(new RemitterMobileFragment());
                                }

                            } catch(Exception e) {
                                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                loadingDialog.cancel();
                                if (isAdded()) showSnackbar("Something went wrong. Please try again.");
                            }
                        } else if (res.equals("Fail")) {
                            // On "Fail" this screen stays, touches are restored, and the typed
                            // code is left in the field for another try.
                            dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            loadingDialog.cancel();

                            try {
                                showSnackbar(message);
                            } catch(Exception e) {

                            }
                        }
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
     * Builds a long snackbar anchored to this fragment's RelativeLayout, hides its built-in text,
     * and shows the message in a centered white text view inflated from snackbar_custom. It needs
     * a live context, so the reply handlers either check isAdded first or wrap the call in
     * try/catch.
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
        // Index 0 puts the custom view first among the snackbar's children, before the hidden
        // default text.
        layout.addView(snackView, 0);
        snackbar.show();
    }
}
