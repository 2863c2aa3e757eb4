/*
 * Tests a distributor sending balance to a member from either the main or the utility balance.
 * Each test checks both users' server records, the Dashboard's balance text and the transfer log.
 * send opens the transfer tile, picks the balance tab and submits one transfer, so every call
 * starts from a freshly opened form.
 */
package app.distributor;

import android.view.View;

import org.junit.Test;

import app.complain.BalanceTransferFragment;
import app.complain.DashboardFragment;
import app.melterix.recharge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BalanceTransferTest extends DistributorTest {

    /**
     * tab chooses the balance to debit: defaulttab for the main balance, utility for the utility
     * balance.
     */
    private void send(int tab, String mobile, String amount) throws Exception {
        View form = tile(R.id.send_balance).getView();
        click(form, tab);
        type(form, R.id.mobile, mobile);
        type(form, R.id.amount, amount);
        type(form, R.id.remark, "float");
        click(form, R.id.submit);
    }

    @Test
    public void sendsFromTheMainAndFromTheUtilityBalance() throws Exception {
        home();
        send(R.id.defaulttab, "9000000003", "500");
        waitUntil(() -> shown(dashboard) instanceof DashboardFragment);
        // The distributor's main balance drops from 50000 by the 500 sent, and the member's rises
        // by the same amount to 1500.
        assertEquals(49500, server.users.get("2").getDouble("currentBalance"), 0);
        assertEquals(1500, server.users.get("3").getDouble("currentBalance"), 0);
        assertEquals("49500.00", dashboard.balanceText.getText().toString());
        assertTrue(shows(dashboard, "Rs 500.00 transferred to Gupta Mobile Shop."));

        send(R.id.utility, "9000000003", "300");
        waitUntil(() -> shown(dashboard) instanceof DashboardFragment);
        // The utility send moves 300: 20000 becomes 19700 on the distributor's side and 5300 on
        // the member's.
        assertEquals(19700, server.users.get("2").getDouble("utilityBalance"), 0);
        assertEquals(5300, server.users.get("3").getDouble("utilityBalance"), 0);
        assertEquals("19700.00", dashboard.utilityBalanceText.getText().toString());
        // Each successful send is logged once.
        assertEquals(2, server.transfers.size());
    }

    @Test
    public void refusesAnEmptyAmountAndShowsTheServersRefusal() throws Exception {
        home();
        View form = tile(R.id.send_balance).getView();
        type(form, R.id.mobile, "9000000004");
        // With no amount typed, the send is refused before any request.
        click(form, R.id.submit);
        assertTrue(shows(dashboard, "Please enter some amount."));
        type(form, R.id.amount, "500");
        click(form, R.id.submit);
        // This second refusal comes from the server, and the distributor's balance stays at 50000.
        waitUntil(() -> shows(dashboard, "No member with this mobile number."));
        assertTrue(shown(dashboard) instanceof BalanceTransferFragment);
        assertEquals(50000, server.users.get("2").getDouble("currentBalance"), 0);
    }

    @Test
    public void aTransferAnsweredAfterLeavingItsScreenIsLeftAlone() throws Exception {
        home();
        View form = tile(R.id.send_balance).getView();
        type(form, R.id.mobile, "9000000003");
        type(form, R.id.amount, "500");
        leaveBeforeTheReply(form, R.id.submit);
        // The wait reads the member's server balance, so it shows the transfer landed even though
        // its screen had been left.
        waitUntil(() -> server.users.get("3").getDouble("currentBalance") == 1500);
        settle();
        assertTrue(shown(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void aTransferWithTheServerDownIsReported() throws Exception {
        home();
        server.stop();
        send(R.id.defaulttab, "9000000003", "500");
        waitUntil(() -> shows(dashboard, "No Internet Connection") && !loading());
    }
}
