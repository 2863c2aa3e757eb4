/*
 * Lets a user file a payment request against one of the banks saved on the device and sends it to
 * the server. onCreateView fills a bank spinner from the JSON array stored under bank_array in the
 * Mypreference preferences, keeps the chosen bank's id in selectedBankId, and wires the submit
 * button. A click copies the three inputs into fields, checks that none is empty and that a
 * network is present, shows the progress dialog and calls submitPaymentRequest, which posts them
 * with the stored user id, token and requestFor value. The reply closes the dialog; on success the
 * new balances are saved and shown on the Dashboard and the screen moves to
 * PaymentRequestFragment, otherwise only a message appears.
 */
package app.dashboard.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPaymentRequestFragment extends Fragment {
    View rootView;
    RelativeLayout rootLayout;
    EditText refNoInput, amountInput, remarkInput;
    Spinner bankSpinner;
    Button submitButton;
    CustomDialog progressDialog;
    SharedPreferences preferences;
    /**
     * Credentials are read once per view from preferences; referenceId, amount and remark are
     * refreshed on every submit click and read later by submitPaymentRequest, while bankId and
     * bankName only hold the last parsed bank entry.
     */
    String userId, selectedBankId, tokenNumber, authKey, referenceId, amount, remark, bankId, bankName;
    List<BankItem> bankItems;
    ArrayAdapter bankAdapter;
    Dashboard dashboard;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_payment_request, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        bankSpinner = rootView.findViewById(R.id.bank);
        refNoInput = rootView.findViewById(R.id.ref_no);
        amountInput = rootView.findViewById(R.id.amount);
        remarkInput = rootView.findViewById(R.id.remark);
        submitButton = rootView.findViewById(R.id.submit);
        progressDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        rootLayout = rootView.findViewById(R.id.rl);

        // The cast requires the host activity to be Dashboard; its heading text is reused as this
        // screen's title.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Add Request");
        dashboard.headingText.setTextSize(16);

        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        // The key read is authoKey, and its value later goes out as the Authentication header; a
        // missing entry leaves the credential null.
        authKey = preferences.getString("authoKey", null);
        preferences.getString("userType", null);

        try {
            // A missing bank_array defaults to an empty array, so the spinner gets an empty
            // adapter rather than an exception.
            JSONArray jsonArray = new JSONArray(preferences.getString("bank_array", "[]"));

            // The list field outlives the view, so it is cleared before refilling to keep banks
            // from being listed twice when the view is recreated.
            if (bankItems == null)
                bankItems = new ArrayList<>();
            else bankItems.clear();

            // Any entry lacking bankId or bankName throws JSONException, which jumps to the catch
            // and skips setting the adapter, so one bad entry leaves the spinner with no banks at
            // all.
            for (int i = 0; i < jsonArray.length(); i++) {
                bankId = jsonArray.getJSONObject(i).getString("bankId");
                bankName = jsonArray.getJSONObject(i).getString("bankName");
                bankItems.add(new BankItem(bankId, bankName));
            }
            // ArrayAdapter renders each item through toString, which is why BankItem returns its
            // name there.
            bankAdapter = new ArrayAdapter(getContext(), R.layout.outer_spinner, bankItems);
            bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bankSpinner.setAdapter(bankAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BankItem item = (BankItem) parent.getItemAtPosition(position);
                // selectedBankId is set only when the spinner reports a selection; with no banks
                // it stays null, and org.json's put with a null value leaves bankId out of the
                // request.
                selectedBankId = item.bankId;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                referenceId = refNoInput.getText().toString();
                amount = amountInput.getText().toString();
                remark = remarkInput.getText().toString();
                AppUtils.hideKeyboard(getActivity());
                // Checks run in order and stop at the first empty field, so only one message
                // shows; an empty reference and amount report only the reference. Lengths are
                // checked untrimmed, so spaces pass.
                if (referenceId.length() == 0)
                    showSnackbar("Please enter reference Id.");
                else if (amount.length() == 0) {
                    showSnackbar("Please enter some amount.");
                } else if (remark.length() == 0)
                    showSnackbar("Please enter remarks.");
                else if (AppUtils.isNetworkAvailable(getContext())) {
                    // The dialog is shown before the request starts, and both reply callbacks
                    // cancel it.
                    progressDialog.show();
                    submitPaymentRequest();
                } else {
                    showSnackbar("No Internet Connection.");
                }
            }
        });
        return rootView;
    }

    // Shows the text in a custom snackbar layout in place of the default text view.
    private void showSnackbar(String text) {
        Snackbar snack = Snackbar.make(rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snack.getView();
        TextView tv = layout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        View snackView = LayoutInflater.from(getContext()).inflate(R.layout.snackbar_custom, null);
        ImageView img = snackView.findViewById(R.id.image);
        TextView tv1 = snackView.findViewById(R.id.tv);
        tv1.setGravity(Gravity.CENTER);
        tv1.setText(text);
        tv1.setTextColor(Color.WHITE);
        layout.setPadding(10, 0, 0, 0);
        // Inserting at index 0 puts the inflated view ahead of the hidden default text inside the
        // snackbar layout.
        layout.addView(snackView, 0);
        snack.show();
    }

    /**
     * Spinner item pairing a bank id with the name the adapter displays.
     */
    class BankItem {
        String bankId, bankName;

        public BankItem(String bankId, String bankName) {
            this.bankId = bankId;
            this.bankName = bankName;
        }

        @Override
        public String toString() {
            return this.bankName;

        }
    }

    private void submitPaymentRequest() {
        // The fields go inside an inner object placed under the key Multi, and the reply is read
        // from the same key.
        JSONObject json = new JSONObject();
        JSONObject js = new JSONObject();
        try {
            js.put("userId", userId);
            js.put("bankId", selectedBankId);
            js.put("referenceId", referenceId);
            js.put("amount", amount);
            js.put("message", remark);
            // requestFor is read from a static field on PaymentRequestFragment at send time.
            js.put("requestFor", PaymentRequestFragment.requestType);
            js.put("tokenNumber", tokenNumber);
            json.put("Multi", js);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The URL joins four string resources, with slashes only between the server, folder and
        // endpoint parts.
        final ANRequest.PostRequestBuilder anr = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.AddPaymentRequest));
        anr.addJSONObjectBody(json);
        anr.addHeaders("Authentication", authKey)
                .setTag("test").setPriority(Priority.MEDIUM).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject object) {
                progressDialog.cancel();
                // The dialog is cancelled first so it closes even when the fragment has since left
                // its activity; after that the handler quits, since showSnackbar and getContext
                // need an attached fragment.
                if (!isAdded()) return;
                String message;
                try {
                    if (object.has("Multi")) {
                        JSONObject multi = new JSONObject(object.toString()).getJSONObject("Multi");
                        String response = multi.getString("response");
                        // A response other than Success or Fail shows nothing beyond the closed
                        // dialog.
                        if (response.equals("Success")) {
                            message = multi.getString("Message");
                            // A success reply missing either balance throws JSONException. It is
                            // caught below, so the balances, message and navigation are all
                            // skipped, and a message asks to check the requests.
                            preferences.edit().putString("currentBalance", multi.getString("currentBalance").toString()).putString("utilityBalance", multi.getString("utilityBalance").toString()).commit();
                            String cb = multi.getString("currentBalance").toString();
                            String ub = multi.getString("utilityBalance").toString();
                            // Balances arrive as strings and are shown with two decimals, so "250"
                            // becomes 250.00; non-numeric text throws NumberFormatException,
                            // caught below after the balances were already committed to
                            // preferences.
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(cb)));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(ub)));
                            // Exceptions inside showSnackbar are swallowed here so the navigation
                            // below still runs.
                            try {
                                showSnackbar(message);
                            } catch (Exception e) {
                            }
                            // This local shadows the dashboard field and is taken from the context
                            // rather than from getActivity.
                            Dashboard dashboard = (Dashboard) getContext();
                            dashboard.showFragmentWithBackStack(new PaymentRequestFragment());
                        } else if (response.equals("Fail")) {
                            message = multi.getString("Message");
                            try {
                                showSnackbar(message);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    showSnackbar("Something went wrong. Please check your payment requests.");
                }
            }

            @Override
            public void onError(ANError anError) {
                // Network and server errors close the dialog and show a message.
                progressDialog.cancel();
                try {
                    // Every failure, whatever its cause, is reported with the same no-connection
                    // text; the try keeps any exception from showSnackbar from leaving the
                    // callback.
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {
                }
            }
        });
    }
}
