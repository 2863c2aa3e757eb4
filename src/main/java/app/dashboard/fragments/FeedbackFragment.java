/*
 * Collects free-text feedback and posts it to the server. When the view is created, it loads the
 * user id, token, auth key and user type from preferences, and wires up the submit button. A click
 * checks that the text is non-empty and that a network is available, then shows a progress dialog
 * and sends the request. The response handler dismisses the dialog. On success it thanks the user
 * and replaces the screen with a home fragment chosen by user type, then clears the back stack. A
 * Fail reply or a request error is shown in a custom Snackbar on the Dashboard root layout.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.RetailerMenuFragment;
import app.dashboard.info.HolidayFragment;
import app.complain.DashboardFragment;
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

public class FeedbackFragment extends Fragment {

    CustomDialog progressDialog;
    View rootView;
    Dashboard dashboard;
    EditText feedbackInput;
    Button submitButton;
    SharedPreferences prefs;
    /**
     * feedbackText is captured on each click and read later by sendFeedback. The request therefore
     * carries the text as it was when the button was pressed.
     */
    String feedbackText, userId, tokenNumber, authKey, userType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.feedback, container, false);
        feedbackInput = (EditText) rootView.findViewById(R.id.feedback);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        progressDialog = new CustomDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);

        FontUtil.setDefaultFont(getContext(), "SERIF", "fonts/Arial Narrow.ttf");

        dashboard = (Dashboard) getActivity();
        dashboard.headingText.setText("Feedback");
        dashboard.headingText.setTextSize(16);

        prefs = getContext().getSharedPreferences("Mypreference", Context.MODE_PRIVATE);
        userId = prefs.getString("userId", null);
        tokenNumber = prefs.getString("tokenNumber", null);
        authKey = prefs.getString("authoKey", null);
        // userType is read once here and later decides which home fragment follows a successful
        // submit.
        userType = prefs.getString("userType", null);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackText = feedbackInput.getText().toString();
                // Only a zero-length string is rejected, so text made only of spaces passes this
                // check.
                if (feedbackText.length() == 0) {
                    showSnackbar("Please enter your feedback.");
                } else {
                    if (AppUtils.isNetworkAvailable(getContext())) {
                        // The dialog is shown only when a request actually goes out, and both
                        // callbacks cancel it.
                        progressDialog.show();
                        sendFeedback();
                    } else {
                        showSnackbar("No Internet Connection.");
                    }
                }
            }
        });

        return rootView;
    }

    private void showSnackbar(String text) {
        // The default Snackbar text is hidden, and the custom snackbar_custom view is inserted at
        // index 0 to carry the message.
        Snackbar snackbar = Snackbar.make(dashboard.rootLayout, "", Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView tv = (TextView) layout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        LayoutInflater mInflater = LayoutInflater.from(getContext());

        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);
        ImageView image = (ImageView) snackView.findViewById(R.id.image);
        TextView tv2 = (TextView) snackView.findViewById(R.id.tv);
        tv2.setText(text);
        tv2.setGravity(Gravity.CENTER);
        tv2.setTextColor(Color.WHITE);

        layout.setPadding(10, 0, 0, 0);
        layout.addView(snackView, 0);
        snackbar.show();
    }

    private void sendFeedback() {
        // The endpoint is assembled from string resources as http + server + "/" + folder + "/" +
        // endpoint name.
        String url = getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.AddFeedBack);
        final JSONObject jsonObject = new JSONObject();
        JSONObject multi = new JSONObject();
        try {

            multi.put("userId", userId);
            multi.put("message", feedbackText);
            multi.put("tokenNumber", tokenNumber);
            // The body is {"Multi": {"userId", "message", "tokenNumber"}}. The auth key is sent in
            // the Authentication header.
            jsonObject.put("Multi", multi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post(url);
        requestBuilder.addJSONObjectBody(jsonObject);
        requestBuilder.addHeaders("Authentication", authKey);
        requestBuilder.setTag("test");
        requestBuilder.setPriority(Priority.MEDIUM);

        requestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();
                // The dialog is cancelled before this check so it closes even when the fragment is
                // detached. Nothing else runs after detachment.
                if (!isAdded()) return;
                try {
                    // Multi is read directly. A reply without it throws JSONException, which ends
                    // handling with the dialog already dismissed.
                    JSONObject jsonObject = new JSONObject(response.toString()).getJSONObject("Multi");
                    String responseStatus = jsonObject.getString("response");
                    // Message is read before the status is compared. A reply that lacks Message
                    // therefore goes straight to the JSONException catch and shows nothing, even
                    // on Success.
                    String message = jsonObject.getString("Message");
                    // The roles map as follows: Retailer goes to RetailerMenuFragment, ApiUser
                    // goes to HolidayFragment, and any other value goes to DashboardFragment. Each
                    // case shows the fragment and then clears the back stack.
                    if (responseStatus.equals("Success")) {
                        // Wrapped so that an exception from the Snackbar does not stop the
                        // navigation that follows.
                        try {
                            showSnackbar("Thankyou for your feedback.");
                        } catch (Exception e) {
                        }
                        // Return to the home screen that matches the user's role
                        if (userType.contentEquals("Retailer")) {
                            ((Dashboard)getContext()).showFragmentWithBackStack(new RetailerMenuFragment());
                            ((Dashboard)getContext()).clearBackStack();
                        }
                        else if( userType.contentEquals("ApiUser")){
                            ((Dashboard)getContext()).showFragmentWithBackStack(new HolidayFragment());
                            ((Dashboard)getContext()).clearBackStack();
                        }
                        else{
                            ((Dashboard)getContext()).showFragmentWithBackStack(new DashboardFragment());
                            ((Dashboard)getContext()).clearBackStack();
                        }
                    } else if (responseStatus.equals("Fail")) {
                        // A Fail reply shows the server's message and stays on this screen. Other
                        // status values change nothing, and the text remains in the field.
                        try {
                            showSnackbar(message);
                        } catch (Exception e) {
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // A request error dismisses the dialog and says so. The typed text stays in the field,
            // so the user can submit again.
            @Override
            public void onError(ANError error) {
                progressDialog.cancel();
                try {
                    showSnackbar("No Internet Connection.");
                } catch (Exception e) {
                }
            }
        });
    }
}
