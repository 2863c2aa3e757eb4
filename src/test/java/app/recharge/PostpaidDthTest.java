/*
 * Drives the postpaid and DTH forms end to end against the in-process test server from
 * RechargeTest. Each test logs in as the same retailer, opens a tile, picks an operator and types
 * the fields in the order a user would. Results are read both from the screen and from the
 * server's recorded recharges and users, so a pass shows that the request reached the server and
 * the reply reached the UI.
 */
package app.recharge;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.melterix.recharge.Activity.Dashboard;
import app.melterix.recharge.R;
import app.melterix.recharge.fragment.RetailerMenuFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PostpaidDthTest extends RechargeTest {

    @Test
    public void postpaidRecharge() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.postpaid);
        View form = view(dashboard);
        pick(form, 1, "BSNL Postpaid");
        type(form, R.id.number, "9812345678");
        type(form, R.id.amount, "450");
        click(form, R.id.submit);

        waitUntil(() -> shown(dashboard) instanceof RetailerMenuFragment);
        // 2050.00 is the starting 2500 less the 450 recharge, and the screen and the server's user
        // "4" must agree. BSNL Postpaid, at spinner row 1, reaches the server as operator id 5.
        assertEquals("2050.00", dashboard.balanceText.getText().toString());
        assertEquals("5", server.recharges.get(0).getString("operatorId"));
        assertEquals(2050, server.users.get("4").getDouble("currentBalance"), 0);
    }

    @Test
    public void postpaidRechargeWithTheServerDown() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.postpaid);
        View form = view(dashboard);
        pick(form, 1, "BSNL Postpaid");
        type(form, R.id.number, "9812345678");
        type(form, R.id.amount, "450");
        // The server is stopped only after the form is filled, so just the submit fails; it must
        // show the connection message and clear the loading state.
        server.stop();
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "No Internet Connection."));
        assertFalse(loading());
    }

    @Test
    public void dthReplyWithoutTheBalanceIsShown() throws Exception {
        // Renaming the balance key in the recharge reply leaves the app without a new balance, so
        // it must show the history message instead of a success.
        change("OperatorRecharge", reply -> reply.replace("currentBalance", "balance"));
        Dashboard dashboard = open("9000000004", "ret@456", R.id.dth_);
        View form = view(dashboard);
        pick(form, 0, "Airtel Digital TV");
        type(form, R.id.number, "3001234567");
        type(form, R.id.amount, "350");
        click(form, R.id.submit);
        waitUntil(() -> shows(dashboard, "Something went wrong. Please check the recharge history."));
    }

    @Test
    public void dthLookupShowsTheCustomerThenRecharges() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.dth_);
        View form = view(dashboard);
        pick(form, 0, "Airtel Digital TV");
        type(form, R.id.number, "3001234567");
        // The offer button on the DTH form looks up the subscriber and opens a dialog with name,
        // plan and balance. OK closes it and leaves the form usable for the recharge that follows.
        click(form, R.id.our_offer);
        waitUntil(() -> shows(dashboard, "Name - Ravi Kumar"));
        assertTrue(shows(dashboard, "Plan - Value Sports HD"));
        assertTrue(shows(dashboard, "Balance - 120.00"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok_btn);
        assertFalse(loading());

        type(form, R.id.amount, "350");
        click(form, R.id.submit);
        waitUntil(() -> shown(dashboard) instanceof RetailerMenuFragment);
        // 2500 less 350 gives 2150. The DTH card number is sent in the mobileNumber field with
        // operator id 6.
        assertEquals("2150.00", dashboard.balanceText.getText().toString());
        assertEquals("3001234567", server.recharges.get(0).getString("mobileNumber"));
        assertEquals("6", server.recharges.get(0).getString("operatorId"));
    }

    @Test
    public void dthLookupWithTheServerDownIsReported() throws Exception {
        Dashboard dashboard = open("9000000004", "ret@456", R.id.dth_);
        View form = view(dashboard);
        pick(form, 0, "Airtel Digital TV");
        type(form, R.id.number, "3001234567");
        server.stop();
        click(form, R.id.our_offer);
        waitUntil(() -> shows(dashboard, "No Internet Connection.") && !loading());
    }
}
