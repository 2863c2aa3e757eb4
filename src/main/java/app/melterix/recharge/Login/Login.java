/*
 * Signs a user in and caches the session. onCreate initialises AndroidNetworking, opens the
 * "Mypreference" store and DatabaseManager, and refills the fields with the saved phone and
 * password when "isRemember" is "Yes". The login button validates input and calls login, which
 * posts the mobile number, password and device id. On "Success" it upserts each operator into the
 * "operator" table for Retailer users, writes the session values and the bank, account and holiday
 * arrays to preferences, and opens Dashboard. Other screens read these keys back, as Offers does
 * with userId, tokenNumber and authoKey.
 */
package app.melterix.recharge.Login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.database.CustomDialog;
import app.database.DatabaseManager;
import app.database.FontUtil;
import app.database.OperatorColumns;
import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.Activity.SMS_recharge;
import app.melterix.recharge.R;
import app.util.AppUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    EditText usernameField, passwordField;

    DatabaseManager database;

    Button loginButton;
    Button signupButton;

    TextView forgotPasswordLink;

    SharedPreferences preferences;

    CheckBox rememberCheckBox;

    String phone, password;

    CustomDialog progressDialog;
    /**
     * rememberFlag holds the stored "isRemember" value, either "Yes", "No" or "" when never set.
     * savedPhone and savedPassword may be null.
     */
    String savedPhone, savedPassword, rememberFlag;

    RelativeLayout rootLayout;

    /**
     * Read once in onCreate and sent with every login attempt from this screen.
     */
    String deviceId;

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

    /**
     * Builds the body as {"Multi": {mobileNumber, password, deviceId}}. No Authentication header
     * is sent, because the auth key later used in that header arrives in this call's reply.
     */
    private void login(){

        org.json.JSONObject jsonObject = new org.json.JSONObject();
        org.json.JSONObject obj_body_content = new JSONObject();

        try {
            obj_body_content.put("mobileNumber", phone);
            obj_body_content.put("password", password);
            obj_body_content.put("deviceId", deviceId);
            jsonObject.put("Multi", obj_body_content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ANRequest.PostRequestBuilder request = AndroidNetworking.post(getString(R.string.http) + getString(R.string.server) + "/" + getString(R.string.folder) + "/" + getString(R.string.AppLogin));
        request.addJSONObjectBody(jsonObject);
        request.setTag("test");
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resopnse) {


                // Unlike the other screens, the dialog is cancelled inside each branch. A reply
                // without "Multi", or with a response other than "Success" or "Fail", leaves the
                // dialog showing.
                try {

                    if (resopnse.has("Multi")) {
                        JSONObject json = new JSONObject(resopnse.toString());

                        JSONObject mainJson = json.getJSONObject("Multi");

                        String response = mainJson.getString("response");

                        // contentEquals compares the text exactly, so "success" in another case
                        // counts as neither branch.
                        if (response.contentEquals("Success")){

                            // All nine fields are required. A missing one throws JSONException,
                            // which the catch below turns into the generic message, and nothing is
                            // written to preferences.
                            String userId = mainJson.getString("userId");
                            String authKey = mainJson.getString("authoKey");
                            String outletId = mainJson.getString("outletId");
                            String tokenNumber = mainJson.getString("tokenNumber");
                            String currentBalance = mainJson.getString("currentBalance");
                            String utilityBalance = mainJson.getString("utilityBalance");
                            String companyName = mainJson.getString("companyName");
                            String parentId = mainJson.getString("parentId");
                            String userType = mainJson.getString("userType");

                            // Only Retailer users have operators stored. For other user types the
                            // "operator" array is never read and the table is left unchanged.
                            if (userType.contentEquals("Retailer")){

                                JSONArray operatorArray = mainJson.getJSONArray("operator");

                                for (int i=0; i<operatorArray.length(); i++){
                                    JSONObject object = operatorArray.getJSONObject(i);

                                    HashMap<String, String> map = new HashMap<>();

                                    String operatorId = object.getString("operatorId");
                                    String operatorName = object.getString("operatorName");
                                    String instantPayCode = object.getString("instantPayCode");
                                    String serviceName = object.getString("serviceName");
                                    String imageUrl = object.getString("imgUrl");
                                    // The server's "planCode" is stored under the key
                                    // "operatorCode", so readers of the table must use that name.
                                    String operatorCode = object.getString("planCode");

                                    map.put("operatorId", operatorId);
                                    map.put("operatorName", operatorName);
                                    map.put("instantPayCode", instantPayCode);
                                    map.put("serviceName", serviceName);
                                    map.put("imgUrl", imageUrl);
                                    map.put("operatorCode", operatorCode);

                                    // The where clause matches on the operator id column, so each
                                    // operator is keyed by its id. These writes happen before the
                                    // bank, account and holiday arrays are read, so if one of
                                    // those arrays is missing the operators are already saved but
                                    // the session is not.
                                    database.autoInsertUpdate("operator", map, OperatorColumns.COL_OPERATOR_ID + " = ?", new String[]{operatorId});
                                }
                            }

                            // The three arrays are stored as JSON text, so readers must parse them
                            // back with JSONArray.
                            JSONArray bankArray = mainJson.getJSONArray("bank");
                            JSONArray ac_array = mainJson.getJSONArray("account");
                            JSONArray holidayArray = mainJson.getJSONArray("holiday");

                            // commit() writes synchronously, so the values are on disk before
                            // Dashboard starts and reads them.
                            preferences.edit().putString("userId", userId)
                                    .putString("authoKey", authKey)
                                    .putString("tokenNumber", tokenNumber)
                                    .putString("currentBalance", currentBalance)
                                    .putString("outletId", outletId)
                                    .putString("utilityBalance", utilityBalance)
                                    .putString("companyName", companyName)
                                    .putString("parentId", parentId)
                                    .putString("userType", userType)
                                    .putString("false", "true")
                                    .putString("bank_array", bankArray.toString())
                                    .putString("holiday_array",holidayArray.toString())
                                    .putString("acc_array", ac_array.toString())
                                    .commit();
                            // With the box ticked, the saved phone and password are rewritten with
                            // the values just used, so they match the last successful login even
                            // if the fields were edited after ticking.
                            if (rememberCheckBox.isChecked()){
                                preferences.edit().putString("phone", phone).putString("pass", password).commit();
                            }

                            progressDialog.cancel();

                            Intent intent = new Intent(Login.this, Dashboard.class);
                            startActivity(intent);
                            // Finishing this screen means backing out of Dashboard does not return
                            // to the login form.
                            finish();

                        }else if (response.contentEquals("Fail")){
                            progressDialog.cancel();
                            String message = mainJson.getString("Message");

                            try{
                                showSnackbar(message);
                            }catch (Exception e){}

                        }
                    }

                } catch (JSONException e) {
                    // Any parse failure, including a missing required field, cancels the dialog
                    // and shows a retry message.
                    progressDialog.cancel();
                    showSnackbar("Something went wrong. Please try again.");
                }
            }

            @Override
            public void onError(ANError error) {
                progressDialog.cancel();
                showSnackbar("Something went wrong. Please try again.");
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // login() and any later AndroidNetworking request rely on this call having run first.
        AndroidNetworking.initialize(getApplicationContext());
        preferences = getSharedPreferences("Mypreference", MODE_PRIVATE);

        FontUtil.setDefaultFont(this, "SERIF", "fonts/Arial Narrow.ttf" );

        database = new DatabaseManager(this);

        forgotPasswordLink = (TextView)findViewById(R.id.forgot_pswd);
        rememberCheckBox = (CheckBox)findViewById(R.id.remember_me);
        signupButton = (Button)findViewById(R.id.signup);

        loginButton = (Button)findViewById(R.id.submit_login);

        usernameField = (EditText)findViewById(R.id.Username);
        passwordField = (EditText)findViewById(R.id.pswd);

        rootLayout = (RelativeLayout)findViewById(R.id.rl);
        LinearLayout smsRecharge = (LinearLayout)findViewById(R.id.Sms_Recharge);

        progressDialog = new CustomDialog(Login.this, android.R.style.Theme_Translucent_NoTitleBar);

        // get device id to be passed to server while login authentication.
        deviceId = AppUtils.getAndroidId(getApplicationContext());
        // Overwritten two lines below by the stored value, which defaults to "" so that
        // contentEquals never sees null.
        rememberFlag = "No";

        savedPhone = getApplicationContext().getSharedPreferences("Mypreference", MODE_PRIVATE).getString("phone",null);
        savedPassword = getApplicationContext().getSharedPreferences("Mypreference", MODE_PRIVATE).getString("pass",null);

        rememberFlag = getApplicationContext().getSharedPreferences("Mypreference", MODE_PRIVATE).getString("isRemember", "");

        if (rememberFlag.contentEquals("Yes")){
            rememberCheckBox.setChecked(true);

            // setText with a null saved value leaves the field empty.
            usernameField.setText(savedPhone);
            passwordField.setText(savedPassword);

            // The cursor is moved to the end of each refilled field so typing continues after the
            // saved text.
            usernameField.setSelection(usernameField.getText().length());
            passwordField.setSelection(passwordField.getText().length());
        }

        // Ticking saves the current field contents at once, even before any login attempt.
        // Unticking stores null for both, which removes those keys, and sets "isRemember" to "No".
        rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    phone = usernameField.getText().toString();
                    password = passwordField.getText().toString();
                    preferences.edit().putString("phone", phone).putString("pass", password).putString("isRemember", "Yes").commit();
                }

                if (!isChecked){
                    preferences.edit().putString("phone", null).putString("pass", null).putString("isRemember", "No").commit();
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.hideKeyboard(Login.this);

                phone = usernameField.getText().toString();
                password = passwordField.getText().toString();

                // The checks run in order, so only the first problem is reported. A phone of 10 or
                // more characters passes whatever its content.
                if (phone.length() == 0){
                    showSnackbar("Please enter Mobile number.");
                }else if (phone.length() < 10){
                    showSnackbar("Phone no. should be of 10 digits.");
                }else if (password.length() == 0){
                    showSnackbar("Please enter password.");
                }else if (!AppUtils.isNetworkAvailable(getApplicationContext())){
                    showSnackbar("No Internet Connection.");
                }else{
                    // The request is queued first and the dialog is shown right after; the
                    // response callbacks are what cancel it.
                    login();
                    progressDialog.show();
                }
            }
        });

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forgot-password, sign-up and SMS screens open without finishing Login, so
                // backing out of them returns here.
                Intent intent = new Intent(Login.this, Forgot_password.class);
                startActivity(intent);
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signUpIntent = new Intent(Login.this, Sign_up.class);
                startActivity(signUpIntent);
            }
        });

        smsRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, SMS_recharge.class);
                startActivity(intent);
            }
        });
    }
}
