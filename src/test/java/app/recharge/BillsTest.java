/*
 * Exercises bill payments from a retailer dashboard's tiles, using helpers inherited from
 * RechargeTest. Retailer 9000000003 has no outlet, so electricity first shows an OTP screen whose
 * verification registers outlet OUT3. Retailer 9000000004 pays gas, water and electricity
 * directly. The tests check balances on screen and on the server and the recorded recharges. Every
 * refused, failed or malformed reply must end the loading state, make the window touchable again,
 * show a message and stay on the same screen.
 */
package app.recharge;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.ElectricityBillFragment;
import app.melterix.recharge.fragment.OutletOtpFragment;
import app.melterix.recharge.fragment.RetailerMenuFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BillsTest extends RechargeTest {

    /** Opens the electricity tile of retailer 9000000003, who has no outlet yet: the OTP screen, once its first OTP is answered. */
    private Dashboard outletOtpScreen() throws Exception {
        Dashboard dashboard = open("9000000003", "ret@123", R.id.electricity);
        // Waits until three things hold: the OTP fragment is shown, the server has issued an OTP,
        // and loading has ended. Only then does the first OTP request count as answered.
        waitUntil(() -> shown(dashboard) instanceof OutletOtpFragment && server.lastOtp != null && !loading());
        return dashboard;
    }

    @Test
    public void electricityBillAfterTheOutletRegistration() throws Exception {
        Dashboard dashboard = outletOtpScreen();
        assertTrue(shows(dashboard, "OTP sent"));
        View otp = view(dashboard);
        String first = server.lastOtp;
        // Resending must issue a different OTP, and only the newest one is typed, so the latest
        // code is the one the server accepts.
        click(otp, R.id.resend);
        waitUntil(() -> !first.equals(server.lastOtp) && !loading());

        type(otp, R.id.otp, server.lastOtp);
        click(otp, R.id.submit_login);
        waitUntil(() -> shown(dashboard) instanceof ElectricityBillFragment);
        // The new outlet id is kept both on server user "3" and in the Mypreference shared
        // preferences.
        assertEquals("OUT3", server.users.get("3").getString("outletId"));
        assertEquals("OUT3", dashboard.getSharedPreferences("Mypreference", Context.MODE_PRIVATE).getString("outletId", null));

        View form = view(dashboard);
        pick(form, 0, "BSES Rajdhani");
        type(form, R.id.consmer_no, "150012345");
        click(form, R.id.bill_details);
        // Looking up consumer 150012345 shows a dialog with the name and amount; its OK button
        // copies 1450.00 into the amount field.
        waitUntil(() -> shows(dashboard, "Customer Name: Anil Verma"));
        assertTrue(shows(dashboard, "Amount: \u20B9 1450.00"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok_btn);
        assertEquals("1450.00", text(form, R.id.amount));

        click(form, R.id.submit);
        waitUntil(() -> shown(dashboard) instanceof RetailerMenuFragment);
        // Paying 1450.00 from the utility balance of 5000.00 leaves 3550.00, shown on the
        // dashboard and stored on the server. The payment is recorded under operatorId 8.
        assertEquals("3550.00", dashboard.utilityBalanceText.getText().toString());
        JSONObject paid = server.recharges.get(0);
        assertEquals("8", paid.getString("operatorId"));
        assertEquals("1450.00", paid.getString("rechargeAmount"));
        assertEquals(3550, server.users.get("3").getDouble("utilityBalance"), 0);
    }

    @Test
    public void wrongOutletOtpIsRefused() throws Exception {
        Dashboard dashboard = outletOtpScreen();
        View otp = view(dashboard);
        // With no code typed, the refusal shows at once, with no wait for the server.
        click(otp, R.id.submit_login);
        assertTrue(shows(dashboard, "Please enter otp."));
        type(otp, R.id.otp, server.lastOtp.equals("111111") ? "222222" : "111111");
        click(otp, R.id.submit_login);
        waitUntil(() -> shows(dashboard, "Invalid OTP."));
        assertFalse(loading());
        // A zero FLAG_NOT_TOUCHABLE bit means the window takes touches again after the refusal;
        // the server's outletId stays "0".
        assertEquals(0, dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertTrue(shown(dashboard) instanceof OutletOtpFragment);
        assertEquals("0", server.users.get("3").getString("outletId"));
    }

    @Test
    public void refusedResendEndsTheLoad() throws Exception {
        Dashboard dashboard = outletOtpScreen();
        // Marking the user inactive on the server makes the resend fail with the inactive message,
        // and loading must still end.
        server.users.get("3").put("status", "Inactive");
        click(view(dashboard), R.id.resend);
        waitUntil(() -> shows(dashboard, "Your account is not active."));
        assertFalse(loading());
    }

    @Test
    public void failedResendEndsTheLoad() throws Exception {
        Dashboard dashboard = outletOtpScreen();
        server.stop();
        click(view(dashboard), R.id.resend);
        waitUntil(() -> !loading());
        assertTrue(shows(dashboard, "Something went wrong. Please try again."));
    }

    @Test
    public void failedVerificationShowsAMessage() throws Exception {
        Dashboard dashboard = outletOtpScreen();
        server.stop();
        type(view(dashboard), R.id.otp, server.lastOtp);
        click(view(dashboard), R.id.submit_login);
        waitUntil(() -> !loading() && shows(dashboard, "Something went wrong. Please try again."));
    }

    @Test
    public void unreadableOutletRepliesEndTheLoadWithAMessage() throws Exception {
        String[] dropped = {"Message", "outletId"};
        // replies is a one-element array so the lambda can count the replies. The first
        // OutletRegister reply has "Message" renamed to "other", and the second has "outletId"
        // renamed.
        int[] replies = {0};
        change("OutletRegister", reply -> reply.replace(dropped[replies[0]++], "other"));
        Dashboard dashboard = outletOtpScreen();
        for (String field : dropped) {
            String sent = server.lastOtp; // each registration uses up its OTP
            click(view(dashboard), R.id.resend);
            waitUntil(() -> !sent.equals(server.lastOtp) && !loading());
            type(view(dashboard), R.id.otp, server.lastOtp);
            click(view(dashboard), R.id.submit_login);
            waitUntil(() -> !loading() && shows(dashboard, "Something went wrong. Please try again."));
            assertEquals(0, dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            assertTrue(shown(dashboard) instanceof OutletOtpFragment);
        }
    }

    @Test
    public void unreadableOtpReplyEndsTheLoadWithAMessage() throws Exception {
        // Renaming "Message" in the OutletOtp reply makes the very first OTP request fail, so the
        // message is already showing when outletOtpScreen returns.
        change("OutletOtp", reply -> reply.replace("Message", "message"));
        Dashboard dashboard = outletOtpScreen();
        assertTrue(shows(dashboard, "Something went wrong. Please try again."));
    }

    @Test
    public void gasAndWaterBills() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.gas);
        View gas = view(dashboard);
        pick(gas, 0, "Indraprastha Gas");
        type(gas, R.id.consmer_no, "7000123456");
        type(gas, R.id.amount, "640");
        click(gas, R.id.submit);
        waitUntil(() -> shown(dashboard) instanceof RetailerMenuFragment);
        // Gas and water both draw on the utility balance: 3000 less 640 is 2360, and less 320 more
        // is 2040. currentBalance stays at 2500.
        assertEquals("2360.00", dashboard.utilityBalanceText.getText().toString());

        click(view(dashboard), R.id.water);
        View water = view(dashboard);
        pick(water, 0, "Delhi Jal Board");
        type(water, R.id.consmer_no, "KNO1234567");
        type(water, R.id.amount, "320");
        click(water, R.id.submit);
        waitUntil(() -> shown(dashboard) instanceof RetailerMenuFragment);
        assertEquals("2040.00", dashboard.utilityBalanceText.getText().toString());
        // The server keeps recharges in the order they were paid, gas first.
        assertEquals("GAS", server.recharges.get(0).getString("serviceName"));
        assertEquals("WATER", server.recharges.get(1).getString("serviceName"));
        assertEquals(2040, server.users.get("4").getDouble("utilityBalance"), 0);
        assertEquals(2500, server.users.get("4").getDouble("currentBalance"), 0);
    }

    /** Opens the bill's tile, fills its form and pays while the server is down. */
    private void payOffline(int tile, String operator, String consumer) throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", tile);
        View form = view(dashboard);
        pick(form, 0, operator);
        type(form, R.id.consmer_no, consumer);
        type(form, R.id.amount, "100");
        server.stop();
        click(form, R.id.submit);
        // With the server stopped, the bill screens show "No Internet Connection." rather than the
        // generic failure text.
        waitUntil(() -> !loading() && shows(dashboard, "No Internet Connection."));
    }

    @Test
    public void aFailedGasPaymentShowsAMessage() throws Exception {
        payOffline(R.id.gas, "Indraprastha Gas", "7000123456");
    }

    @Test
    public void aFailedWaterPaymentShowsAMessage() throws Exception {
        payOffline(R.id.water, "Delhi Jal Board", "KNO1234567");
    }

    @Test
    public void aFailedElectricityPaymentShowsAMessage() throws Exception {
        payOffline(R.id.electricity, "BSES Rajdhani", "150012345");
    }

    @Test
    public void aFailedBillLookupShowsAMessage() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.electricity);
        View form = view(dashboard);
        pick(form, 0, "BSES Rajdhani");
        type(form, R.id.consmer_no, "150012345");
        server.stop();
        click(form, R.id.bill_details);
        waitUntil(() -> !loading() && shows(dashboard, "No Internet Connection."));
    }

    @Test
    public void waterPaymentAnsweredAfterLeavingTheScreen() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.water);
        View form = view(dashboard);
        pick(form, 0, "Delhi Jal Board");
        type(form, R.id.consmer_no, "KNO1234567");
        type(form, R.id.amount, "320");
        Fragment screen = shown(dashboard);
        synchronized (server) { // the server answers once the screen is left
            // While the server's monitor is held, submit is clicked and back is pressed. The wait
            // ends once the fragment has no context, that is, once it is detached.
            form.findViewById(R.id.submit).performClick();
            dashboard.onBackPressed();
            waitUntil(() -> screen.getContext() == null);
        }
        // The late reply must still update the dashboard: 3000 less 320 gives 2680.00, and the
        // retailer menu is shown.
        waitUntil(() -> dashboard.utilityBalanceText.getText().toString().equals("2680.00"));
        assertTrue(shown(dashboard) instanceof RetailerMenuFragment);
    }
}
