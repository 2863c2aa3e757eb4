/*
 * Sets a new password with a one-time code for the mobile number that the starting Intent passes
 * as "mobile_number". On submit it checks the password, its confirmation, the code and network
 * access, then posts {"Multi": {password, mobileNumber, otp}} to the CreatePassword URL while a
 * progress dialog is shown. "Success" shows the server message and opens Login. "Fail" shows the
 * message and opens Forgot_password only when "otpAttempt" is "3"; otherwise the user stays on
 * this screen. The submit handler fills the string fields, which the request then reads.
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

public class otp extends AppCompatActivity {

    EditText passwordField,confirmPasswordField, otpField;
    CustomDialog progressDialog;
    /**
     * The field otp has the same name as the class. Inside this class, plain otp means this
     * string, while otp.this means the activity.
     */
    String password, confirmPassword, otp, mobileNumber;
    Button submitButton;
    RelativeLayout rootLayout;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing,R.anim.out_from_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        overridePendingTransition(R.anim.in_from_right,R.anim.out_from_left);
        FontUtil.setDefaultFont(this, "SERIF","fonts/Arial Narrow.ttf");

        passwordField= (EditText) findViewById(R.id.password);
        confirmPasswordField= (EditText) findViewById(R.id.password_confirm);
        otpField= (EditText) findViewById(R.id.otp);
        submitButton= (Button) findViewById(R.id.submit);

        progressDialog = new CustomDialog(otp.this, android.R.style.Theme_Translucent_NoTitleBar);
        rootLayout= (RelativeLayout) findViewById(R.id.rl);

        // This is read once. getStringExtra returns null when the extra is absent, and the value
        // is sent unchanged.
        mobileNumber=getIntent().getStringExtra("mobile_number");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password = passwordField.getText().toString();
                confirmPassword=confirmPasswordField.getText().toString();
                otp=otpField.getText().toString();

                // otp.this is the activity instance, not the string field.
                AppUtils.hideKeyboard(otp.this);

                // The checks run in order and only the first failure is reported. There is no
                // minimum length for the password or for the code.
                if (password.length()==0){
                    showSnackbar("Please enter password.");
                }else if (confirmPassword.length()==0){
                    showSnackbar("Please enter password again.");
                }else if (!password.contentEquals(confirmPassword)){
                    showSnackbar("Password do not matched.");
                }else if (otp.length()==0){
                    showSnackbar("Please enter OTP.");
                }else if ( ! AppUtils.isNetworkAvailable( getApplicationContext() ) ) {
                    showSnackbar("No Internet Connection.");
                }else{
                    progressDialog.show();
                    sendCreatePasswordRequest();
                }

            }
        });
    }

    private void sendCreatePasswordRequest() {
        // Builds the body {"Multi": {password, mobileNumber, otp}}.
        JSONObject body= new JSONObject();
        JSONObject bodyMulti= new JSONObject();

        try {
            bodyMulti.put("password",password);
            bodyMulti.put("mobileNumber",mobileNumber);
            bodyMulti.put("otp",otp);

            body.put("Multi",bodyMulti);
        } catch (JSONException e) {
            // If a put fails, the stack trace is printed and the request is still sent with
            // whatever keys were added.
            e.printStackTrace();
        }

        // The URL is built the same way as other requests, but it ends in the CreatePassword
        // string resource.
        String url = getString(R.string.http)+getString(R.string.server)+"/"+ getString(R.string.folder) + "/"+getString(R.string.CreatePassword);
        ANRequest.PostRequestBuilder postRequest = AndroidNetworking.post(url);
        postRequest.addJSONObjectBody(body);
        postRequest.setTag("test");
        postRequest.setPriority(Priority.MEDIUM);
        postRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                // A failed request dismisses the dialog with a message, and the user stays on this
                // screen.
                progressDialog.cancel();
                showSnackbar("Something went wrong. Please try again.");
            }

            @Override
            public void onResponse(JSONObject response) {
                // The dialog is cancelled first, so it closes even when the reply leads nowhere.
                progressDialog.cancel();
                try {
                    if (response.has("Multi")) {
                        // Any missing key read below ("response", "Message" or "otpAttempt")
                        // throws JSONException, which the outer catch swallows, leaving the user
                        // on this screen.
                        JSONObject jsonObject=new JSONObject(response.toString()).getJSONObject("Multi");
                        String result = jsonObject.getString("response");
                        String msg;
                        // Every path that reaches startActivity assigns i; the other paths return
                        // first.
                        Intent i;
                        if (result.equals("Success")) {

                            // "Message" is read only for "Success" and "Fail", so other replies do
                            // not need the key.
                            msg = jsonObject.getString("Message");
                            try {
                                showSnackbar(msg);
                            } catch (Exception e) {
                            }

                            i = new Intent(otp.this, Login.class);

                        } else if (result.equals("Fail")) {
                            msg = jsonObject.getString("Message");
                            try {
                                showSnackbar(msg);
                            } catch (Exception e) {
                            }

                            // third failed attempt sends the user back to request a new OTP
                            if (jsonObject.getString("otpAttempt").contentEquals("3")){
                                // "otpAttempt" is compared as the string "3": a value of "2"
                                // returns without navigating, while "3" opens Forgot_password.
                                i = new Intent(otp.this,Forgot_password.class);
                            }else{
                                return;
                            }
                        } else {
                            // Any other response value does nothing after the dialog has closed.
                            return;
                        }

                        // This activity is not finished, so pressing back from the next screen
                        // returns here.
                        startActivity(i);

                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    private void showSnackbar(String msg) {
        // Builds the snackbar the same way as on the sign-up screen: it is created with empty text
        // and the default text is hidden. A custom view carrying the message is then inserted at
        // index 0.
        Snackbar snackbar =  Snackbar.make(rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView tv = (TextView) layout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        View snackView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.snackbar_custom, null);
        ImageView imageView = (ImageView) snackView.findViewById(R.id.image);
        TextView textViewTop = (TextView) snackView.findViewById(R.id.tv);
        textViewTop.setText(msg);
        textViewTop.setGravity(Gravity.CENTER);
        textViewTop.setTextColor(Color.WHITE);
        layout.setPadding(10,0,0,0);
        layout.addView(snackView, 0);
        snackbar.show();
    }

}
