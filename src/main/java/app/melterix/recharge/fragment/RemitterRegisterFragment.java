/*
 * Registers a new money-transfer remitter. It collects mobile, name, surname and pincode, posts
 * them to the server, and on success stores the returned remitter id as "remId" and opens
 * RemitterOtpFragment. onCreateView reads userId, tokenNumber and authKey from "Mypreference"
 * before wiring submit. Submit checks the fields, shows loadingDialog and calls registerRemitter,
 * whose asynchronous reply cancels the dialog.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class RemitterRegisterFragment extends Fragment {

    LinearLayout layout;
    EditText nameField;
    EditText surnameField;
    EditText pincodeField;
    Button submitButton;
    View rootView;
    SharedPreferences prefs;
    Dashboard dashboard;
    CustomDialog loadingDialog;
    String userId;
    String tokenNumber;
    String authKey;
    EditText mobileField;
    /**
     * A separate static from RemitterMobileFragment.remitterMobile. It is overwritten on every
     * submit click, before validation runs.
     */
    public static String remitterMobile;
    String name;
    String surname;
    String pincode;

    public RemitterRegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.remitter_registration, container, false);
        mobileField = (EditText) rootView.findViewById(R.id.rem_no);
        nameField = (EditText) rootView.findViewById(R.id.rem_name);
        surnameField = (EditText) rootView.findViewById(R.id.rem_sname);
        pincodeField = (EditText) rootView.findViewById(R.id.rem_pin);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        layout = (LinearLayout) rootView.findViewById(R.id.rl);
        FontUtil.setDefaultFont(getActivity(), "SERIF", "fonts/sansserif.ttf");
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Money Transfer");
        dashboard.headingText.setTextSize(16);
        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);

        prefs = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = prefs.getString("userId", null);
        tokenNumber = prefs.getString("tokenNumber", null);
        authKey = prefs.getString("authoKey", null);
        prefs.getString("remId", null);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields are read before any check, so the fields keep the values from
                // the last click even when validation fails.
                remitterMobile = mobileField.getText().toString();
               name = nameField.getText().toString();
                 pincode = pincodeField.getText().toString();
                 surname = surnameField.getText().toString();
                AppUtils.hideKeyboard(getActivity());
                // Checks run in the order mobile, name, surname, pincode, and only emptiness is
                // tested. If name and pincode are both empty, only "Please enter name." appears.
                if (remitterMobile.length() == 0) {
                    showMessage("Please enter mobile number.");
                }else if (name.length() == 0) {
                    showMessage("Please enter name.");
                }

                else if (surname.length() == 0) {
                    showMessage("Please enter surname.");
                }

                else if (pincode.length() == 0) {
                    showMessage("Please enter pincode.");
                }else {
                    Boolean b = AppUtils.isNetworkAvailable(getContext());
                    if (b) {
                        // The dialog is shown before the request starts, and both callbacks cancel
                        // it.
                        loadingDialog.show();
                        registerRemitter();
                    } else {
                        showMessage("No Internet Connection.");
                    }
                }
            }
        });
        return rootView;

    }

    /**
     * The snackbar is anchored on this fragment's layout, with the built-in text hidden and a
     * custom view added at index 0. Duration 0 is Snackbar.LENGTH_LONG.
     */
    private void showMessage(String msg) {
        Snackbar snackbar = Snackbar
                .make(layout, "", 0);

        Snackbar.SnackbarLayout snack_layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView mainTextView = (TextView) snack_layout.findViewById(R.id.snackbar_text);
        mainTextView.setVisibility(View.INVISIBLE);

        // Inflate our custom view
        View snackView = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        // Configure the view
        ImageView imageView = (ImageView) snackView.findViewById(R.id.image);
        TextView textView = (TextView) snackView.findViewById(R.id.tv);
        textView.setText(msg);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        snack_layout.setPadding(10, 0, 0, 0);

        // Add the view to the Snackbar's layout
        snack_layout.addView(snackView, 0);
        // Show the Snackbar
        snackbar.show();
    }

    private void registerRemitter() {

        // The body has the shape {"Multi": {userId, remitterMobile, remitterName, remitterSurname,
        // pincode, tokenNumber}}.
        JSONObject json = new JSONObject();
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("userId", userId);
            mainObj.put("remitterMobile", remitterMobile);
            mainObj.put("remitterName", name);
            mainObj.put("remitterSurname", surname);
            mainObj.put("pincode", pincode);
            mainObj.put("tokenNumber", tokenNumber);
            json.put("Multi", mainObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is built as http+server+"/"+folder+"/"+RemitterRegister from string resources,
        // with authKey in the "Authentication" header.
        ANRequest apiRequest = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server)
                + "/" + getString(R.string.folder) + "/" + getString(R.string.RemitterRegister))
                .addJSONObjectBody(json)
                .addHeaders("Authentication", authKey)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build();

        apiRequest.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.cancel();
                try {
                    JSONObject json = new JSONObject(response.toString());
                    JSONObject reader = json.getJSONObject("Multi");
                    String status = reader.getString("response");
                    // "Message" is required even on success; without it the JSONException is
                    // swallowed and nothing is shown or stored.
                    String msg = reader.getString("Message");
                    // A success reply must carry data.remitter.id. If any level is missing,
                    // nothing is stored and the screen stays as it is.
                    if (status.equals("Success")) {

                        JSONObject data = reader.getJSONObject("data");
                        JSONObject remitter = data.getJSONObject("remitter");
                        String remId = remitter.getString("id");
                        // Committed synchronously before the OTP screen opens, so the stored remId
                        // is already updated when that screen starts.
                        prefs.edit().putString("remId", remId).commit();
                        // showMessage needs a live context, so a failure here is ignored and
                        // navigation still proceeds.
                        try {
                            showMessage(msg);
                        } catch (Exception e) {
                        }
                        // The OTP screen is opened through the host activity cast to Dashboard.
                        RemitterOtpFragment remitterOtpFragment = new RemitterOtpFragment();
                        ((Dashboard)getActivity()).showFragmentWithBackStack(remitterOtpFragment);

                    } else if (status.equals("Fail")) {
                        // On "Fail" only the server's message is shown, and the form stays filled
                        // so the user can edit and resubmit.
                        try {
                            showMessage(msg);
                        } catch (Exception e) {
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(ANError error) {
                // A network error only closes the dialog. No message is shown and the form is left
                // unchanged.
                loadingDialog.cancel();
            }
        });
    }


}
