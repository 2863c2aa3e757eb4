/*
 * Collects a name, mobile number, address and pincode, checks them on the device, then posts them
 * to a server endpoint and, on success, updates the balances shown by the hosting Dashboard
 * activity and goes back to the dashboard screen. onCreateView binds the views, reads the stored
 * user id, token and auth key from the "Mypreference" preferences, and installs the submit
 * listener. The listener copies the field text into instance fields that addMember reads when it
 * builds the request. The listener shows the progress dialog and the network callbacks dismiss it.
 * Every message goes through showSnackbar, which anchors on a layout found in onCreateView.
 */
package app.complain;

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

public class AddUserFragment extends Fragment
{

    View rootView;
    Button submitButton;
    EditText nameInput, mobileInput, addressInput, pinInput;
    /**
     * The first four are set by the submit listener on each click and the last three come from
     * preferences in onCreateView; addMember reads them as fields, not as parameters.
     */
    String mobileNumber, companyName, address, tokenNumber, pincode,authKey,userId;
    SharedPreferences preferences;
    /**
     * The host activity, whose heading and balance text views are written to directly.
     */
    Dashboard dashboard;
    RelativeLayout anchorLayout;
    CustomDialog progressDialog;

    public AddUserFragment()
    {
    }

    /**
     * Makes a long snackbar on anchorLayout, hides its stock text, and inserts the inflated
     * snackbar_custom view so the given text appears centred in white. It needs anchorLayout and a
     * context, so it only works after onCreateView has run and while the fragment is attached.
     */
    private void showSnackbar(String text)
    {
        Snackbar snackbar = Snackbar.make(anchorLayout, "", Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView image = (ImageView) snackView.findViewById(R.id.image);
        TextView textViewTop = (TextView) snackView.findViewById(R.id.tv);
        textViewTop.setText(text);
        textViewTop.setGravity(Gravity.CENTER);
        textViewTop.setTextColor(Color.WHITE);
        layout.setPadding(10, 0, 0, 0);
        // Index 0 places the custom view ahead of the hidden stock views inside the snackbar
        // layout.
        layout.addView(snackView, 0);
        snackbar.show();
    }

    /**
     * Sends {"Multi": {userId, companyName, mobileNumber, address, pincode, tokenNumber}} as a
     * JSON POST, with the auth key in an "Authentication" header. With Android's org.json, putting
     * a null value leaves that key out, so a preference that was never stored is simply absent
     * from the body.
     */
    private void addMember()
    {
        JSONObject reqObj = new JSONObject();
        JSONObject reqObjMulti = new JSONObject();
        try
        {

            reqObjMulti.put("userId", userId);
            reqObjMulti.put("companyName", companyName);
            reqObjMulti.put("mobileNumber", mobileNumber);
            reqObjMulti.put("address", address);
            reqObjMulti.put("pincode", pincode);
            reqObjMulti.put("tokenNumber", tokenNumber);

            reqObj.put("Multi", reqObjMulti);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The URL is built from four string resources, the last three joined with "/".
        ANRequest.PostRequestBuilder mApi = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.AddMember));
        mApi.addJSONObjectBody(reqObj);
        mApi.addHeaders("Authentication",authKey);
        mApi.setTag("test");
        mApi.setPriority(Priority.MEDIUM);
        mApi.build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onError(ANError anError)
            {
                // On a network error the dialog is dismissed and a message is shown.
                progressDialog.cancel();
                try
                {
                    showSnackbar("No Internet Connection");
                }
                catch (Exception e){}
            }
            @Override
            public void onResponse(JSONObject response)
            {
                progressDialog.cancel();
                // A reply that comes after the user left this screen has nothing left to show.
                if (!isAdded())
                    return;
                try
                {
                    // A reply without a "Multi" object is ignored; the dialog has already been
                    // closed above.
                    if (response.has("Multi"))
                    {
                        // "Multi" must hold string fields "response" and "Message". If either is
                        // missing, a JSONException ends the handling without a message.
                        JSONObject resObj = new JSONObject(response.toString());
                        JSONObject resObjMulti = resObj.getJSONObject("Multi");
                        String responseTxt = resObjMulti.getString("response");
                        String responseMessage = resObjMulti.getString("Message");

                        // Only "Success" and "Fail" lead to any action; any other response value
                        // shows nothing.
                        if(responseTxt.equals("Success"))
                        {
                            // commit writes the balances synchronously, as the strings the server
                            // returned, before they are parsed for display.
                            preferences.edit().putString("currentBalance", resObjMulti.getString("currentBalance").toString())
                                    .putString("utilityBalance", resObjMulti.getString("utilityBalance").toString())
                                    .commit();
                            // Displays the balance with two decimals, so "1234.5" becomes
                            // "1234.50". A value that is not numeric throws NumberFormatException,
                            // which is caught below after the preferences have already been saved.
                            dashboard.balanceText.setText(String.format("%.2f", Float.parseFloat(resObjMulti.getString("currentBalance").toString())));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(resObjMulti.getString("utilityBalance").toString())));
                            // The snackbar is shown before the back stack is cleared, while this
                            // screen is still attached; only the snackbar is inside the try.
                            Fragment fragmentToShow = new DashboardFragment();
                            ((Dashboard) getContext()).showFragmentWithBackStack(fragmentToShow);
                            try
                            {
                                showSnackbar(responseMessage);
                            }
                            catch (Exception e){}
                            ((Dashboard) getContext()).clearBackStack();

                        }
                        else if (responseTxt.equals("Fail"))
                        {
                            try
                            {
                                showSnackbar(responseMessage);
                            }
                            catch (Exception e){}
                        }

                    }


                }
                catch (JSONException | NumberFormatException e)
                {

                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout of this fragment.
        rootView = inflater.inflate(R.layout.add_user, container, false);
        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");


        nameInput = (EditText) rootView.findViewById(R.id.name);
        mobileInput = (EditText) rootView.findViewById(R.id.mobile);
        addressInput = (EditText) rootView.findViewById(R.id.address);
        pinInput = (EditText) rootView.findViewById(R.id.pin);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        progressDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        anchorLayout = (RelativeLayout) rootView.findViewById(R.id.rl);


        // A key that is absent yields null, and that null then reaches the request body or header.
        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId=preferences.getString("userId",null);
        tokenNumber=preferences.getString("tokenNumber",null);
        authKey=preferences.getString("authoKey",null);

        // This cast needs the host activity to be a Dashboard.
        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Add User");
        dashboard.headingText.setTextSize(16);




        // Set what happens when you click on the submit button.
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // extract text from the edit text fields.
                mobileNumber = mobileInput.getText().toString();
                // The text is read again on each click, so edits made after a failed check are
                // picked up.
                companyName = nameInput.getText().toString();
                address = addressInput.getText().toString();
                pincode = pinInput.getText().toString();
                AppUtils.hideKeyboard(getActivity());

                // Check for empty or too short input.
                if(companyName.length() == 0)
                {
                    showSnackbar("Please enter name.");
                }
                else if(mobileNumber.length() == 0)
                {
                    showSnackbar("Please enter mobile number.");
                }
                else if(mobileNumber.length() < 10)
                {
                    // Only the length is checked: 9 characters fail here, 10 or more pass, and
                    // non-digits are not rejected.
                    showSnackbar("Mobile no. should be of 10 digits.");
                }
                else if(address.length() == 0)
                {
                    showSnackbar("Please enter address.");
                }
                else if(pincode.length() == 0)
                {
                    showSnackbar("Please enter pin number.");
                }
                else if(pincode.length() < 6)
                {
                    // A 5-character pin fails and 6 or more pass, whatever the characters are.
                    showSnackbar("The Pin number must be at least 6 characters in length.");
                }
                else
                {
                    // Check for Internet Connection
                    Boolean isInternetPresent = AppUtils.isNetworkAvailable(getContext());
                    if (isInternetPresent)
                    {
                        // The dialog is shown before the request goes out and is cancelled in
                        // onError or onResponse.
                        progressDialog.show();
                        addMember();
                    }
                    else
                    {
                        showSnackbar("No Internet Connection");
                    }
                }
            }
        });
        return rootView;
    }
}
