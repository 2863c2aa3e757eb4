/*
 * The money-transfer entry screen asks for the remitter's mobile number and looks that remitter up
 * on the server. onCreateView reads session values from "Mypreference". When outletId is "0" it
 * first pushes OutletOtpFragment, and the rest of the setup still runs. Submit stores the number
 * in the static remitterMobile, shows the dialog and calls fetchRemitter. Its reply either refills
 * the static beneficiaryList and opens BeneficiaryListFragment, or opens RemitterRegisterFragment.
 * Both statics are public, so other classes can read them without holding this instance.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class RemitterMobileFragment extends Fragment {

    /**
     * Shared by all instances. Each reply that arrives while a context exists clears it before
     * parsing, so entries from earlier lookups never pile up.
     */
    public static ArrayList<HashMap<String, String>> beneficiaryList = new ArrayList<>();
    LinearLayout layout;
    Button submitButton;
    View rootView;
    SharedPreferences prefs;
    Dashboard dashboard;
    CustomDialog loadingDialog;
    String userId;
    String tokenNumber;
    String authKey;
    String outletId;
    EditText mobileField;
    /**
     * Assigned on every submit click before validation runs, so an empty entry still overwrites
     * the previous number.
     */
    public static String remitterMobile;

    public RemitterMobileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.remitter_mobile_number, container, false);
        mobileField = (EditText) rootView.findViewById(R.id.mobile);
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
        outletId = prefs.getString("outletId", null);
        // An outlet id of "0" pushes the outlet OTP screen with _from set to "moneyTRansfer". This
        // fragment still wires its button and returns its view.
        if (outletId.contentEquals("0")) {

            Bundle args = new Bundle();
            args.putString("_from", "moneyTRansfer");
            OutletOtpFragment outletOtpFragment = new OutletOtpFragment();
            outletOtpFragment.setArguments(args);
            ((Dashboard) getActivity()).showFragmentWithBackStack(outletOtpFragment);
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remitterMobile = mobileField.getText().toString();
                AppUtils.hideKeyboard(getActivity());
                // Only emptiness is checked; a number of any length is sent to the server.
                if (remitterMobile.length() == 0) {
                    showMessage("Please enter mobile number.");
                } else {
                    Boolean b = AppUtils.isNetworkAvailable(getContext());
                    if (b) {
                        loadingDialog.show();
                        fetchRemitter();
                    } else {
                        showMessage("No Internet Connection.");
                    }
                }
            }
        });
        return rootView;

    }

    /**
     * Unlike the prepaid screen, the snackbar is anchored on this fragment's own layout rather
     * than the dashboard root.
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



    /**
     * Looks up a remitter by mobile number. "Success" stores remId, fills beneficiaryList from the
     * beneficiaries and opens BeneficiaryListFragment. "Fail" opens RemitterRegisterFragment.
     */
    public void fetchRemitter() {
        // The body has the shape {"Multi": {userId, remitterMobile, tokenNumber}}, and authKey
        // travels in the "Authentication" header.
        JSONObject json = new JSONObject();
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("userId", userId);
            mainObj.put("remitterMobile", remitterMobile);
            mainObj.put("tokenNumber", tokenNumber);
            json.put("Multi", mainObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is built from string resources as http+server+"/"+folder+"/"+RemitterDetails.
        ANRequest apiRequest = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server)
                + "/" + getString(R.string.folder) + "/" + getString(R.string.RemitterDetails))
                .addJSONObjectBody(json)
                .addHeaders("Authentication", authKey)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build();

        apiRequest.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.cancel();
                // A screen left before the reply has no context and opens nothing.
                if (getContext() == null) return;
                if (beneficiaryList != null) {
                    // Cleared before parsing, so a malformed reply leaves the list empty rather
                    // than holding the previous remitter's beneficiaries.
                    beneficiaryList.clear();
                }
                try {
                    JSONObject json = new JSONObject(response.toString());
                    JSONObject reader = json.getJSONObject("Multi");
                    String status = reader.getString("response");
                    // Exact, case-sensitive match. A status other than "Success" or "Fail" leaves
                    // the user on this screen with no message.
                    if (status.equals("Success")) {
                        JSONObject dataObject = reader.getJSONObject("data");
                        JSONObject remitterObj = dataObject.getJSONObject("remitter");
                        String remId = remitterObj.getString("id");
                        // remId is committed before the beneficiaries are parsed, so it is saved
                        // even when a later entry fails to parse.
                        prefs.edit().putString("remId", remId).commit();
                        JSONArray jsonArray = dataObject.getJSONArray("beneficiary");
                        // Every entry needs all eleven keys, because getString throws on a missing
                        // one. If the second of three entries lacks "ifsc", the list ends up with
                        // one map and no screen is opened. The map key "status" holds the server's
                        // "status" value.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String id = jsonObject.getString("id");
                            String name = jsonObject.getString("name");
                            String mobile = jsonObject.getString("mobile");
                            String account = jsonObject.getString("account");
                            String bank = jsonObject.getString("bank");
                            String last_status = jsonObject.getString("status");
                            String last_success_date = jsonObject.getString("last_success_date");
                            String last_success_name = jsonObject.getString("last_success_name");
                            String last_success_imps = jsonObject.getString("last_success_imps");
                            String ifsc = jsonObject.getString("ifsc");
                            String imps = jsonObject.getString("imps");

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", id);
                            map.put("name", name);
                            map.put("mobile", mobile);
                            map.put("account", account);
                            map.put("bank", bank);
                            map.put("status", last_status);
                            map.put("last_success_date", last_success_date);
                            map.put("last_success_name", last_success_name);
                            map.put("last_success_imps", last_success_imps);
                            map.put("ifsc", ifsc);
                            map.put("imps", imps);
                            beneficiaryList.add(map);

                        }
                        // The screen change goes through getContext cast to Dashboard, which the
                        // check above has confirmed is non-null.
                        BeneficiaryListFragment beneficiaryListFragment = new BeneficiaryListFragment();
                        ((Dashboard) getContext()).showFragmentWithBackStack(beneficiaryListFragment);
                    } else if (status.equals("Fail")) {
                        // "Fail" is treated as "remitter not found" and opens registration without
                        // showing the server's message.
                        RemitterRegisterFragment regitsterFragment = new RemitterRegisterFragment();
                        ((Dashboard) getContext()).showFragmentWithBackStack(regitsterFragment);
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(ANError error) {
                // A network error only closes the dialog, and beneficiaryList keeps its previous
                // contents.
                loadingDialog.cancel();
            }
        });
    }

}
