/*
 * Starts password recovery by asking the server to send an OTP. Submit validates the mobile
 * number, shows the progress dialog and calls requestOtp, which posts {"Multi": {mobileNumber}} to
 * the ForgotPassword endpoint. On "Success" the server message appears in a snackbar and the otp
 * screen opens with the number as "mobile_number". On "Fail" only the message is shown and the
 * user stays on this screen. Network errors show a generic retry notice, and every reply or error
 * closes the dialog first.
 */
package app.melterix.recharge.Login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.database.CustomDialog;
import app.database.FontUtil;
import app.melterix.recharge.R;
import app.util.AppUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class Forgot_password extends AppCompatActivity {

    EditText mobileField;

    Button submitButton;

    String mobileNumber;

    RelativeLayout rootLayout;

    CustomDialog progressDialog;

    /**
     * No Authentication header is added; the mobile number is the only value sent.
     */
    private void requestOtp(){

        org.json.JSONObject jsonObject = new org.json.JSONObject();
        org.json.JSONObject obj_body_content = new JSONObject();

        try {
            obj_body_content.put("mobileNumber", mobileNumber);
            jsonObject.put("Multi", obj_body_content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.ForgotPassword));
        request.addJSONObjectBody(jsonObject);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resopnse) {
                progressDialog.cancel();

                // A reply that fails to parse is dropped with no message, leaving the screen as it
                // was with the dialog already closed.
                try {

                    if (resopnse.has("Multi")) {
                        JSONObject json = new JSONObject(resopnse.toString());

                        JSONObject mainJson = json.getJSONObject("Multi");

                        String response = mainJson.getString("response");
                        String message = mainJson.getString("Message");

                        // Only "Success" and "Fail" are handled; any other response value shows
                        // nothing.
                        switch (response){
                            case "Success":
                                // The snackbar call is wrapped so that a failure while building it
                                // cannot stop the otp screen from opening.
                                try {
                                    showSnackbar(message);
                                }catch (Exception e){}

                                Intent intent = new Intent(Forgot_password.this, otp.class);
                                intent.putExtra("mobile_number", mobileNumber);
                                startActivity(intent);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                                // This screen is not finished, so backing out of the otp screen
                                // returns here with the number still in the field.
                                break;

                            case "Fail":
                                try {
                                    showSnackbar(message);
                                }catch (Exception e){}
                                break;

                        }
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(ANError error) {
                progressDialog.cancel();
                showSnackbar("Something went wrong. Please try again.");
            }
        });

    }

    private void showSnackbar(String messageText){
        Snackbar snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();

        TextView text = (TextView)layout.findViewById(R.id.snackbar_text);
        text.setVisibility(View.INVISIBLE);

        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View snackView = mInflater.inflate(R.layout.snackbar_custom, null);

        ImageView snakImg = (ImageView)snackView.findViewById(R.id.image);
        TextView tv = (TextView) snackView.findViewById(R.id.tv);
        tv.setText(messageText);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        layout.setPadding(10, 0, 0, 0);

        layout.addView(snackView, 0);
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, R.anim.out_from_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);

        FontUtil.setDefaultFont(this, "SERIF", "fonts/Arial Narrow.ttf" );

        mobileField = (EditText)findViewById(R.id.mobile);
        submitButton = (Button)findViewById(R.id.submit);

        progressDialog = new CustomDialog(Forgot_password.this, android.R.style.Theme_Translucent_NoTitleBar);

        rootLayout = (RelativeLayout)findViewById(R.id.rl);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is closed before validation, so it closes whichever branch runs.
                AppUtils.hideKeyboard(Forgot_password.this);

                mobileNumber = mobileField.getText().toString();

                // Only the length is checked. For example, "12345" (5 characters) is rejected,
                // while 10 or more characters of any kind, including letters or extra digits,
                // reach the server.
                if (mobileNumber.length() == 0){
                    showSnackbar("Please enter your mobile number.");
                }else if (mobileNumber.length() < 10){
                    showSnackbar("Mobile no. should be of 10 digits.");
                }else if (!AppUtils.isNetworkAvailable(getApplicationContext())){
                    showSnackbar("No Internet Connection.");
                }else{
                    // Shown before the request so it stays visible during the call; onResponse and
                    // onError both cancel it.
                    progressDialog.show();
                    requestOtp();
                }
            }
        });
    }
}
