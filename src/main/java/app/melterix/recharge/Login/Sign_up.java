/*
 * Runs the sign-up screen: it collects a user type, a commission type, a name, a mobile number and
 * a password typed twice. On submit it checks these in a fixed order and shows the first failure
 * in a custom snackbar. When every check passes and a network is available, it shows a progress
 * dialog and posts the values, wrapped under "Multi", to a URL built from string resources. The
 * reply's "Multi.response" value decides what happens next: "Success" shows the server message and
 * opens Login, while "Fail" only shows the message.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

public class Sign_up extends AppCompatActivity {

    /**
     * The spinner listeners and the submit handler fill these fields, and sendSignUpRequest reads
     * them later.
     */
    Spinner userTypeSpinner,commissionTypeSpinner;
    EditText nameField,mobileField,passwordField, confirmPasswordField;
    Button submitButton;
    CustomDialog progressDialog;
    /**
     * The submit handler copies the text boxes into these strings before sendSignUpRequest runs,
     * so the request always carries what was on screen at the moment of the click.
     */
    String userType,comapnyName,moboleNumber,password,confirmPassword;
    RelativeLayout rootLayout;
    /**
     * These hold spinner positions. Validation rejects position 0, so the first entry of each
     * array acts as a prompt rather than a real choice.
     */
    int userTypeIndex,commissionTypeIdex;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after super.onBackPressed so it applies to the activity that
        // is closing.
        overridePendingTransition(R.anim.nothing,R.anim.out_from_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        overridePendingTransition(R.anim.in_from_right,R.anim.out_from_left);
        // Replaces the "SERIF" default typeface with the bundled font file for this activity's
        // views.
        FontUtil.setDefaultFont(this, "SERIF","fonts/Arial Narrow.ttf");

        userTypeSpinner= (Spinner) findViewById(R.id.userType);
        commissionTypeSpinner = (Spinner) findViewById(R.id.commissionType);
        submitButton= (Button) findViewById(R.id.submit);
        nameField= (EditText) findViewById(R.id.name);
        mobileField= (EditText) findViewById(R.id.mobile);
        passwordField= (EditText) findViewById(R.id.password);
        confirmPasswordField= (EditText) findViewById(R.id.password_confirm);
        // One dialog is created here and reused for every request: it is shown just before a
        // request and cancelled in both network callbacks.
        progressDialog= new CustomDialog(Sign_up.this, android.R.style.Theme_Translucent_NoTitleBar);
        rootLayout= (RelativeLayout) findViewById(R.id.rl);

        // The entries come from R.array.userType. The closed spinner uses the outer_spinner
        // layout, and the open list uses the platform's standard dropdown row.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.userType, R.layout.outer_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
        userTypeSpinner.setAdapter(adapter);

        ArrayAdapter<CharSequence> commadapter = ArrayAdapter.createFromResource(this,R.array.commissionType, R.layout.outer_spinner);
        commadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
        commissionTypeSpinner.setAdapter(commadapter);

        userTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the entry's text, which is sent as "userType", and also its position,
                // which is used only for the index check.
                userType = userTypeSpinner.getSelectedItem().toString();
                userTypeIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        commissionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only the position is kept; it is sent to the server as a number, not as the
                // entry's text.
                commissionTypeIdex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moboleNumber = mobileField.getText().toString();
                comapnyName = nameField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();

                // Hides the soft keyboard before any message or dialog appears.
                AppUtils.hideKeyboard(Sign_up.this);

                // Only the first failing check shows a message. For example, a 9-digit mobile
                // number with an empty password reports the length rule, not the missing password.
                if (userType.length() == 0){
                    showSnackbar("Please select user type.");
                }else if (comapnyName.length() == 0){
                    showSnackbar("Please enter your name.");
                }else if (moboleNumber.length() == 0){
                    showSnackbar("Please enter your mobile number.");
                }else if (moboleNumber.length()<10){
                    // Only a lower bound is enforced, and it counts characters: "12345678901" (11
                    // characters) passes, and so do 10 letters.
                    showSnackbar("Mobile no. should be of 10 digits.");
                }else if (password.length() == 0){
                    showSnackbar("Please enter your password.");
                }else if ( password.length() < 6 ){
                    showSnackbar("The Password field must be at least 6 characters in length.");
                }else if (confirmPassword.length() == 0){
                    showSnackbar("Please re-enter your password.");
                }else if ( ! password.contentEquals(confirmPassword)){
                    // contentEquals compares the exact characters, so the check is case-sensitive:
                    // "Abc123" and "abc123" do not match.
                    showSnackbar("Password do not match.");
                }
                else if (userTypeIndex==0)
                {
                    // This check rejects position 0 even though userType already holds that
                    // entry's text, so the first array entry can never be submitted.
                    showSnackbar("Select user type.");

                }

                else if (commissionTypeIdex==0)
                {
                    showSnackbar("Select commission type.");

                }
                else if (! AppUtils.isNetworkAvailable( getApplicationContext() ) ) {
                    showSnackbar("No Internet Connection.");
                }else {
                    // The dialog stays up until one of the callbacks in sendSignUpRequest cancels
                    // it.
                    progressDialog.show();
                    sendSignUpRequest();
                }
            }
        });

    }

    private void sendSignUpRequest() {

        // The request body has the form {"Multi": {userType, commissionType, companyName,
        // mobileNumber, password}}.
        JSONObject body= new JSONObject();
        JSONObject bodyMulti= new JSONObject();

        try {
            bodyMulti.put("userType",userType);
            bodyMulti.put("commissionType",commissionTypeIdex);
            bodyMulti.put("companyName",comapnyName);
            bodyMulti.put("mobileNumber",moboleNumber);
            bodyMulti.put("password",password);
            body.put("Multi",bodyMulti);
        } catch (JSONException e) {
            // If a put fails, the stack trace is printed and the request still goes out with
            // whatever keys were added before the failure.
            e.printStackTrace();
        }

        // The URL is http + server + "/" + folder + "/" + SignUp, all taken from string resources.
        String url = getString(R.string.http)+getString(R.string.server)+"/"+ getString(R.string.folder) + "/"+getString(R.string.SignUp);
        ANRequest.PostRequestBuilder postRequest = AndroidNetworking.post(url);
        postRequest.addJSONObjectBody(body);
        // The tag lets AndroidNetworking cancel this request by the name "test".
        postRequest.setTag("test");
        postRequest.setPriority(Priority.MEDIUM);
        postRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                // On a failed request the dialog is dismissed and a message is shown.
                progressDialog.cancel();
                showSnackbar("Something went wrong. Please try again.");
            }

            @Override
            public void onResponse(JSONObject response) {
                // The dialog is closed before parsing, so it goes away even when the reply is
                // ignored.
                progressDialog.cancel();
                try {
                    // A reply without "Multi" is silently ignored, and the user stays on the form.
                    if (response.has("Multi")) {
                        // getString throws JSONException if "response" or "Message" is missing;
                        // the catch below swallows it, so nothing further happens.
                        String result = new JSONObject(response.toString()).getJSONObject("Multi").getString("response");
                        String msg = new JSONObject(response.toString()).getJSONObject("Multi").getString("Message");

                        // The comparison is exact and case-sensitive; any value other than
                        // "Success" or "Fail" produces no message.
                        if (result.equals("Success")) {
                            try {
                                showSnackbar(msg);
                            } catch (Exception e) {
                            }

                            // This activity is not finished, so pressing back from Login returns
                            // to the filled-in form.
                            Intent intent = new Intent(Sign_up.this, Login.class);
                            startActivity(intent);
                        } else if (result.equals("Fail")) {
                            try {
                                showSnackbar(msg);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    private void showSnackbar(String msg) {
        // The snackbar is created with empty text. Its built-in text view is then hidden, and a
        // custom layout carrying the message is inserted in its place.
        Snackbar snackbar =  Snackbar.make(rootLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView tv = (TextView) layout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        // The view is inflated without a parent, so it gets its layout parameters from addView.
        View snackView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.snackbar_custom, null);
        ImageView imageView = (ImageView) snackView.findViewById(R.id.image);
        TextView textViewTop = (TextView) snackView.findViewById(R.id.tv);
        textViewTop.setText(msg);
        textViewTop.setGravity(Gravity.CENTER);
        textViewTop.setTextColor(Color.WHITE);
        layout.setPadding(10,0,0,0);
        // Index 0 places the custom view ahead of the snackbar's own, now hidden, children.
        layout.addView(snackView, 0);
        snackbar.show();
    }

}
