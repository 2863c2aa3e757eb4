/*
 * Checks the SMS recharge screen opened from Login's "SMS Recharge" link. Sending hands the typed
 * number and message to the platform SmsManager, read back through Robolectric's ShadowSmsManager,
 * and then shows a confirmation. An empty message or number is refused, in that order, and nothing
 * is sent.
 */
package app.login;

import android.telephony.SmsManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

import app.AppTest;
import app.melterix.recharge.Activity.SMS_recharge;
import app.melterix.recharge.Login.Login;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsRechargeTest extends AppTest {

    private static SMS_recharge open() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertTrue(shows(login, "SMS Recharge"));
        click(login.getWindow().getDecorView(), R.id.Sms_Recharge);
        return next(login, SMS_recharge.class);
    }

    @Test
    public void smsRechargeSendsTheTypedMessageToTheTypedNumber() throws Exception {
        SMS_recharge sms = open();
        View root = sms.getWindow().getDecorView();
        type(root, R.id.phn_no_sms, "9000000100");
        type(root, R.id.message, "RC 9876543210 199");
        click(root, R.id.send);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Joins destination and text so one assertion checks both.
        assertEquals("9000000100: RC 9876543210 199", sent.getDestinationAddress() + ": " + sent.getText());
        waitUntil(() -> shows(sms, "Message sent."));
    }

    @Test
    public void smsRechargeAsksForTheMessageAndTheNumber() throws Exception {
        SMS_recharge sms = open();
        View root = sms.getWindow().getDecorView();
        // Holds whatever was sent before this test's clicks; the final assertSame proves that no
        // new message was sent.
        ShadowSmsManager.TextSmsParams before = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        click(root, R.id.send);
        // The message is checked first, even though no number has been typed either.
        waitUntil(() -> shows(sms, "Please enter a message."));
        type(root, R.id.message, "RC 9876543210 199");
        click(root, R.id.send);
        waitUntil(() -> shows(sms, "Please enter a mobile number."));
        assertSame(before, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
