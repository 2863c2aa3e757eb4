/*
 * Builds a payment-request form whose bank and account choices come from JSON arrays cached in
 * shared preferences, and posts the entered reference, amount and remark to the server.
 * onCreateView parses both cached arrays, fills the bank spinner and wires the listeners. Picking
 * a bank refilters the account spinner from three parallel lists, and picking an account records
 * selectedAccountId. The submit click checks the three text fields, blocks touches, shows the
 * loading dialog and calls submitPaymentRequest, whose callbacks lift the block and, on success,
 * open a new PaymentRequestFragment. The request's requestFor value is read from
 * PaymentRequestFragment's static requestType, so the list screen's current tab decides it.
 */
package app.dashboard.fragments;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold the views, the credentials read from preferences, the typed form values and the
 * selection state that the spinner listeners write and submitPaymentRequest reads.
 */
public class AddPaymentRequestFragment2 extends Fragment {
    View rootView;
    Spinner bankSpinner, accountSpinner;
    Button submitButton;
    SharedPreferences preferences;
    /**
     * selectedBankId and selectedAccountId are written only by the spinner listeners; bankId and
     * bankName are scratch values of the bank parsing loop.
     */
    String userId, tokenNumber, authKey, referenceId, amount, message, bankName, bankId, selectedBankId, selectedAccountId;
    String accountId, accountBankId, accountNumber;
    List<BankOption> bankList;
    List<AccountOption> accountList;
    /**
     * Parallel lists: index j in each of the three belongs to the same cached account entry, so
     * they are filled and cleared together and must stay the same length.
     */
    List<String> accountBankIds, accountIds, accountNumbers;
    EditText refNumberInput, amountInput, remarkInput;
    Dashboard dashboard;
    ArrayAdapter accountAdapter;
    ArrayAdapter bankAdapter;
    CustomDialog loadingDialog;
    RelativeLayout rootLayout;
    /**
     * Shows message in a long snackbar: its default text is hidden and the inflated
     * snackbar_custom view is inserted at child index 0 of the snackbar layout. It anchors on
     * rootLayout, so it can only run after onCreateView has looked that view up.
     */
    private void showSnackbar(final String message) {
        final Snackbar bar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_LONG);
        // Wraping parent layout of snckbar and genrating a newLayout
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) bar.getView();
        // Hide the text
        TextView textView = (TextView)
                layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        // inflate new layout whicj is render in snackbar
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View snackbarView = inflater.inflate(R.layout.snackbar_custom, null);
        // It is used to get all view by their id's
        ImageView imageView = (ImageView) snackbarView.findViewById(R.id.image);
        TextView tv= (TextView)snackbarView.findViewById(R.id.tv);
        tv.setText(message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        // set left padding to 10 and the other sides to 0
        layout.setPadding(10,0,0,0);
        layout.addView(snackbarView, 0);
        bar.show();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getContext and getActivity are used directly below, so this runs only while the fragment
        // is attached to its activity.
        rootView=inflater.inflate(R.layout.new_payment_request, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");
        bankSpinner = (Spinner)rootView.findViewById(R.id.bank);
        accountSpinner = (Spinner)rootView.findViewById(R.id.acc);
        refNumberInput = (EditText)rootView.findViewById(R.id.ref_no);
        amountInput = (EditText)rootView.findViewById(R.id.amount);
        remarkInput = (EditText)rootView.findViewById(R.id.remark);
        submitButton = (Button)rootView.findViewById(R.id.submit);
        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        rootLayout = (RelativeLayout)rootView.findViewById(R.id.rl);
        // The host activity must be a Dashboard or the cast throws; its shared heading is set to
        // this screen's title.
        dashboard= (Dashboard)getActivity();
        dashboard.headingText.setText("Payment Request");
        dashboard.headingText.setTextSize(16);

        // Credentials come from the Mypreference file; a missing key yields null for that field.
        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenNumber = preferences.getString("tokenNumber", null);
        authKey = preferences.getString("authoKey", null);
        preferences.getString("userType", null);

           // Both arrays are parsed in one try block: a malformed array or an entry lacking a key
           // stops parsing there, leaves the lists partly filled and skips attaching the bank
           // adapter, so the bank spinner stays empty. Example: a bank_array holding one entry
           // with bankId 7 and bankName X gives one BankOption shown as X.
           try {
               // A missing bank_array falls back to an empty JSON array, which gives an empty bank
               // list and an empty spinner.
               final JSONArray bankArray = new JSONArray(preferences.getString("bank_array", "[]"));
               // The list is reused when it already exists and cleared first, so building the view
               // again on the same instance does not append duplicate banks.
               if(bankList == null){
                   bankList = new ArrayList<>();
               }
               else {
                   bankList.clear();
               }
               for (int i = 0;i < bankArray.length();i++) {
                   bankId = bankArray.getJSONObject(i).getString("bankId");
                   bankName = bankArray.getJSONObject(i).getString("bankName");
                   bankList.add(new BankOption(bankId, bankName));
               }
            final JSONArray accountArray = new JSONArray(preferences.getString("acc_array", "[]"));
               // The three account lists are created together, so the check treats them as one
               // unit.
               if(accountBankIds == null && accountIds == null && accountNumbers == null){
                   accountBankIds = new ArrayList<>();
                   accountIds = new ArrayList<>();
                   accountNumbers = new ArrayList<>();
               }
               else {
                   accountBankIds.clear();
                   accountIds.clear();
                   accountNumbers.clear();
               }
               // Each account entry adds exactly one element to each parallel list, which keeps
               // their indexes aligned for the filter in the bank listener.
               for (int i = 0;i < accountArray.length();i++) {
                   accountBankId = accountArray.getJSONObject(i).getString("bankId");
                   accountNumber = accountArray.getJSONObject(i).getString("accountNumber");
                   accountId = accountArray.getJSONObject(i).getString("accountId");
                   accountBankIds.add(accountBankId);
                   accountIds.add(accountId);
                   accountNumbers.add(accountNumber);
               }
                // The spinner shows each BankOption through its toString, i.e. the bank name; once
                // it selects a bank, the bank listener fills the account spinner.
                bankAdapter = new ArrayAdapter<BankOption>(getContext(),R.layout.outer_spinner, bankList);
                bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                bankSpinner.setAdapter(bankAdapter);
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }

        // Picking a bank rebuilds accountList from the parallel lists, keeping only entries whose
        // bankId equals the chosen one. Example: accountBankIds 1, 2, 1 with bank 1 chosen gives
        // the accounts at indexes 0 and 2.
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                BankOption bankOption = (BankOption) adapterView.getItemAtPosition(i);
                selectedBankId = bankOption.bankId;
                // Cleared so an account of the previous bank is not submitted with the new bank;
                // the account listener sets it again when the new adapter selects a row.
                selectedAccountId = null;
                if(accountList == null){
                    accountList = new ArrayList<>();
                }
                else {
                    accountList.clear();
                }
                for (int j = 0; j < accountBankIds.size(); j++) {
                    if ((accountBankIds.get(j).contentEquals(bankOption.bankId))) {
                        String id = accountIds.get(j);
                        String number = accountNumbers.get(j);
                        accountList.add(new AccountOption(id, number));
                    }
                }
                // A new adapter is built on each bank choice; when no account matches, the account
                // spinner is empty and selectedAccountId stays null.
                accountAdapter = new ArrayAdapter<AccountOption>(getContext(),R.layout.support_simple_spinner_dropdown_item,accountList);
                accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                accountAdapter.notifyDataSetChanged();
                accountSpinner.setAdapter(accountAdapter);


        }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

        }
        });
        // The account row maps back to its id through the AccountOption held at that position.
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                AccountOption accountOption = (AccountOption) adapterView.getItemAtPosition(i);
                // selectedAccountId is set here, when an account is picked, and emptied on each
                // bank choice.
                selectedAccountId = accountOption.accountId;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Submit reads the three fields, hides the keyboard and tests them in order, showing a
        // message only for the first empty one; bank and account are taken from whatever the
        // spinners last set.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                referenceId = refNumberInput.getText().toString();
                amount = amountInput.getText().toString();
                message = remarkInput.getText().toString();
                AppUtils.hideKeyboard(getActivity());

                // Only emptiness is tested, so whitespace or a non-numeric amount passes and goes
                // to the server as text.
                if (referenceId.length() == 0) {
                    showSnackbar("Please enter reference Id.");
                } else if (amount.length() == 0) {
                    showSnackbar("Please enter some amount.");
                } else if (message.length() == 0) {
                    showSnackbar("Please enter remarks.");
                } else {

                    if (AppUtils.isNetworkAvailable(getContext())) {
                        // Touches on the whole window are blocked while the request runs; each
                        // callback of submitPaymentRequest clears the flag, so the form stays
                        // locked until one of them fires.
                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        loadingDialog.show();
                        submitPaymentRequest();

                    } else {
                        showSnackbar("No Internet Connection.");
                    }
                }
    }
});
        return rootView;
    }

    /**
     * Wraps the form values in an object under the key Multi, posts it to the
     * AddPaymentRequestToAdmin endpoint with the auth key in the Authentication header, and
     * handles the JSON reply in the listener.
     */
    private void submitPaymentRequest() {
        final JSONObject data = new JSONObject();
        final JSONObject data1 = new JSONObject();

        try {
            // JSONObject.put with a null value removes the key, so an unset selectedAccountId or a
            // missing preference leaves that key out of the body.
            data1.put("userId", userId);
            data1.put("bankId", selectedBankId);
            data1.put("accountId", selectedAccountId);
            data1.put("referenceId",referenceId);
            data1.put("amount",amount);
            data1.put("message",message);
            // Taken from the list screen's static requestType, so the request is filed under
            // whichever tab was open there.
            data1.put("requestFor",PaymentRequestFragment.requestType);
            data1.put("tokenNumber",tokenNumber);

            data.put("Multi",data1);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The endpoint URL is joined from string resources with slashes between server, folder and
        // path.
        final ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post(getString(R.string.http) +  getString(R.string.server) + "/" + getString(R.string.folder)
                + "/" + getString(R.string.AddPaymentRequestToAdmin));
        requestBuilder.addJSONObjectBody(data);
        requestBuilder.addHeaders("Authentication", authKey);
        requestBuilder.setTag("test");
        requestBuilder.setPriority(Priority.MEDIUM);
        requestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError apiError) {
                loadingDialog.cancel();
                dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                if (isAdded()) showSnackbar("Something went wrong. Please try again.");
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                        // Undone before parsing, so the form is free again whatever the response holds.
                        dashboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        loadingDialog.cancel();
                        // Stops here when detached, since the snackbar and the cast of getContext
                        // below need an attached fragment.
                        if (!isAdded()) return;
                        try {
                            if (jsonObject.has("Multi")) {
                                // The reply is copied and parsed; replies without Multi, or with a
                                // response other than Success or Fail, change nothing on screen.
                                final JSONObject responseJson = new JSONObject(jsonObject.toString());
                                final JSONObject multiJson = responseJson.getJSONObject("Multi");
                                String s = multiJson.getString("response");
                                // On success the server's Message is shown and a new list screen
                                // opens. Its onCreateView resets pageIndex but keeps requestType, so it opens
                                // on the same tab.
                                if (s.equals("Success")) {
                                    final String string = multiJson.getString("Message");
                                    try {
                                        showSnackbar(string);
                                    } catch (final Exception ex) {
                                    }
                                    // Redirect to payment request page.
                                    ((Dashboard) getContext()).showFragmentWithBackStack(new PaymentRequestFragment());
                                }
                                else if (s.equals("Fail")) {
                                    final String string = multiJson.getString("Message");
                                    try {
                                        showSnackbar(string);
                                    } catch (final Exception ex) {
                                    }
                                }
                            }

                        } catch (JSONException ex) {
                            // Reached when the Multi object lacks response or Message, or holds
                            // them with the wrong type.
                            showSnackbar("Something went wrong. Please check your payment requests.");
                        }
                    }

        });
    }
     /**
      * Spinner item pairing a bank id with its display name; toString supplies the text the
      * ArrayAdapter shows, and the bank listener reads bankId.
      */
     class BankOption {
        String bankId, bankName;
        public BankOption(String bankId, String bankName) {
            this.bankId = bankId;
            this.bankName = bankName;
        }
        @Override public String toString() {
            return bankName;
        }
    }
    /**
     * Spinner item for one account of the chosen bank; the adapter shows the account number and
     * the account listener reads accountId.
     */
    class AccountOption {
        String accountId, accountNumber;
        public AccountOption(String accountId, String accountNumber) {
            this.accountId = accountId;
            this.accountNumber = accountNumber;
        }
        @Override public String toString() {
            return accountNumber;
        }
    }
}
