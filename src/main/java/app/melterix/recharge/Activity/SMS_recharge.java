/*
 * Sends a text message directly from the device. The send button reads the number and message
 * fields, checks that neither is empty, and passes them to the default SmsManager, then confirms
 * with a custom snackbar. No network request or login state is involved, and "Message sent."
 * appears as soon as the send call returns.
 */
package app.melterix.recharge.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.database.FontUtil;
import app.melterix.recharge.R;

public class SMS_recharge extends AppCompatActivity {

    EditText phoneNumberField, messageField;

    Button sendButton;

    RelativeLayout rootLayout;

    String phoneNumber, message;

    /**
     * The null sent and delivery intents mean no callback ever reports whether the message left
     * the device or arrived. The call relies on the SEND_SMS permission being granted.
     */
    private void sendSms(){
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage( phoneNumber, null, message, null, null);

        showSnackbar("Message sent.");

    }



    /**
     * Creates a snackbar with empty text, hides its built-in text view, and inserts the inflated
     * snackbar_custom layout at index 0 so the custom view comes first in the snackbar's layout.
     * The same helper appears in the login screens.
     */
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
        setContentView(R.layout.activity_sms_recharge);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);

        FontUtil.setDefaultFont(this, "SERIF", "fonts/Arial Narrow.ttf" );

        phoneNumberField = (EditText)findViewById(R.id.phn_no_sms);
        messageField = (EditText)findViewById(R.id.message);
        sendButton = (Button)findViewById(R.id.send);
        rootLayout = (RelativeLayout)findViewById(R.id.rl);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are taken as typed, without trimming, so a field holding only spaces
                // passes the empty checks.
                phoneNumber = phoneNumberField.getText().toString();
                message = messageField.getText().toString();

                // The message is checked before the number, so with both fields empty only the
                // message prompt appears.
                if (message.length() == 0){
                    showSnackbar("Please enter a message.");
                }else if (phoneNumber.length() == 0){
                    // SmsManager rejects an empty destination address
                    showSnackbar("Please enter a mobile number.");
                }else{
                    sendSms();
                }

            }
        });

    }
}
