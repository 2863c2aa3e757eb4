/*
 * Takes complaint text for the recharge whose id arrives in the "recharge_id" argument and posts
 * it, with the stored user id and token, to the AddComplains endpoint inside a "Multi" envelope.
 * On a Success reply the new current and utility balances are saved to preferences and written to
 * the Dashboard header. The server's message is then shown and RechargeHistoryFragment is opened
 * on the back stack. A Fail reply only shows the message, and the loading dialog opened on submit
 * is cancelled in every callback.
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
import android.widget.RelativeLayout;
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

public class ComplainFragment extends Fragment {
    View rootView;
    EditText complainInput;
    Button submitButton;
    String complainText;
    CustomDialog loadingDialog;
    SharedPreferences preferences;
    /**
     * Stays null when the fragment is created without arguments.
     */
    String rechargeId;
    RelativeLayout snackbarContainer;
    Dashboard dashboard;
    /**
     * Read once in onCreateView from the "Mypreference" store; "authoKey" becomes the
     * Authentication header.
     */
    String userId, tokenNumber, authKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.complain, container, false);

        FontUtil.setDefaultFont(getContext(), "SERIF",
                "fonts/Arial Narrow.ttf");
        complainInput = (EditText) rootView.findViewById(R.id.complain);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        loadingDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        snackbarContainer = (RelativeLayout) rootView.findViewById(R.id.rl);

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Complain");
        dashboard.headingText.setTextSize(16);
        if(getArguments() != null){
            Bundle bundle = getArguments();
            rechargeId = bundle.getString("recharge_id");
        }

        preferences = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = preferences.getString("userId",null);
        tokenNumber = preferences.getString("tokenNumber",null);
        authKey = preferences.getString("authoKey",null);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complainText = complainInput.getText().toString();

                AppUtils.hideKeyboard(getActivity());

                // Only emptiness is checked; text made only of spaces passes.
                if(complainText.length() == 0){
                    showSnackbar("Please enter complain.");
                }else{

                    // The dialog is shown before the network check, so the offline branch has to
                    // cancel it again.
                    loadingDialog.show();

                    if(AppUtils.isNetworkAvailable(getContext())){
                        loadingDialog.show();
                        submitComplaint();
                    }else{
                        loadingDialog.cancel();
                        showSnackbar("No Internet Connection");
                    }
                }
            }
        });
        return rootView;
    }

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
        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackview, 0);
        snackbar.show();
    }

    /**
     * Reads complainText and rechargeId, so it must run after onCreateView and the click handler
     * have filled them.
     */
    private void submitComplaint(){
        JSONObject multi = null;
        JSONObject parent = new JSONObject();
        try {
            multi= new JSONObject();
            multi.put("userId", userId);
            multi.put("rechargeId", rechargeId);
            multi.put("complain", complainText);
            multi.put("tokenNumber", tokenNumber);
            parent.put("Multi", multi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No slash is added between the http and server resources, so any separator between them
        // has to be inside those strings.
        String baseurl = getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.AddComplains);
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
                try {
                    showSnackbar("No Internet Connection");
                } catch (Exception e) {
                }
            }

            @Override
            public void onResponse(org.json.JSONObject response) {
                loadingDialog.cancel();
                try {
                    // A reply without "Multi" is ignored with no message; the dialog is already
                    // cancelled.
                    if(response.has("Multi")){
                        JSONObject json = new JSONObject(response.toString());
                        JSONObject jsonob = json.getJSONObject("Multi");
                        String statuscode = jsonob.getString("response");
                        String statusmessage;

                        if(statuscode.equals("Success")){
                            statusmessage = jsonob.getString("Message");

                            // Balances are stored as the raw strings from the reply, with a
                            // synchronous commit, before they are parsed, so a value that fails to
                            // parse below is still saved.
                            preferences.edit()
                                    .putString("currentBalance", jsonob.getString("currentBalance").toString())
                                    .putString("utilityBalance", jsonob.getString("utilityBalance").toString())
                                    .commit();

                            // Each balance is shown with two decimals, e.g. "250.5" becomes
                            // "250.50", using the default locale's decimal sign. A non-numeric
                            // value throws NumberFormatException, which is caught at the end and
                            // skips both the message and the navigation.
                            dashboard.balanceText.setText(String.format("%.2f", (Float.parseFloat(jsonob.getString("currentBalance").toString()))));
                            dashboard.utilityBalanceText.setText(String.format("%.2f", Float.parseFloat(jsonob.getString("utilityBalance").toString())));

                        }else if(statuscode.equals("Fail")){
                            statusmessage = jsonob.getString("Message");
                            try {
                                showSnackbar(statusmessage);
                            }catch (Exception e){

                            }
                            // A Fail reply shows its message and stays on this screen; a status
                            // other than Success or Fail does nothing.
                            return;
                        }else{
                            return;
                        }

                        try {
                            showSnackbar(statusmessage);
                        }catch (Exception e){

                        }

                        // Reached only after a Success reply.
                        Fragment fp = new RechargeHistoryFragment();
                        // A screen left before the reply has no context and opens nothing.
                        if (getContext() == null) return;
                        ((Dashboard) getContext()).showFragmentWithBackStack(fp);
                    }else{
                        return;
                    }
                } catch (JSONException | NumberFormatException e) {
                }
            }

            ;
        });
    }
}
